package com.baidu.mobads.remote.util;

/**
 * The remote part's version, and the reasons AdView.checkSpam gives for not showing an ad.
 */
public final class SdkInfo {
	public static final String VERSION = "3.2";
	/**
	 * When none of these reasons applies, checkSpam answers "false".
	 */
	public static final String SPAM_STOPPED = "stopped";
	public static final String SPAM_GONE = "gone";
	public static final String SPAM_PARENT_INVISIBLE = "parent_invisible";

	private SdkInfo() {
	}
}
