/*
 * Tracks a file name and the timestamps that GlobalUtils.loadConfigFile uses to decide when to
 * call load(). It checks the file only once checkInterval milliseconds have passed since
 * lastCheckTime, and reloads only if the file's modification time is newer than lastModifiedTime.
 */
package com.milavik.ecomm.util;

public abstract class LoadableConfigFile {
	
	/** Header **/
	public static final String Header = "%PID%"; 
	
	private String fileName;
	private long checkInterval; // in milliseconds
	private long lastCheckTime;
	private long lastModifiedTime;

	public LoadableConfigFile() {
		
	}
	
	public LoadableConfigFile(String fileName, long checkInterval) {
		this.fileName = fileName;
		this.checkInterval = checkInterval;
		// Starting at -1 lets the first check that reaches the modification-time comparison call
		// load().
		this.lastModifiedTime = -1;
	}

	public long getLastCheckTime() {
		return lastCheckTime;
	}

	public void setLastCheckTime(long lastCheckTime) {
		this.lastCheckTime = lastCheckTime;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public long getCheckInterval() {
		return checkInterval;
	}

	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String theFileName) {
		fileName = theFileName;
	}

	/**
	 * GlobalUtils.loadConfigFile calls this while synchronized on this object, after updating
	 * lastModifiedTime.
	 */
	public abstract void load();
}
