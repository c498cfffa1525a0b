package com.talrilin.activity.entry;

import java.io.Serializable;

/**
 * A group that the user shares photos and videos in, as an item of the server's groups;
 * userid is the group owner's id.
 */
public class GroupShare implements Serializable {

	private static final long serialVersionUID = 1L;

	String id;
	String name;
	String userid;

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

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

}
