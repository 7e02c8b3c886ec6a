package com.baidu.mobads.remote.video;

import android.content.Context;

import com.baidu.mobads.remote.util.RemoteInvoker;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One video ad, read from its json: the cached files that VideoDownloadThread saves for vurl and
 * w_picurl, and what a click opens (curl, else phone). Missing values are empty strings, but for
 * the search word, which is null so that the player shows its own.
 */
public class VideoAdInfo {
	private final String id;
	private final String videoPath;
	private final String picturePath;
	private final String pictureUrl;
	private final String clickUrl;
	private final String phoneNumber;
	private final String searchWord;
	private final String rawUrl;
	private final String adType;

	public VideoAdInfo(Context context, String json) throws JSONException {
		JSONObject ad = new JSONObject(json);
		id = ad.optString("id", "");
		videoPath = cachePath(context, ad.optString("vurl", ""));
		// Trimmed so that isGif tests the real end of the url.
		pictureUrl = ad.optString("w_picurl", "").trim();
		picturePath = cachePath(context, pictureUrl);
		clickUrl = ad.optString("curl", "");
		phoneNumber = ad.optString("phone", "");
		// With a null default, a missing "word" stays null instead of becoming "".
		searchWord = ad.optString("word", null);
		rawUrl = ad.optString("rawUrl", "");
		adType = ad.optString("type", "");
	}

	private static String cachePath(Context context, String url) {
		url = url.trim();
		// The path comes from the trimmed url, so " a " and "a" share one cache file. A blank url
		// gives "" instead of a path.
		return url.equals("") ? "" : RemoteInvoker.getFilePath(context, RemoteInvoker.getFileName(url));
	}

	public String getId() {
		return id;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getPicturePath() {
		return picturePath;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getSearchWord() {
		return searchWord;
	}

	public String getRawUrl() {
		return rawUrl;
	}

	public String getAdType() {
		return adType;
	}

	public boolean isGif() {
		// Locale.ENGLISH keeps case folding independent of the device locale, so ".GIF" always
		// matches.
		return pictureUrl.toLowerCase(Locale.ENGLISH).endsWith(".gif");
	}

	@Override
	public String toString() {
		return "VideoAdInfo[" + id + " " + videoPath + "]";
	}
}
