package com.baidu.mobads.remote.download;

/**
 * How much of a download is done: bytes in all, bytes complete, and its url.
 */
public class ProgressInfo {
	private final int fileSize;
	private final int completeSize;
	private final String url;

	/**
	 * Sizes are in bytes. A file size of 0 or less means unknown, and StartDownloadTask then drops
	 * the download.
	 */
	public ProgressInfo(int fileSize, int completeSize, String url) {
		this.fileSize = fileSize;
		this.completeSize = completeSize;
		this.url = url;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getCompleteSize() {
		return completeSize;
	}
}
