package com.talrilin.activity.entry;

/**
 * An avatar of the server's faces; url is relative to the media server.
 */
public class Face {

	String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
