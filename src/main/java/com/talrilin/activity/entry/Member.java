/*
 * Serializable value object for one account: package-private String profile fields plus a nested
 * Face that holds the fields of one image. All String fields default to null, and no method checks
 * or converts them. MemberDialog reads id, nickname, mobile and mail from it. Face is a non-static
 * inner class, so every Face keeps a hidden reference to the Member that created it. Serializing a
 * Face therefore serializes that Member too, and code outside must create one with member.new
 * Face().
 */
package com.talrilin.activity.entry;

import java.io.Serializable;

/**
 * 邮箱体系中的一个成员对象
 */
public class Member implements Serializable{
	
	/**
	 *要账号的时候  只用 ： id  mail  mobile  nickname
	 */
	String id;			//系统ID
	/**
	 * MemberDialog shows nickname, falls back to mobile when nickname is null or "", and falls
	 * back to mail when both are empty. Mail must therefore be non-null whenever the other two are
	 * empty.
	 */
	String mail;
	String mobile;
	String nickname;
	
	
	
	String echostatus;				//操作状态，内部使用
    String aliasname;      			//别名
    String province;		//省份
    String city;				//城市
    String ppoe;						//签名
    String username;			//用户名
    /**
     * Stored as a String rather than a boolean, so callers must agree on its text values.
     */
    String showmessage;		//是否显示签名
    String creationdate;	//创建时间
    String date;				//修改时间
    String firstchar;			//拼音首字母



	
	/**
	 * Created eagerly, so getFace() returns a non-null Face unless setFace(null) is called.
	 */
	Face face=new Face();
	
	
	
    /**
     * Being an inner class, each instance is bound to the Member it was created from. That binding
     * does not change when the Face is handed to another Member through setFace.
     */
    public class Face implements Serializable{
    	String creationdate;	//创建时间
        String date;			//图片时间
        String deviceid;		//图片所在设备ID
        String encryptStatus;		//加密或非加密图片标示
        String folderid;
    	String id;				//图片ID
        /**
         * Height, width and size are kept as raw strings; nothing here parses them, so numeric
         * checks belong to the caller.
         */
        String img_height; 
        String img_width;
        String name;
        String secretUrl;//加密原图
        String shareStatus;
        String size;
        String thumbnails;
        String type;
        String uploadStatus;
        String url;
        String viewurl;//原图
        String markStatus;
		public String getMarkStatus() {
			return markStatus;
		}
		
		public void setMarkStatus(String markStatus) {
			this.markStatus = markStatus;
		}
		
		public String getCreationdate() {
			return creationdate;
		}
		public void setCreationdate(String creationdate) {
			this.creationdate = creationdate;
		}
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		public String getDeviceid() {
			return deviceid;
		}
		public void setDeviceid(String deviceid) {
			this.deviceid = deviceid;
		}
		public String getEncryptStatus() {
			return encryptStatus;
		}
		public void setEncryptStatus(String encryptStatus) {
			this.encryptStatus = encryptStatus;
		}
		public String getFolderid() {
			return folderid;
		}
		public void setFolderid(String folderid) {
			this.folderid = folderid;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getImg_height() {
			return img_height;
		}
		public void setImg_height(String img_height) {
			this.img_height = img_height;
		}
		public String getImg_width() {
			return img_width;
		}
		public void setImg_width(String img_width) {
			this.img_width = img_width;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getSecretUrl() {
			return secretUrl;
		}
		public void setSecretUrl(String secretUrl) {
			this.secretUrl = secretUrl;
		}
		public String getShareStatus() {
			return shareStatus;
		}
		public void setShareStatus(String shareStatus) {
			this.shareStatus = shareStatus;
		}
		public String getSize() {
			return size;
		}
		public void setSize(String size) {
			this.size = size;
		}
		public String getThumbnails() {
			return thumbnails;
		}
		public void setThumbnails(String thumbnails) {
			this.thumbnails = thumbnails;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getUploadStatus() {
			return uploadStatus;
		}
		public void setUploadStatus(String uploadStatus) {
			this.uploadStatus = uploadStatus;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getViewurl() {
			return viewurl;
		}
		public void setViewurl(String viewurl) {
			this.viewurl = viewurl;
		}

    }
    
    public String getAliasname() {
		return aliasname;
	}

	public void setAliasname(String aliasname) {
		this.aliasname = aliasname;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCreationdate() {
		return creationdate;
	}

	public void setCreationdate(String creationdate) {
		this.creationdate = creationdate;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getEchostatus() {
		return echostatus;
	}

	public void setEchostatus(String echostatus) {
		this.echostatus = echostatus;
	}

	public String getFirstchar() {
		return firstchar;
	}

	public void setFirstchar(String firstchar) {
		this.firstchar = firstchar;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPpoe() {
		return ppoe;
	}

	public void setPpoe(String ppoe) {
		this.ppoe = ppoe;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getShowmessage() {
		return showmessage;
	}

	public void setShowmessage(String showmessage) {
		this.showmessage = showmessage;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Returns the held instance itself, so setters called on the result change this Member's face.
	 */
	public Face getFace() {
		return face;
	}

	/**
	 * Replaces the reference only; the new Face's enclosing Member stays whichever Member created
	 * it.
	 */
	public void setFace(Face face) {
		this.face = face;
	}
      
}
