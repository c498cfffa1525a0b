/*
 * Holds one image record: a friend-circle id, an image id, four URL variants, a media server
 * address, an upload status, a type string and a download flag, each behind a plain getter and
 * setter. Every String field except frdFaceType starts as an empty string, so those getters return
 * "" rather than null until set. frdFaceType starts null and needDownload starts true. No method
 * validates, derives or converts any value.
 */
package com.talrilin.activity.entry;

import java.io.Serializable;

public class FrdFaceBean implements Serializable{

	/**
	 * Version tag for Java serialization; if a stored stream carries a different value,
	 * deserialization fails with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
     *  朋友圈ID
     */
    private String frdId = "";

    /**
     * 小图url(几乎显示的小图)
     */
    private String smallThumbnail = "";

    /**
     * 大图url
     */
    private String bigThumbnail = "";

    /**
     * 预览图url
     */
    private String previewUrl = "";

    /**
     * 原图url
     */
    private String rawUrl = "";

    /**
     * 照片id
     */
    private String faceId = "";
    /*
     * 云服务器地址
     * */
    private String mediaServerUrl = "";
    
    /**
     * 原图文件的状态
     */
    private String uploadStatus = "";
    
    /**
     * 原图文件是否需要下载
     */
    private boolean needDownload = true;
    
    /**
     * 图片类型
     */
    private String frdFaceType;
    
    
    /**
     * Unlike the other String getters, this one returns null until setFrdFaceType is called,
     * because the field has no initializer.
     */
    public String getFrdFaceType() {
		return frdFaceType;
	}

	public void setFrdFaceType(String frdFaceType) {
		this.frdFaceType = frdFaceType;
	}

    
	public String getFaceId() {
		return faceId;
	}

	/**
	 * Static accessor that only returns the constant 1 and does not touch any instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setFaceId(String faceId) {
		this.faceId = faceId;
	}

	public String getMediaServerUrl() {
		return mediaServerUrl;
	}

	public void setMediaServerUrl(String mediaServerUrl) {
		this.mediaServerUrl = mediaServerUrl;
	}

	public String getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(String uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	/**
	 * Returns true for a new instance until setNeedDownload(false) is called.
	 */
	public boolean isNeedDownload() {
		return needDownload;
	}

	public void setNeedDownload(boolean needDownload) {
		this.needDownload = needDownload;
	}

	public String getSmallThumbnail() {
		return smallThumbnail;
	}

	public void setSmallThumbnail(String smallThumbnail) {
		this.smallThumbnail = smallThumbnail;
	}

	public String getFrdId() {
		return frdId;
	}

	public void setFrdId(String frdId) {
		this.frdId = frdId;
	}

	public String getBigThumbnail() {
		return bigThumbnail;
	}

	public void setBigThumbnail(String bigThumbnail) {
		this.bigThumbnail = bigThumbnail;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public String getRawUrl() {
		return rawUrl;
	}

	public void setRawUrl(String rawUrl) {
		this.rawUrl = rawUrl;
	}

}
