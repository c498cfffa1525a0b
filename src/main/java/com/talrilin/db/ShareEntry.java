package com.talrilin.db;

import java.io.Serializable;

/**
 * One shared picture, video or file of a group, as an item of the server's groupshareds and as a
 * row of the SHARE_ENTRY table. date is a time in milliseconds kept as text. isfocusable and
 * islastline are only screen flags and are not stored.
 */
public class ShareEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String url;
	private String url2;
	private String date;
	private String groupid;
	private String fileid;
	private String ownerid;
	private String ownerName;

	private boolean isfocusable = true;
	private boolean islastline = false;

	public ShareEntry() {
	}

	public ShareEntry(String id, String name, String url, String url2, String date, String groupid,
			String fileid, String ownerid, String ownerName) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.url2 = url2;
		this.date = date;
		this.groupid = groupid;
		this.fileid = fileid;
		this.ownerid = ownerid;
		this.ownerName = ownerName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl2() {
		return url2;
	}

	public void setUrl2(String url2) {
		this.url2 = url2;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public boolean isIsfocusable() {
		return isfocusable;
	}

	public void setIsfocusable(boolean isfocusable) {
		this.isfocusable = isfocusable;
	}

	public boolean isIslastline() {
		return islastline;
	}

	public void setIslastline(boolean islastline) {
		this.islastline = islastline;
	}

}
