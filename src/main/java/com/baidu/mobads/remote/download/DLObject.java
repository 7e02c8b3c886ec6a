/*
 * Mutable holder for one download entry: package, URL, titles, status, progress and sizes, with a
 * copy constructor that duplicates all thirteen fields.
 */
package com.baidu.mobads.remote.download;

public class DLObject {
	/**
	 * -1 here, as for adid and contentLength, marks a value not yet set.
	 */
	private int groupId = -1;

	private String pkg = "";

	private String iconPath = "";

	private String status = "";

	private int progress = 0;

	private String url = "";

	private long contentLength = -1;

	private String title = "";

	private String name = "";

	private String description = "";

	private int adid = -1;
	
	private int dlWay = 0;
	
	private int dlCnt = 0;

	public DLObject() {
	}

	/**
	 * A null source leaves every field at its default instead of throwing; the String fields share
	 * the source's references, which is harmless as Java strings are immutable.
	 */
	public DLObject(DLObject obj) {
		if (obj == null)
			return;
		groupId = obj.groupId;
		pkg = obj.pkg;
		iconPath = obj.iconPath;
		status = obj.status;
		progress = obj.progress;
		url = obj.url;
		contentLength = obj.contentLength;
		title = obj.title;
		name = obj.name;
		description = obj.description;
		adid = obj.adid;
		dlWay = obj.dlWay;
		dlCnt = obj.dlCnt;
	}

	public int getAdid() {
		return adid;
	}

	public long getContentLength() {
		return contentLength;
	}

	public String getDescription() {
		return description;
	}
	
	public int getDlCnt() {
		return dlCnt;
	}

	public int getDlWay() {
		return dlWay;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getName() {
		return name;
	}

	public String getPkg() {
		return pkg;
	}

	public int getProgress() {
		return progress;
	}

	public String getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setAdid(int value) {
		adid = value;
	}

	public void setContentLength(long value) {
		contentLength = value;
	}

	public void setDescription(String value) {
		description = value;
	}
	
	public void setDlCnt(int value) {
		dlCnt = value;
	}

	public void setDlWay(int value) {
		dlWay = value;
	}

	public void setGroupId(int value) {
		groupId = value;
	}

	public void setIconPath(String value) {
		iconPath = value;
	}

	public void setName(String value) {
		name = value;
	}

	public void setPkg(String value) {
		pkg = value;
	}

	public void setProgress(int value) {
		progress = value;
	}

	public void setStatus(String value) {
		status = value;
	}

	public void setTitle(String value) {
		title = value;
	}

	public void setUrl(String value) {
		url = value;
	}

}
