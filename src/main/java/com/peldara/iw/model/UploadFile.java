package com.peldara.iw.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A firmware file in the upload library (table FILE_UPLOAD).
 */
public class UploadFile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The strings start empty, not null. createtime is null until it is set.
	 */
	private String filename = "";
	private String currentPath = ""; // where the file lies on the server's disk
	private String publishPath = ""; // the web path it is served under
	private Timestamp createtime;
	private String description = "";

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	public String getPublishPath() {
		return publishPath;
	}

	public void setPublishPath(String publishPath) {
		this.publishPath = publishPath;
	}

	public Timestamp getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Timestamp createtime) {
		this.createtime = createtime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
