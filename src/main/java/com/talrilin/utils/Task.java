package com.talrilin.utils;

/**
 * One resumable upload: the server's id once the metadata is saved, the local file path, the
 * uploaded byte position, done ("302" when finished) and the status ("P" when paused).
 */
public class Task {

	String id;
	String path;
	String done;
	String position;
	String taskStatus;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDone() {
		return done;
	}

	public void setDone(String done) {
		this.done = done;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

}
