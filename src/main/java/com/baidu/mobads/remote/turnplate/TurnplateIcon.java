/*
 * Adds floating ad entry points to an activity's decor view: a side icon for each activity, a
 * "more" button beside a banner, a transparent top-right button, and a ysld icon. updateIcons
 * reads a server JSON, stores the statistics fields and the window size, then hands the ad array
 * to FormatIconsThread, or passes the built-in ysld list to PrepareIconsThread.
 * formatAndPrepareIcons caches icon files under external storage and publishes adList.
 * isIconsReady is true once adList is set and moreReady holds. showIcons adds buttons, and
 * showFloat or showFloatForIcon then opens a TurnplateDialog built by buildAdList or a full-window
 * web page. State is kept in a lazy singleton plus static flags, layouts and per-activity
 * IconState entries, and detach callbacks reset these.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.AdManager;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.DownloaderTask;
import com.baidu.mobads.remote.JsInterfaceParent;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdWebView;
import com.baidu.mobads.remote.util.FloatListener;
import com.baidu.mobads.remote.util.RemoteInvoker;
import com.baidu.mobads.remote.download.AdListPrefHelper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TurnplateIcon {

	/** 通用统计事件ID 表示上屏广告涡轮浮层事件 */
	public static final int TYPE_ICON_SHOW = 340;
	/** 通用统计事件ID 表示点击广告涡轮浮层事件 */
	public static final int TYPE_ICON_CLICK = 35;
	/** 通用统计事件ID 表示点击转圈事件 */
	public static final int TYPE_TURP_CLICK = 36;

	/**
	 * These show types are matched against the "from" value in showIcons and showFloat, and are
	 * passed on as the showType of statistics events.
	 */
	public static final String SHOW_TYPE_ICON = "icon";// 右下角icon按钮
	public static final String SHOW_TYPE_ICON_DULI = "icon_duli";//独立的icon按钮
	public static final String SHOW_TYPE_MORE = "more";// JC广告
	public static final String SHOW_TYPE_RTOP = "rtop";// 右上角广告
	public static final String SHOW_TYPE_ADSERV = "adserv";// 广告位
	public static final String SHOW_TYPE_YSLD = "ysld";// 应用雷达
	/**
	 * The bare page is loaded by preloadMoreWebView. addDecorWebView loads the same page with
	 * query parameters that describe the button and the screen.
	 */
	public static final String MORE_URL = "https://adhost.example/ads/more.html";
	/**
	 * Any style other than STYLE_LUNPAN makes showFloat open the web overlay instead of the
	 * dialog. A "styles" value containing STYLE_LEFTBAR makes updateIcons preload the page.
	 */
	public static final String STYLE_LUNPAN = "lunpan";
	public static final String STYLE_LEFTBAR = "leftbar";

	/**
	 * Resolved once when the class loads. It is the root for the bddownload folders used by
	 * updateIcons and getUninstalledList.
	 */
	private static final String externalDir = Environment.getExternalStorageDirectory().toString();

	/**
	 * Created by getInstance and never replaced, so every caller shares the fields below.
	 */
	private static TurnplateIcon instance = null;
	Context appContext;

	/**
	 * Keyed by getActivityKey, so each activity instance gets at most one side icon.
	 * IconView.onDetachedFromWindow removes the entry when its icon leaves the window.
	 */
	static HashMap<String, IconState> iconStates = new HashMap<String, IconState>();

	// ------Icon for JC 浮层广告--------
	static RelativeLayout jcLayout;
	/**
	 * jcWidth and jcHeight start as plain defaults and are replaced with density-scaled sizes in
	 * addJcIcon. positionJcIcon uses them to lay out the button.
	 */
	static IconViewForJC jcIcon;
	static int jcWidth = 70;
	static int jcHeight = 80;
	/**
	 * Guards showIcons against adding a second "more" button. It is cleared by hideForJC and by
	 * IconViewForJC.onDetachedFromWindow.
	 */
	static boolean jcShowing = false;
	/**
	 * Tag and style of the current "more" button, sent with its show events.
	 */
	static String jcTag = "";
	static String jcStyle = STYLE_LUNPAN;

	// ------Icon for RT 浮层广告--------
	static RelativeLayout rtLayout;
	/**
	 * The RT fields mirror the JC ones for the top-right button. rtShowing is cleared on hide and
	 * on detach.
	 */
	static IconViewForRT rtIcon;
	static int rtWidth = 70;
	static int rtHeight = 80;
	/**
	 * Set before addRtIcon runs, so a second rtop call only refreshes rtTag and rtStyle.
	 */
	static boolean rtShowing = false;
	static String rtTag = "";
	static String rtStyle = STYLE_LUNPAN;

	// ------Icon for PinPai浮层广告--------
	static boolean ysldMode = false;
	/**
	 * The PinPai fields belong to the ysld icon added by addPinPaiIcon. showFloat reads
	 * pinPaiIcon's position when the ysld dialog opens.
	 */
	static RelativeLayout pinPaiLayout;
	static IconViewForPinPai pinPaiIcon;
	static boolean pinPaiShowing = false;
	static int pinPaiWidth = 80;
	static int pinPaiHeight = 80;
	static String pinPaiTag = "";
	/**
	 * These three paths are filled in by prepareFloatMove. addPinPaiIcon decodes floatIconPath for
	 * the icon image.
	 */
	static String floatIconPath;
	static String floatMovePath;
	static String closeIconPath;
	/**
	 * Built-in ad list that updateIcons parses in place of the server's "ad" array when "from" is
	 * ysld.
	 */
	private static String ysldAdsJson = "{\"ad\":[{\"id\":42757,\"tit\":\"全新ANR\",\"desc\":\"\",\"icon\":\"http:\\/\\/bcs.duapp.com\\/mobapp\\/ysld%2Fanr.png\",\"type\":\"text\",\"act\":1,\"pk\":\"anr\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396b4\",\"url\":\"http:\\/\\/www.brand.example\\/r1\\/teaser\\/wap\\/index.html\",\"originUrl\":\"http:\\/\\/www.brand.example\\/r1\\/teaser\\/wap\\/index.html\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":42757},{\"id\":42756,\"tit\":\"夜之美丽\",\"desc\":\"\",\"icon\":\"http:\\/\\/bcs.duapp.com\\/mobapp\\/ysld%2Fmlzy.png\",\"type\":\"text\",\"act\":1,\"pk\":\"yzml\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396b5\",\"url\":\"http:\\/\\/www.brand.example\\/bon\\/wap\",\"originUrl\":\"http:\\/\\/www.brand.example\\/bon\\/wap\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":42756},{\"id\":42755,\"tit\":\"达人分享\",\"desc\":\"\",\"icon\":\"http:\\/\\/bcs.duapp.com\\/mobapp\\/ysld%2Fdrfx.png\",\"type\":\"text\",\"act\":1,\"pk\":\"drfx\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396b8\",\"url\":\"http:\\/\\/www.brand.example\\/r1\\/teaser\\/wap\\/toppic.html\",\"originUrl\":\"http:\\/\\/www.brand.example\\/r1\\/teaser\\/wap\\/toppic.html\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":42755}]}";

	/**
	 * Lets only one updateIcons run proceed at a time. It is reset on every early return, on
	 * exceptions, and when the ad array is empty.
	 */
	boolean updating = false;
	/**
	 * Raw JSON from the most recent updateIcons call that got past the storage checks.
	 */
	String dataJson = "";
	String iconDir;
	/**
	 * The fields from totalV to lat are copied from the server JSON by updateIcons. getMoreAd puts
	 * them in the query string of the "more" link; lng and lat come from the keys "x" and "y".
	 */
	public String totalV = "";
	public String totalSN = "";
	public String totalDataLogUrl = "";
	public int province = 0;
	public int city = 0;
	public long lng = 0;
	public long lat = 0;
	/**
	 * Stays null until formatAndPrepareIcons finishes a run without error. isIconsReady and
	 * buildAdList depend on it.
	 */
	List<Ad> adList;
	/**
	 * Built at most once by prepareRegularList. buildAdList uses it only to top up the dialog to
	 * eight entries.
	 */
	List<Ad> regularList;
	/**
	 * Set from the activity window by updateIcons. Until then both are zero, which affects every
	 * margin and threshold derived from them.
	 */
	int screenHeight;
	int screenWidth;

	/**
	 * Packages of the current adList. getUninstalledList skips these so the same app is not
	 * offered twice.
	 */
	HashSet<String> adPkgSet = new HashSet<String>();

	/**
	 * Set when hideForJC hides a button. showAgainForJC only restores a button whose flag is set,
	 * which leaves buttons removed for other reasons hidden.
	 */
	boolean jcHidden = false;
	boolean rtHidden = false;

	/**
	 * Filled on the first successful getMoreAd call and returned unchanged by every later call.
	 */
	private Ad cachedMoreAd = null;

	/**
	 * Starts true, so the icons count as ready when no page preload is requested.
	 * preloadMoreWebView sets it false, and isIconsReady needs it true again.
	 */
	static boolean moreReady = true;
	/**
	 * Once set, later preloadMoreWebView calls start no new load.
	 */
	static boolean morePreloading = false;

	private TurnplateIcon() {

	}

	/**
	 * Window rectangle of the ad view at the last reposition. calRePositionMore compares against
	 * it to skip unchanged layouts.
	 */
	static Rect lastRect = new Rect();

	/**
	 * Walks up the view parents and returns false as soon as one is a list, scroll view, spinner
	 * or view animator. For example, a banner inside a ListView gives false, while one in a plain
	 * FrameLayout chain gives true. If there are no parents, or the walk throws, the result stays
	 * true.
	 */
	public static boolean canShowMore(AdView adView) {
		// ----当父控件是ListView类时,不展现右边的按钮----
		boolean isOutOfScreen = true;
		try {
			ViewParent p = adView.getParent();
			while (p != null) {
				AdLogger.log("canShowMore:parent is:", p);
				if ((p instanceof android.widget.AbsListView) || (p instanceof android.widget.ScrollView) || (p instanceof android.widget.HorizontalScrollView)
						|| (p instanceof android.widget.AbsSpinner) || (p instanceof android.widget.ViewAnimator)) {
					isOutOfScreen = false;
					break;
				}
				p = p.getParent();
			}
		} catch (Exception e) {
			AdLogger.log("canShowMore exception: no parent anymore");
		}
		return isOutOfScreen;
	}

	/**
	 * Lazily creates the singleton and keeps the application context of the first caller. Context
	 * arguments on later calls are ignored.
	 */
	public static TurnplateIcon getInstance(Context context) {
		if (instance == null) {
			AdLogger.log("TurnplateIcon.getInstance: turnplateIcon is null so new one");
			instance = new TurnplateIcon();
			instance.appContext = context.getApplicationContext();
		}
		return instance;
	}

	/**
	 * Only moves the buttons when the ad view's window rectangle has changed since the last call.
	 * For example, a banner at (0,1500) with size 1080x150 gives rect (0,1500,1080,1650). A second
	 * call with the same values does nothing. If the banner moves to y=1400, the rect is stored
	 * and the buttons that are showing are laid out again.
	 */
	public void calRePositionMore(AdView adView) {
		try {
			if (jcShowing || rtShowing) {
				int[] xy = new int[2];
				adView.getLocationInWindow(xy);
				int x = xy[0];
				int y = xy[1];

				Rect rect = new Rect(x, y, x + adView.getWidth(), y + adView.getHeight());
				boolean isSame = true;

				if (lastRect.left != rect.left || lastRect.right != rect.right || lastRect.top != rect.top || lastRect.bottom != rect.bottom) {
					isSame = false;
					lastRect = rect;
				}

				if (!isSame) {
					if (jcShowing) {
						AdLogger.log("TurnplateIcon.calRePositionMore: x:" + x + ";y:" + y + ";adView.getWidth():" + rect.width()
									+ ";adView.getHeight():" + rect.height());
						// The ad view's context must be an Activity; if it is not, the cast throws
						// and the exception is only logged.
						positionJcIcon((Activity) adView.getContext(), rect);
					}
					if (rtShowing) {
						AdLogger.log("TurnplateIcon.calRePositionMore RT: x:" + x + ";y:" + y + ";adView.getWidth():" + rect.width()
									+ ";adView.getHeight():" + rect.height());
						positionRtIcon((Activity) adView.getContext(), rect);
					}
				}
			}
		} catch (Exception e) {
			AdLogger.log("TurnplateIcon.calRePositionMore exception:", e);
		}
	}

	/**
	 * Loads MORE_URL in an AdWebView that is never attached to the window. It does this once per
	 * process and always returns true.
	 */
	private boolean preloadMoreWebView(Activity activity) {
		if (!morePreloading) {
			morePreloading = true;
			moreReady = false;
			AdWebView myWebView = new AdWebView(activity, true, true);
			myWebView.setWebViewClient(new PreloadWebViewClient(this));
			myWebView.loadUrl(MORE_URL);
		}
		return true;
	}

	/**
	 * Builds the overlay URL from two rectangles: b* describes the tapped button, and
	 * left/top/width/height describe the visible window below the status bar. For example, with a
	 * 1080x1920 window and a status bar frame.top of 50, brect is (0,50,1080,1920), giving top=50
	 * and height=1870. The page is then added to the decor view with its default layout params.
	 */
	private void addDecorWebView(Activity activity, String from, String tag, Rect rect, String style) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		AdWebView myWebView = new AdWebView(activity, true, true);
		// With a null button rectangle, the b* parameters are all sent as zero.
		if (rect == null) {
			rect = new Rect();
		}
		// Page script reaches close() through the name "MobadsSdk", and close() removes this
		// overlay.
		myWebView.addJavascriptInterface(new MyJsInterface(activity, myWebView), "MobadsSdk");
		int screenHeight = AdManager.getWindowHeight(activity);
		int screenWidth = AdManager.getWindowWidth(activity);
		Rect brect = new Rect();
		brect.left = 0;
		brect.right = screenWidth;
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		brect.top = statusBarHeight;
		brect.bottom = screenHeight;
		String moreUrl = MORE_URL + "?from=" + from + "&bleft=" + rect.left + "&btop=" + rect.top + "&bwidth=" + rect.width()
				+ "&bheight=" + rect.height() + "&left=" + brect.left + "&top=" + brect.top + "&width=" + brect.width()
				+ "&height=" + brect.height() + "&sw=" + screenWidth + "&sh=" + screenHeight + "&style=" + style + "&from=" + from
				+ "&tag=" + tag;
		AdLogger.log("TurnplateIcon.addDecorWebView.moreUrl:", moreUrl);
		myWebView.loadUrl(moreUrl);
		try {
			// On API 14 and above, the web view is switched to a software layer through
			// reflection. Any failure here is only logged and the page still shows.
			if (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

				Class<?> viewClass = Class.forName("android.view.View");
				java.lang.reflect.Method method = viewClass.getDeclaredMethod("setLayerType", Integer.TYPE, android.graphics.Paint.class);
				method.setAccessible(true);
				method.invoke(myWebView, View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			AdLogger.log(e);
		}
		// Lets the back key remove the overlay. This works through handleBackKey.
		myWebView.setOnKeyListener(new BackKeyListener(this, activity, myWebView));
		decorView.addView(myWebView);
	}

	/**
	 * Adds the side icon as a 42x48 dp button in a transparent, full-window RelativeLayout. For
	 * example, at density 2.0 the button is 84x96 px. With top=30 and screenHeight=1800 its top
	 * margin is 540 px. Icons on the right use the same image rotated 180 degrees and are aligned
	 * to the parent's right edge.
	 */
	void addFloatIcon(Activity activity, int top, IconState info) {
		info.view = new IconView(activity, info);
		DisplayMetrics metrics = AdManager.getMetrics(activity);
		int width = (int) (42 * metrics.density);
		int height = (int) (48 * metrics.density);
		// showFloatForIcon reads this height to find the icon's vertical center.
		info.height = height;
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(width, height);

		BitmapDrawable iconDrawable = null;
		if (info.onLeft) {
			Bitmap bitmap = RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_add_png"), false);
			iconDrawable = new BitmapDrawable(bitmap);
		} else {
			Bitmap bitmap = RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_add_png"), false);
			bitmap = TurnplateDialog.rotateBitmap(bitmap, 180);
			iconDrawable = new BitmapDrawable(bitmap);
			lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		info.view.setBackgroundDrawable(iconDrawable);
		lParams.topMargin = (top * screenHeight) / 100;
		info.layout = new RelativeLayout(activity);
		info.layout.addView(info.view, lParams);
		info.layout.setBackgroundColor(Color.TRANSPARENT);
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		decorView.addView(info.layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The touch listener gets the pixel size so it can handle the icon's own bounds.
		info.view.setOnTouchListener(new IconTouchListener(this, info, activity, width, height));
		sendData(TYPE_ICON_SHOW, -1, -1, -1, info.type, info.tag);
	}

	/**
	 * Returns the synthetic "更多" entry whose link opens the recommendation page with the
	 * statistics fields as a UTF-8 URL-encoded query. "swi" is "true" only when the active network
	 * type is "wifi". If a JSON put throws, extraJson keeps whatever was stored before the
	 * failure. The result is cached only when the icon file exists or could be written; otherwise
	 * null is returned and the next call tries again.
	 */
	public Ad getMoreAd(Context context) {
		if (cachedMoreAd != null) {
			return cachedMoreAd;
		}
		// ----创建"更多"Ad
		Ad moreAd = new Ad();
		moreAd.source = Ad.TYPE_SRC_MORE;
		moreAd.state = Ad.STATE_UNDEFINED;
		moreAd.actType = 1;
		moreAd.title = "更多";
		JSONObject tmp = new JSONObject();
		try {
			tmp.put("act", 1);
			tmp.put("title", moreAd.title);
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("sn", totalSN));
			params.add(new BasicNameValuePair("v", totalV));
			params.add(new BasicNameValuePair("adid", ""));
			params.add(new BasicNameValuePair("appsid", AdManager.getAppId(context)));
			params.add(new BasicNameValuePair("appsec", AdManager.getAppSec(context)));
			params.add(new BasicNameValuePair("pack", AdManager.getAppPackage(context)));
			params.add(new BasicNameValuePair("province", String.valueOf(province)));
			params.add(new BasicNameValuePair("city", String.valueOf(city)));
			params.add(new BasicNameValuePair("lng", String.valueOf(lng)));
			params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
			params.add(new BasicNameValuePair("os", "1"));
			params.add(new BasicNameValuePair("bdr", AdManager.getPhoneOSBuildVersionSdk()));
			params.add(new BasicNameValuePair("swi", String.valueOf("wifi".equals(AdManager.getActiveType(context)))));
			tmp.put("url", "http://adhost.example/ads/recommend.html?" + URLEncodedUtils.format(params, "utf-8"));
		} catch (Exception e) {
			AdLogger.log("TurnplateIcon.getMoreAd exception", e);
		}
		// The file name is the md5 of a fixed string, so every run points to the same cached file.
		// The bundled image is written only when that file is missing.
		String md5 = RemoteInvoker.md5("com.baidu.mobads.turnplate.more");
		moreAd.iconPath = iconDir + "/" + md5 + ".png";
		File f = new File(moreAd.iconPath);
		if (!f.exists()) {
			Bitmap bitmap = RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_more_png"), false);
			boolean saveSucc = RemoteInvoker.saveBitmap(context, bitmap, moreAd.iconPath, Bitmap.CompressFormat.PNG);
			if (!saveSucc) {
				return null;
			}
		}
		moreAd.extraJson = tmp.toString();
		cachedMoreAd = moreAd;
		return moreAd;
	}

	/**
	 * Works out the cached paths for three ysld images and downloads any that are missing. Each
	 * path is assigned before its download, so the paths are set even if a download fails. The
	 * method returns false only when an exception is thrown. iconDir must already be set by
	 * updateIcons.
	 */
	public boolean prepareFloatMove() {
		boolean saveSucc = true;
		try {
			String url = "http://bcs.duapp.com/mobapp/ysld/icon.png";
			// The extension is everything from the last dot, so ".../icon.png" gives ".png", and
			// the md5 of the full URL becomes the file name.
			String ext = url.substring(url.lastIndexOf("."));
			String fileName = RemoteInvoker.md5(url);
			floatIconPath = iconDir + "/" + fileName + ext;

			File f = new File(floatIconPath);
			if (!f.exists()) {
				RemoteInvoker.downloadFile(true, appContext, new URL(url), fileName + ext, "bddownload/icons");
			}

			url = "http://bcs.duapp.com/mobapp/ysld/icon_move.png";
			ext = url.substring(url.lastIndexOf("."));
			fileName = RemoteInvoker.md5(url);
			floatMovePath = iconDir + "/" + fileName + ext;

			f = new File(floatMovePath);
			if (!f.exists()) {
				RemoteInvoker.downloadFile(true, appContext, new URL(url), fileName + ext, "bddownload/icons");
			}

			url = "http://bcs.duapp.com/mobapp/ysld/closed.png";
			ext = url.substring(url.lastIndexOf("."));
			fileName = RemoteInvoker.md5(url);
			closeIconPath = iconDir + "/" + fileName + ext;

			f = new File(closeIconPath);
			if (!f.exists()) {
				RemoteInvoker.downloadFile(true, appContext, new URL(url), fileName + ext, "bddownload/icons");
			}

		} catch (Exception e) {
			saveSucc = false;
			AdLogger.log("TurnplateIcon.prepareFloatMove exception ", e);
		}

		return saveSucc;
	}

	/**
	 * Builds regularList once from getRegularList, downloading any icon that is not cached. An ad
	 * whose icon step throws is left out, and the others are still added.
	 */
	public void prepareRegularList() {
		if (regularList != null)
			return;
		regularList = new ArrayList<Ad>();
		List<Ad> original = getRegularList(appContext);
		for (int i = 0; i < original.size(); i++) {
			try {
				Ad oneAd = original.get(i);
				// For a URL without a dot, lastIndexOf returns -1 and substring throws. The catch
				// below then drops that ad.
				int index = oneAd.iconUrl.lastIndexOf(".");
				String ext = oneAd.iconUrl.substring(index);
				String fileName = RemoteInvoker.md5(oneAd.iconUrl);
				oneAd.iconPath = iconDir + "/" + fileName + ext;
				File f = new File(oneAd.iconPath);
				if (!f.exists()) {
					RemoteInvoker.downloadFile(true, appContext, new URL(oneAd.iconUrl), fileName + ext,
							"bddownload/icons");
				}
				regularList.add(oneAd);
			} catch (Exception e) {
				AdLogger.log("TurnplateIcon.prepareRegularList exception ", e);
			}
		}
	}

	/**
	 * Parses the server ad array and keeps the first ad for each package; ads with an empty "pk"
	 * are never merged. For example, packages a, a, "", "" keep the first a and both empty
	 * entries. Then it caches the icons. If a required key ("act", "icon", "id", "tit", "desc") is
	 * missing, the whole call returns false and adList keeps its old value.
	 */
	public boolean formatAndPrepareIcons(JSONArray ja, boolean updateNow) {
		boolean saveSucc = true;
		try {
			List<Ad> original = new ArrayList<Ad>();
			HashSet<String> pkgSet = new HashSet<String>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = (JSONObject) ja.get(i);
				Ad oneAd = new Ad();
				oneAd.actType = jo.getInt("act");
				oneAd.iconUrl = jo.getString("icon");
				oneAd.adId = jo.getInt("id");
				oneAd.extraJson = jo.toString();
				oneAd.title = jo.getString("tit");
				oneAd.desc = jo.getString("desc");
				oneAd.pkg = jo.optString("pk", "");
				oneAd.feeUrl = jo.optString("url", "");
				// pkgSet only tracks packages already kept. Adding "" to it does no harm, because
				// empty packages bypass the check.
				if (oneAd.pkg.equals("") || !pkgSet.contains(oneAd.pkg)) {
					original.add(oneAd);
					pkgSet.add(oneAd.pkg);
				}
			}

			List<Ad> view = new ArrayList<Ad>();
			for (int i = 0; i < original.size(); i++) {
				try {
					Ad oneAd = original.get(i);
					int index = oneAd.iconUrl.lastIndexOf(".");
					String ext = oneAd.iconUrl.substring(index);
					String fileName = RemoteInvoker.md5(oneAd.iconUrl);
					oneAd.iconPath = iconDir + "/" + fileName + ext;
					File f = new File(oneAd.iconPath);
					if (!f.exists()) {
						RemoteInvoker.downloadFile(true, appContext, new URL(oneAd.iconUrl), fileName + ext,
								"bddownload/icons");
					}
					// Only ads whose icon path could be computed and whose download step did not
					// throw reach the list.
					view.add(oneAd);
				} catch (Exception e) {
					AdLogger.log("TurnplateIcon.formatAndPrepareIcons exception ", e);
				}
			}
			// When updateNow is true, the built-in regular ads are prepared before adList is
			// published.
			if (updateNow) {
				prepareRegularList();
			}
			// adList is replaced in one assignment after every download, so readers see the old
			// list or the complete new one. adPkgSet is then rebuilt to match it.
			adList = view;
			adPkgSet.clear();
			for (int i = 0; i < adList.size(); i++) {
				adPkgSet.add(adList.get(i).pkg);

			}
		} catch (Exception e) {
			saveSucc = false;
			AdLogger.log("TurnplateIcon.formatAndPrepareIcons exception ", e);
		}
		return saveSucc;
	}

	/**
	 * Adds the ysld icon as a 48 dp square with its top edge at the middle of the screen, inside a
	 * transparent full-window layout. The image comes from floatIconPath, written by
	 * prepareFloatMove. Touches go to FloatTouchListener, and a show event is sent with type
	 * "ysld".
	 */
	void addPinPaiIcon(Activity parent) {
		pinPaiIcon = new IconViewForPinPai(parent);
		BitmapDrawable iconDrawable = new BitmapDrawable(BitmapFactory.decodeFile(floatIconPath));
		pinPaiIcon.setBackgroundDrawable(iconDrawable);
		DisplayMetrics metrics = AdManager.getMetrics(parent);
		pinPaiWidth = (int) (48 * metrics.density);
		pinPaiHeight = (int) (48 * metrics.density);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(pinPaiWidth, pinPaiHeight);
		lParams.topMargin = screenHeight / 2;
		pinPaiLayout = new RelativeLayout(parent);
		pinPaiLayout.addView(pinPaiIcon, lParams);
		pinPaiLayout.setBackgroundColor(Color.TRANSPARENT);
		ViewGroup decorView = (ViewGroup) parent.getWindow().getDecorView();
		decorView.addView(pinPaiLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pinPaiIcon.setOnTouchListener(new FloatTouchListener(this, parent));
		sendData(TYPE_ICON_SHOW, -1, -1, -1, "ysld", pinPaiTag);
	}

	/**
	 * Places a 60x15 dp button just above the banner with its right edge matching the banner's
	 * right edge. For example, with screenWidth 1080, adRect.right 1000 and adRect.top 900 at
	 * density 2, rightMargin is 80 and topMargin is 870. The background alpha is 0, so the button
	 * is invisible but still takes clicks.
	 */
	void addRtIcon(Activity parent, Rect adRect) {
		rtIcon = new IconViewForRT(parent);
		DisplayMetrics metrics = AdManager.getMetrics(parent);
		rtWidth = (int) (60 * metrics.density);
		rtHeight = (int) (15 * metrics.density);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(rtWidth, rtHeight);
		lParams.rightMargin = screenWidth - adRect.right;
		lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParams.topMargin = adRect.top - rtHeight;
		BitmapDrawable moreIconDrawable = new BitmapDrawable(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("more_app_up_png"), false));
		rtIcon.setBackgroundDrawable(moreIconDrawable);
		rtIcon.getBackground().setAlpha(0);
		ViewGroup decorView = (ViewGroup) parent.getWindow().getDecorView();
		// A layout left from an earlier call is removed first, so only one top-right layout sits
		// in this decor view.
		if (rtLayout != null && rtLayout.getParent() != null && rtLayout.getParent() == decorView) {
			decorView.removeView(rtLayout);
		}
		rtLayout = new RelativeLayout(parent);
		rtLayout.addView(rtIcon, lParams);
		rtLayout.setBackgroundColor(Color.TRANSPARENT);
		decorView.addView(rtLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rtIcon.setOnClickListener(new RtIconClickListener(this, parent));
		sendData(TYPE_ICON_SHOW, -1, -1, -1, "rtop", rtTag);
	}

	/**
	 * Hides, but keeps attached, the "more" and top-right layouts that are showing in this
	 * activity's decor view, and marks them hidden for showAgainForJC. A context that is not an
	 * Activity throws, and the method then returns silently.
	 */
	public void hideForJC(Context context) {
		try {
			Activity parent = (Activity) context;
			ViewGroup decorView = (ViewGroup) parent.getWindow().getDecorView();
			if (jcShowing && jcLayout != null && jcLayout.getParent() != null && jcLayout.getParent() == decorView) {
				if (jcLayout != null) {
					jcLayout.setVisibility(View.INVISIBLE);
				}
				jcShowing = false;
				AdLogger.log("TurnplateIcon.hideMore: isIconShowingForJC change to false");
				jcHidden = true;
			}
			if (rtShowing && rtLayout != null && rtLayout.getParent() != null && rtLayout.getParent() == decorView) {
				if (rtLayout != null) {
					rtLayout.setVisibility(View.INVISIBLE);
				}
				rtShowing = false;
				AdLogger.log("TurnplateIcon.hideMore: isIconShowingForRT change to false");
				rtHidden = true;
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Restores only layouts that hideForJC hid and that are still attached to this decor view.
	 * Each one sends a fresh show event with its stored tag.
	 */
	public void showAgainForJC(Context context) {
		try {
			Activity parent = (Activity) context;
			ViewGroup decorView = (ViewGroup) parent.getWindow().getDecorView();
			if (jcHidden && !jcShowing && jcLayout != null && jcLayout.getParent() != null && jcLayout.getParent() == decorView) {
				if (jcLayout != null) {
					jcLayout.setVisibility(View.VISIBLE);
				}
				jcShowing = true;
				jcHidden = false;
				sendData(TYPE_ICON_SHOW, -1, -1, -1, "more", jcTag);
				AdLogger.log("TurnplateIcon.hideMore: isIconShowingForJC change to false");
			}
			if (rtHidden && !rtShowing && rtLayout != null && rtLayout.getParent() != null && rtLayout.getParent() == decorView) {
				if (rtLayout != null) {
					rtLayout.setVisibility(View.VISIBLE);
				}
				rtShowing = true;
				rtHidden = false;
				sendData(TYPE_ICON_SHOW, -1, -1, -1, "rtop", rtTag);
				AdLogger.log("TurnplateIcon.hideMore: isIconShowingForRT change to false");
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Detaches this activity's side icon layout. The iconStates entry is removed by
	 * IconView.onDetachedFromWindow, not here. The method returns true when nothing is found and
	 * false only if an exception is thrown.
	 */
	public boolean removeIconFromActivity(Activity activity) {
		boolean removeSuccess = true;
		try {
			String key = getActivityKey(activity);
			IconState info = iconStates.get(key);
			if (info != null && info.layout != null) {
				ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
				decorView.removeView(info.layout);
				AdLogger.log("TurnplateIcon.removeIconFromActivity: success");
			}
		} catch (Exception e) {
			removeSuccess = false;
			AdLogger.log("TurnplateIcon.removeIconFromActivity", e);
		}
		return removeSuccess;
	}

	/**
	 * Opens the dialog centered on the tapped side icon. For example, an icon with top 540 and
	 * height 96 gives a center y of 588. The dialog opens on the same side as the icon, and a
	 * click event is sent afterwards.
	 */
	public void showFloatForIcon(final Activity parent, IconState info) {
		try {
			// ----创建涡轮形Ads----
			List<Ad> buildedList = buildAdList(parent);
			// ----通过点击的Icon确定dialog的高度----
			int topForDialog = info.view.getTop();
			// getTop is relative to the icon's full-window layout, which is why it serves as a
			// screen position here.
			int pointYForDialog = topForDialog + info.height / 2;
			TurnplateDialog myDialog = new TurnplateDialog(parent, buildedList, pointYForDialog, info.type, info.tag, info.onLeft);
			myDialog.show();
			sendData(TYPE_ICON_CLICK, -1, -1, -1, info.type, info.tag);
		} catch (Exception e) {
			AdLogger.log("TurnplateIcon.showFloatForIcon exception ", e);
		}
	}

	/**
	 * Ready means formatAndPrepareIcons has published adList and no page preload is pending.
	 */
	public boolean isIconsReady() {
		boolean iconsAdsReady = adList != null;
		AdLogger.log("TurnplateIcon.isIconsReady:morePreloaded=", moreReady);
		return iconsAdsReady && moreReady;
	}

	/**
	 * Routes a show request. "more" adds the banner button once. A non-user request that is not
	 * "adserv" adds the side icon or the top-right button. Every other request opens the overlay
	 * straight away as "adserv" with a null button rectangle, whatever "from" was.
	 */
	public void showIcons(final Activity parent, Rect adRect, String from, String jsonPar) throws JSONException {
		// jsonPar={"method":"showIcon","top":50,"tag":"fffffff","isUserAction":true,"from":"icon"}
		JSONObject jsonObj = new JSONObject(jsonPar);
		String tag = jsonObj.optString("tag", "");
		boolean isUserAction = jsonObj.optBoolean("isUserAction", false);
		String style = jsonObj.optString("style", STYLE_LUNPAN);
		AdLogger.log("TurnplateIcon.showIcons: jsonPar=", jsonPar);
		if (from.equals(SHOW_TYPE_MORE))// JC广告
		{
			if (!jcShowing) {
				jcShowing = true;
				AdLogger.log("TurnplateIcon.showIcons: isIconShowingForJC change to true and show JC");
				jcTag = tag;
				jcStyle = style;
				addJcIcon(parent, adRect);
			}
		} else if (!isUserAction && !from.equals(SHOW_TYPE_ADSERV)) {
			if (from.equals(SHOW_TYPE_ICON) || from.equals(SHOW_TYPE_ICON_DULI))// 右下角icon按钮
			{
				// Only the first request per activity instance creates an icon; later ones with
				// the same key do nothing.
				String key = getActivityKey(parent);
				IconState info = iconStates.get(key);
				if (info == null) {
					info = new IconState();
					info.type = from;
					info.tag = tag;
					info.style = style;
					int top = jsonObj.optInt("top", 0);
					// "top" packs the side into the percentage. Values 1-99 mean left at that
					// percent, and 100-199 mean right at top-100, so 130 is right at 30%. 0,
					// negatives and 200 or more fall back to left at 50%.
					if (top >= 200 || top <= 0) {
						top = 50;
						info.onLeft = true;
					} else if (top >= 100) {
						top -= 100;
						info.onLeft = false;
					} else {
						info.onLeft = true;
					}
					addFloatIcon(parent, top, info);
					iconStates.put(key, info);
				}
			} else if (from.equals(SHOW_TYPE_RTOP))// 右上角icon按钮
			{
				// The top-right button needs room above the banner. With screenHeight 1800, a
				// banner whose top is below 360 is refused.
				if (adRect.top < screenHeight / 5) {
					AdLogger.log("TurnplateIcon.showIcons: rtop-->height is not enough, return");
					return;
				}
				rtTag = tag;
				rtStyle = style;
				if (!rtShowing) {
					rtShowing = true;
					AdLogger.log("TurnplateIcon.showIcons: isIconShowingForRT change to true and show RT");
					addRtIcon(parent, adRect);
				}
			}
		} else {
			showFloat(parent, SHOW_TYPE_ADSERV, tag, null, style);
		}
	}

	/**
	 * 返回的json中包含两类广告, 由from字段区分: ysld(应用雷达)使用内置的广告列表, 其余情况(如更多icon、右上角icon等)使用json中的ad列表
	 */
	public void updateIcons(final Activity activity, String json) {
		// Each early exit resets updating. Otherwise a later update would be blocked.
		try {
			if (updating) {
				return;
			} else {
				updating = true;
			}
			// Icons are cached on external storage, so the update needs the card mounted and write
			// permission.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				updating = false;
				return;
			}
			if (!RemoteInvoker.hasPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				updating = false;
				return;
			}
			// The icon folder is created on the first successful call, and its path is kept for
			// the rest of the process.
			if (iconDir == null) {
				String externalBDDir = externalDir + "/bddownload";
				File dir = new File(externalBDDir);
				if (!dir.exists()) {
					dir.mkdir();
				}
				String iconsDir = externalBDDir + "/icons";
				dir = new File(iconsDir);
				if (!dir.exists()) {
					dir.mkdir();
				}
				iconDir = iconsDir;
			}
			dataJson = json;
			JSONObject jo = new JSONObject(json);
			totalV = jo.optString("v", "");
			totalSN = jo.optString("sn", "");
			totalDataLogUrl = jo.optString("dataLogUrl", "");
			province = jo.optInt("province", 0);
			city = jo.optInt("city", 0);
			lng = jo.optLong("x", 0);
			lat = jo.optLong("y", 0);
			AdLogger.log("TurnplateIcon totalDataLogUrl is:" + totalDataLogUrl + ";and v=" + totalV);
			screenHeight = AdManager.getWindowHeight(activity);
			screenWidth = AdManager.getWindowWidth(activity);
			String from = jo.optString("from", "");
			// ----ysld Start----
			String styles = jo.optString("styles", STYLE_LUNPAN);
			AdLogger.log("TurnplateIcon styles is:" + styles);

			// For ysld the server's ad array is ignored and the built-in list is prepared instead.
			if (from.equals(SHOW_TYPE_YSLD)) {
				ysldMode = true;
				JSONObject jOJson = new JSONObject(ysldAdsJson);
				JSONArray ja = jOJson.getJSONArray("ad");
				new PrepareIconsThread(this, ja, activity).start();
			} else {
				JSONArray ja = jo.getJSONArray("ad");
				// For a non-empty array updating stays true while FormatIconsThread works; an
				// empty array frees the flag here.
				if (ja.length() > 0) {
					new FormatIconsThread(this, ja).start();
				} else {
					updating = false;
				}
				// "styles" is checked as a substring, so any value containing "leftbar" starts the
				// preload.
				if (styles.contains(STYLE_LEFTBAR)) {
					preloadMoreWebView(activity);
				}
			}
			// ----ysld End----

		} catch (Exception e) {
			updating = false;
			AdLogger.log("TurnplateIcon updateicons exception:", e);
		}
	}

	public void hideIcon(Activity activity) {
	}

	public void hideFloat() {
	}

	/**
	 * Joins the task id and the object hash code, for example "12&123456". Two instances of one
	 * activity class therefore get different keys.
	 */
	public String getActivityKey(Activity activity) {
		return activity.getTaskId() + "&" + activity.hashCode();
	}

	/**
	 * Opens the ad surface for a tap. For ysld, the dialog gets adList twice in a row, centered on
	 * pinPaiIcon. For other non-lunpan styles the four known types open the web overlay. For
	 * lunpan, "more", "adserv" and "rtop" get a dialog centered at half the screen height, while
	 * "icon" only logs. If nothing throws, a click event is sent on every path.
	 */
	public void showFloat(final Activity parent, String from, String tag, Rect adRect, String style) {
		try {
			AdLogger.log("TurnplateIcon.showFloat from=", from, "tag=", tag, "style=", style);
			if (from.equals(SHOW_TYPE_YSLD))// YSLD广告
			{
				List<Ad> adListForYSLD = new ArrayList<Ad>();
				adListForYSLD.addAll(adList);
				adListForYSLD.addAll(adList);
				// pinPaiIcon must already exist, or this throws and the method only logs.
				int top = pinPaiIcon.getTop();
				int pointYForDialog = top + pinPaiHeight / 2;
				TurnplateDialog myDialog = new TurnplateDialog(parent, adListForYSLD, pointYForDialog, from, tag, true);
				myDialog.show();
			} else if (!style.equals(STYLE_LUNPAN)) {
				if (from.equals(SHOW_TYPE_ICON))// 右下角icon按钮
				{
					addDecorWebView(parent, from, tag, adRect, style);
				} else if (from.equals(SHOW_TYPE_MORE))// 左下角icon按钮
				{
					addDecorWebView(parent, from, tag, adRect, style);
				} else if (from.equals(SHOW_TYPE_ADSERV))// 中间广告位
				{
					addDecorWebView(parent, from, tag, adRect, style);
				} else if (from.equals(SHOW_TYPE_RTOP)) {
					addDecorWebView(parent, from, tag, adRect, style);
				}
			} else {
				// ----创建涡轮形Ads----
				List<Ad> buildedList = buildAdList(parent);
				if (from.equals(SHOW_TYPE_ICON))// 右下角icon按钮
				{
					AdLogger.log("TurnplateIcon.showFloat: icon should use other funtion!: showFloatForIcon");
				}
				else if (from.equals(SHOW_TYPE_MORE))// 左下角icon按钮
				{
					TurnplateDialog myDialog = new TurnplateDialog(parent, buildedList, screenHeight / 2, from, tag, true);
					myDialog.show();
				}
				else if (from.equals(SHOW_TYPE_ADSERV))// 中间广告位
				{
					TurnplateDialog myDialog = new TurnplateDialog(parent, buildedList, screenHeight / 2, from, tag, false);
					myDialog.show();
				}
				else if (from.equals(SHOW_TYPE_RTOP)) {
					TurnplateDialog myDialog = new TurnplateDialog(parent, buildedList, screenHeight / 2, from, tag, false);
					myDialog.show();
				}
			}
			sendData(TYPE_ICON_CLICK, -1, -1, -1, from, tag);
		} catch (Exception e) {
			AdLogger.log("TurnplateIcon.showFloat exception ", e);
		}
	}

	/**
	 * Assembles at most eight dialog entries. First come up to three randomly chosen
	 * downloaded-but-uninstalled apps. Then adList entries that are not finished. Then built-in
	 * regular ads whose packages are not yet listed. For example, with five uninstalled apps,
	 * three are chosen and then only the first five adList entries are considered.
	 */
	private List<Ad> buildAdList(Activity parent) {
		List<Ad> buildedList = new ArrayList<Ad>();
		List<Ad> uninstalledList = getUninstalledList(parent);
		Random random = new Random(System.currentTimeMillis());
		int number = 3;
		if (uninstalledList.size() > number) {
			for (int i = 0; i < number; i++) {
				// The picked entry is removed, so the three random picks are always distinct.
				int index = Math.abs(random.nextInt()) % uninstalledList.size();
				Ad oneAd = uninstalledList.remove(index);
				buildedList.add(oneAd);
			}

		} else {
			buildedList.addAll(uninstalledList);
		}
		int preNumber = buildedList.size();
		for (int i = 0; i < adList.size(); i++) {
			Ad oneAd = adList.get(i);
			AdLogger.log("switchFloat.adList: oneAd.act=", oneAd.actType, ";oneAd.state=", oneAd.state, ";oneAd.pk=", oneAd.pkg);
			// Entries with actType 2 and an "originUrl" get their state refreshed from the
			// download records before filtering.
			if (oneAd.actType == 2) {
				try {
					JSONObject jo = new JSONObject(oneAd.extraJson);
					String originUrl = jo.optString("originUrl", "");
					if (!originUrl.equals("")) {
						oneAd.state = getInstallStatus(parent, oneAd.pkg, originUrl);
					}
				} catch (JSONException e) {
					AdLogger.log("switchFloat.getoriginal exception ", e);
				}
			}
		}

		int totalCount = preNumber;
		// ----总数不大于8个----
		for (int i = 0; (i + totalCount < 8) && i < adList.size(); i++) {
			Ad oneAd = adList.get(i);
			if (oneAd.state != Ad.STATE_DONE) {
				buildedList.add(oneAd);
			}
		}
		// ----常驻广告补足----
		totalCount = buildedList.size();
		// Regular ads only top up a list with fewer than eight entries, and only once
		// prepareRegularList has run.
		if (totalCount < 8 && regularList != null) {
			// ----获取广告状态----
			for (int i = 0; i < regularList.size(); i++) {
				Ad oneAd = regularList.get(i);
				AdLogger.log("switchFloat.validRegularList: oneAd.act=", oneAd.actType, ";oneAd.state=", oneAd.state, ";oneAd.pk=", oneAd.pkg);
				if (oneAd.actType == 2) {
					try {
						JSONObject jo = new JSONObject(oneAd.extraJson);
						String originUrl = jo.optString("originUrl", "");
						if (!originUrl.equals("")) {
							oneAd.state = getInstallStatus(parent, oneAd.pkg, originUrl);
						}
					} catch (JSONException e) {
						AdLogger.log("switchFloat.getoriginal exception ", e);
					}
				}
			}

			// Packages already in the list are collected so a regular ad for the same app is not
			// shown twice.
			HashSet<String> pkgSet = new HashSet<String>();
			for (int i = 0; i < totalCount; i++) {
				Ad oneAd = buildedList.get(i);
				pkgSet.add(oneAd.pkg);
			}

			// totalCount is fixed here too, so at most 8 minus totalCount regular ads are checked,
			// and skipped ones are not replaced.
			for (int i = 0; (i + totalCount < 8) && i < regularList.size(); i++) {
				Ad oneAd = regularList.get(i);
				if (!pkgSet.contains(oneAd.pkg) && oneAd.state != Ad.STATE_DONE) {
					buildedList.add(oneAd);
				}
			}

		}
		return buildedList;
	}

	/**
	 * Parses the built-in regular ad JSON into Ad objects marked TYPE_SRC_REGULAR. A parse error
	 * ends the loop and returns the ads read so far.
	 */
	public List<Ad> getRegularList(Context context) {
		// ----创建广告列表----
		List<Ad> originalList = new ArrayList<Ad>();
		try {
			String json = "{\"ad\":[{\"id\":8616,\"tit\":\"生活优惠\",\"desc\":\"\",\"icon\":\"http:\\/\\/adhost.example\\/logos\\/6e7b51a4c3fc113f0d0d3b47.jpg\",\"type\":\"text\",\"act\":2,\"pk\":\"com.example.tuangou\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396a4\",\"url\":\"http:\\/\\/files.adhost.example\\/upload\\/apps\\/6e396f16041a313f0d0adf60.apk\",\"originUrl\":\"http:\\/\\/files.adhost.example\\/upload\\/apps\\/6e396f16041a313f0d0adf60.apk\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":8616},{\"id\":5231,\"tit\":\"交友中心\",\"desc\":\"\",\"icon\":\"http:\\/\\/adhost.example\\/logos\\/03693bf88912113f226b84f5.png\",\"type\":\"text\",\"act\":2,\"pk\":\"com.example.jiaoyou\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396a5\",\"url\":\"http:\\/\\/files.adhost.example\\/upload\\/apps\\/085aab14e7f6f13e4f2921df.apk\",\"originUrl\":\"http:\\/\\/files.adhost.example\\/upload\\/apps\\/085aab14e7f6f13e4f2921df.apk\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":5231},{\"id\":4089,\"tit\":\"新房\",\"desc\":\"\",\"icon\":\"http:\\/\\/adhost.example\\/logos\\/ee68f9d7974d813bb2999fc5.jpg\",\"type\":\"text\",\"act\":2,\"pk\":\"com.example.xinfang\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396a8\",\"url\":\"http:\\/\\/files.adhost.example\\/upload\\/apps\\/99229320b140713e4f431a36.apk\",\"originUrl\":\"http:\\/\\/files.adhost.example\\/upload\\/apps\\/99229320b140713e4f431a36.apk\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":4089},{\"id\":8192,\"tit\":\"萌江湖\",\"desc\":\"\",\"icon\":\"http:\\/\\/adhost.example\\/logos\\/25f3c7a677c6413ecba53fa5.jpg\",\"type\":\"text\",\"act\":2,\"pk\":\"air.com.example.game\",\"qk\":\"000021a851dbec960434a12e943052b603b0b5c8cc1396a9\",\"url\":\"http:\\/\\/files.adhost.example\\/upload\\/apps\\/25_73_63_2.2.014eee2e724.apk\",\"originUrl\":\"http:\\/\\/files.adhost.example\\/upload\\/apps\\/25_73_63_2.2.014eee2e724.apk\",\"dlTunnel\":3,\"autoOpen\":true,\"adid\":8192}]}";
			JSONObject jo = new JSONObject(json);
			JSONArray ja = jo.getJSONArray("ad");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jO = ja.getJSONObject(i);
				String pkg = jO.getString("pk");
				Ad oneAd = new Ad();
				oneAd.actType = jO.getInt("act");
				oneAd.iconUrl = jO.getString("icon");
				oneAd.adId = jO.getInt("id");
				oneAd.extraJson = jO.toString();
				oneAd.title = jO.getString("tit");
				oneAd.desc = jO.getString("desc");
				oneAd.pkg = jO.optString("pk", "");
				oneAd.source = Ad.TYPE_SRC_REGULAR;
				originalList.add(oneAd);
			}

		} catch (Exception e) {
			AdLogger.log("TurnplateIcon.getRegularList exception", e);
		}
		return originalList;
	}

	/**
	 * Returns downloaded apps that are not installed. An entry is kept only when its package is
	 * not in adPkgSet, it has a saved file name in the "__sdk_remote_dl" preferences, and that
	 * file still exists under bddownload. Its icon is taken from the APK and cached under the md5
	 * of the APK path.
	 */
	public List<Ad> getUninstalledList(Context context) {
		List<Ad> uninstalledList = new ArrayList<Ad>();
		try {
			String defaultDownloaded = "{\"DOWNLOADED\":3}";
			JSONObject statusJson = AdListPrefHelper.getAdList(context, defaultDownloaded);
			JSONArray ja = new JSONArray(statusJson.optString("DOWNLOADED", "[]"));
			AdLogger.log("TurnplateIcon.getUninstalledList ja=" + ja);
			SharedPreferences settings = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);
			JSONObject pkgs = new JSONObject(settings.getString("pkgs", "{}"));
			for (int i = 0; i < ja.length(); i++) {
				// Each element of the DOWNLOADED array is itself a JSON string, parsed separately.
				String oneStr = (String) ja.get(i);
				JSONObject jo = new JSONObject(oneStr);
				String pkg = jo.optString("pk", "");
				if (!adPkgSet.contains(pkg) && !pkg.equals("")) {
					JSONObject pkgInfo = pkgs.optJSONObject(pkg);

					String saveName = pkgInfo == null ? null : pkgInfo.optString("name", null);
					if (saveName != null) {
						String path = externalDir + "/bddownload/" + saveName;
						File f = new File(path);
						if (f.exists()) {
							Ad oneAd = new Ad();
							oneAd.feeUrl = jo.optString("url", "");
							oneAd.actType = 2;
							// ----拿icon，需要按包区icon----
							String md5 = RemoteInvoker.md5(path);
							oneAd.iconPath = iconDir + "/" + md5 + ".png";
							File f1 = new File(oneAd.iconPath);
							if (!f1.exists()) {
								Bitmap bitmap = RemoteInvoker.loadApkIcon(context, f);
								boolean saveSucc = RemoteInvoker.saveBitmap(context, bitmap, oneAd.iconPath, Bitmap.CompressFormat.PNG);
								if (!saveSucc) {
									// If the icon cannot be saved, the app is skipped and the next
									// entry is processed.
									continue;
								}
							}
							oneAd.adId = pkgInfo.optInt("adid", -1);
							oneAd.extraJson = "";
							oneAd.title = pkgInfo.optString("title", "应用下载");
							oneAd.desc = "";
							oneAd.pkg = pkg;
							oneAd.source = Ad.TYPE_SRC_DOWNLOADER;
							oneAd.state = Ad.STATE_UNINSTALLED;
							uninstalledList.add(oneAd);
							AdLogger.log("TurnplateIcon.getUninstalledList pkg=" + oneAd.pkg + " feeUrl:" + oneAd.feeUrl);
						}
					}
				}
			}

		} catch (Exception e) {
			AdLogger.log(e);
		}
		return uninstalledList;
	}

	/**
	 * Sends each statistics event on a new SendDataThread, so callers on the UI thread do not wait
	 * for it.
	 */
	public void sendData(int eventId, int adPlacementId, int adId, int method, String showType, String tag) {
		(new SendDataThread(this, eventId, showType, tag, adPlacementId, adId, method)).start();
	}

	/**
	 * Maps the download record for a package and the md5 of its URL to an Ad state. "DONE" and
	 * "INSTALLED_BY_OTHER" map to STATE_DONE, "INSTALLED" to STATE_INSTALLED, and "DOWNLOADED" to
	 * STATE_UNINSTALLED. Any other value, or an exception, gives STATE_UNDOWNLOAD.
	 */
	public int getInstallStatus(Context context, String pack, String url) {
		try {
			String fileName = RemoteInvoker.md5(url);
			String status = RemoteInvoker.getDownloadStatus(context, pack, fileName, DownloaderTask.downloadList);
			AdLogger.log("TurnplateIcon.getInstallStatus,pk=", pack + ";status=" + status);
			if (status.equals("DONE") || status.equals("INSTALLED_BY_OTHER"))
				return Ad.STATE_DONE;
			if (status.equals("INSTALLED"))
				return Ad.STATE_INSTALLED;
			if (status.equals("DOWNLOADED"))
				return Ad.STATE_UNINSTALLED;
		} catch (Exception e) {
			AdLogger.log("TurnplateIcon.getInstallStatus exception", e);
		}
		return Ad.STATE_UNDOWNLOAD;
	}

	/** The back key on the side-bar page takes it off the screen. */
	void handleBackKey(Activity activity, FloatListener listener) {
		// The listener must be the View that was added to the decor view, because it is cast and
		// removed directly.
		removeViewFromDecor(activity, (View) listener);
	}

	private void removeViewFromDecor(Activity activity, View view) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		decorView.removeView(view);
	}

	/**
	 * Moves the top-right button by calling layout() directly, so its bottom sits on the banner's
	 * top edge. For example, with adRect (0,900,1000,1050) and rtHeight 30, it is placed at
	 * (1000-rtWidth,870,1000,900). It only acts while rtLayout is attached to this decor view.
	 */
	private void positionRtIcon(Activity activity, Rect adRect) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		if (rtLayout != null && rtLayout.getParent() != null && rtLayout.getParent() == decorView) {
			int bottom = adRect.top - rtHeight;
			AdLogger.log("TurnplateIcon.posForRT: layout pos is(l,t,r,b): ", adRect.right - rtWidth, bottom,
					adRect.right, bottom + rtHeight);
			rtIcon.layout(adRect.right - rtWidth, bottom, adRect.right, bottom + rtHeight);
		}
	}

	/**
	 * Puts the "more" button above the banner when the banner's top is in the lower half of the
	 * screen, and below it otherwise, with the matching arrow image. For example, with
	 * screenHeight 1800, a banner top of 1000 puts the button at top 1000-jcHeight, while a top of
	 * 400 puts it at adRect.bottom.
	 */
	private void positionJcIcon(Activity activity, Rect adRect) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		if (jcLayout != null && jcLayout.getParent() != null && jcLayout.getParent() == decorView) {
			int layoutBottom;
			if (adRect.top > screenHeight / 2) {
				layoutBottom = adRect.top - jcHeight;
				BitmapDrawable moreIconDrawable = new BitmapDrawable(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("more_app_up_png"), false));
				jcIcon.setBackgroundDrawable(moreIconDrawable);
			} else {
				layoutBottom = adRect.bottom;
				BitmapDrawable moreIconDrawable = new BitmapDrawable(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("more_app_down_png"), false));
				jcIcon.setBackgroundDrawable(moreIconDrawable);
			}

			jcIcon.getBackground().setAlpha(205);
			AdLogger.log("TurnplateIcon.posForJC: layout pos is(l,t,r,b): ", adRect.left, layoutBottom,
					adRect.left + jcWidth, layoutBottom + jcHeight);
			jcIcon.layout(adRect.left, layoutBottom, adRect.left + jcWidth, layoutBottom + jcHeight);
		}
	}

	/**
	 * Adds the 80x25 dp "more" button aligned with the banner's left edge, above or below it by
	 * the same half-screen rule as positionJcIcon. Any earlier layout is replaced. This activity's
	 * side icon is then brought to the front so the new full-window layout does not cover it.
	 */
	void addJcIcon(Activity parent, Rect adRect) {
		jcIcon = new IconViewForJC(parent);
		DisplayMetrics metrics = AdManager.getMetrics(parent);
		jcWidth = (int) (80 * metrics.density);
		jcHeight = (int) (25 * metrics.density);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(jcWidth, jcHeight);
		lParams.leftMargin = adRect.left;
		BitmapDrawable moreIconDrawable = null;
		if (adRect.top > screenHeight / 2) {
			lParams.topMargin = adRect.top - jcHeight;
			moreIconDrawable = new BitmapDrawable(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("more_app_up_png"), false));
			jcIcon.setBackgroundDrawable(moreIconDrawable);
		} else {
			lParams.topMargin = adRect.bottom;
			moreIconDrawable = new BitmapDrawable(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("more_app_down_png"), false));
			jcIcon.setBackgroundDrawable(moreIconDrawable);
		}
		jcIcon.getBackground().setAlpha(205);
		ViewGroup decorView = (ViewGroup) parent.getWindow().getDecorView();
		if (jcLayout != null && jcLayout.getParent() != null && jcLayout.getParent() == decorView) {
			decorView.removeView(jcLayout);
		}
		jcLayout = new RelativeLayout(parent);
		jcLayout.addView(jcIcon, lParams);
		jcLayout.setBackgroundColor(Color.TRANSPARENT);
		decorView.addView(jcLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		String key = getActivityKey(parent);
		IconState info = iconStates.get(key);
		if (info != null && info.layout != null && info.layout.getParent() == decorView) {
			decorView.bringChildToFront(info.layout);
		}
		jcIcon.setOnClickListener(new MoreIconClickListener(this, parent));
		sendData(TYPE_ICON_SHOW, -1, -1, -1, "more", jcTag);
	}

	/**
	 * State for one side icon: its view and layout, show type, style and tag, pixel height, and
	 * which edge it sits on.
	 */
	class IconState {

		IconView view;
		RelativeLayout layout;
		String type;
		String style;
		String tag;
		int height;
		boolean onLeft;

		IconState() {
			type = "icon";
			style = STYLE_LUNPAN;
			tag = "";
			onLeft = true;
		}
	}

	/**
	 * Detaching the button clears jcShowing, so a later showIcons call can add the button again.
	 */
	public class IconViewForJC extends Button {

		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			jcShowing = false;
			AdLogger.log("TurnplateIcon.IconViewForJC.onDetachedFromWindow: isIconShowingForJC change to false");
		}

		public IconViewForJC(Context context) {
			super(context);
		}
	}

	public class IconViewForRT extends Button {

		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			rtShowing = false;
			AdLogger.log("TurnplateIcon.IconViewForRT.onDetachedFromWindow: isIconShowingForRT change to false");
		}

		public IconViewForRT(Context context) {
			super(context);
		}
	}

	public class IconViewForPinPai extends Button {

		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			pinPaiShowing = false;
			AdLogger.log("TurnplateIcon.IconViewForPinPai.onDetachedFromWindow: IconViewForPinPai change to false");
		}

		public IconViewForPinPai(Context context) {
			super(context);
		}
	}

	public class MyJsInterface extends JsInterfaceParent {

		Activity activity;
		AdWebView webView;

		@JavascriptInterface
		public void close() {
			AdLogger.log("TurnplateIcon.myWebView.close");
			activity.runOnUiThread(new CloseRunnable(this));
		}

		MyJsInterface(Activity act, AdWebView myWebView) {
			super(act, myWebView);
			activity = act;
			webView = myWebView;
		}
	}

	/**
	 * A side icon button that removes its own iconStates entry when it leaves the window, so that
	 * activity can get a new icon.
	 */
	public class IconView extends Button {

		IconState info;

		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			try {
				// Removal goes through the iterator, which avoids a
				// ConcurrentModificationException while scanning. IconState does not override
				// equals, so only the entry holding this exact object matches.
				Iterator<String> iterator = TurnplateIcon.iconStates.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					IconState value = TurnplateIcon.iconStates.get(key);
					if (value.equals(info)) {
						iterator.remove();
						AdLogger.log("IconView.onDetachedFromWindow success");
					}
				}
			} catch (Exception e) {
				AdLogger.log("IconView.onDetachedFromWindow", e);
			}
		}

		public IconView(Context context, IconState info) {
			super(context);
			this.info = info;
		}
	}

	/**
	 * A single dialog entry. source says where it came from (server ads, "more", regular or
	 * downloader), and state holds the last known install state.
	 */
	public class Ad {

		public static final int TYPE_SRC_ADS = 0;
		public static final int TYPE_SRC_MORE = -1;
		public static final int TYPE_SRC_REGULAR = 1;
		public static final int TYPE_SRC_DOWNLOADER = 2;
		public static final int STATE_UNDOWNLOAD = 0;
		public static final int STATE_UNINSTALLED = 1;
		public static final int STATE_INSTALLED = 2;
		public static final int STATE_DONE = 3;
		public static final int STATE_UNDEFINED = -1;
		/**
		 * Entries with actType 2 get download-state lookups in buildAdList, and downloader entries
		 * are given 2.
		 */
		int actType;
		String title;
		String desc;
		String pkg;
		String feeUrl;
		int source;
		int state;

		/**
		 * Holds the ad's raw JSON; buildAdList reads "originUrl" from it. Downloader entries store
		 * "", which makes new JSONObject throw if they are ever parsed.
		 */
		String extraJson;

		String iconUrl;
		String iconPath;
		int adId;

		public Ad() {
			pkg = "";
			source = TYPE_SRC_ADS;
			state = STATE_UNDEFINED;
			feeUrl = "";
		}
	}
}
