/*
 * Hosts an ad as a RelativeLayout that wraps one AdContainer filling the whole view, and forwards
 * lifecycle, visibility and playback events to that container. Size codes 0 to 10 sort the view
 * into banner, square, video, icon or interstitial, and the constructor reads overrides from XML
 * attributes and derives type and preload mode from the code. A static map of weak references
 * links each Context to at most one registered view. Registration, lookup and removal all walk
 * that map. Visibility changes from the OS or from setVisibility pass through checkSpam and
 * onWindowVisibilityChanged, which notify the container and start or pause the content view.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.IdHasher;
import com.baidu.mobads.remote.util.RemoteInvoker;
import com.baidu.mobads.remote.util.SdkInfo;
import com.baidu.mobads.remote.download.DownloaderManager;
import com.baidu.mobads.remote.turnplate.TurnplateIcon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AdView
  extends RelativeLayout
{
  /**
   * Keys are fresh WeakReference objects, so entries are found by walking the map and comparing
   * referents with ==, never by a direct get. Entries whose Context or view has been collected are
   * dropped lazily by getInstance and removeStaleInstances.
   */
  private static Map<WeakReference<Context>, WeakReference<AdView>> contextAdViews =
      new HashMap<WeakReference<Context>, WeakReference<AdView>>();
  /**
   * Size codes stored in adSize: 0 drives banner sizing in setLayoutParams, 2 to 4 count as video,
   * 5 makes an icon view, and 6 to 10 count as interstitial.
   */
  protected static final int BANNER_ADS = 0;
  protected static final int SQUARE_ADS = 1;
  protected static final int VIDEO_Inter_ADS = 2;
  protected static final int VIDEO_PAUSE_ADS = 3;
  protected static final int VIDEO_SWITCH_ADS = 4;
  protected static final int ICONS_ADS = 5;
  protected static final int INTERSTITIAL_GAME_ADS = 6;
  protected static final int INTERSTITIAL_READER_ADS = 7;
  protected static final int INTERSTITIAL_LAUNCH_ADS = 8;
  protected static final int INTERSTITIAL_REFRESH_ADS = 9;
  protected static final int INTERSTITIAL_OTHER_ADS = 10;
  /**
   * Filled by the first getStatsUrl call and returned unchanged by every later call, whatever
   * context or autoPlay is passed then.
   */
  static String statsUrl = "";
  private static List<AnimationSet> animationSets = new ArrayList<AnimationSet>();
  /**
   * Keyed by context code and touched only through the static synchronized putAvgColor and
   * getAvgColor.
   */
  private static Map<String, String> avgColors = new HashMap<String, String>();
  /**
   * When true, checkSpam reports SPAM_STOPPED first, so every setVisibility(VISIBLE) call is
   * ignored.
   */
  private boolean stopped;
  private final AdContainer adContainer;
  long createTime = System.currentTimeMillis();
  protected int adSize = 0;
  protected String adId = "";
  protected boolean isPreLoad = false;
  /**
   * A value of 0 enables TurnplateIcon repositioning in onLayout and its show and hide calls on
   * visibility changes; the constructor forces 4 for interstitials and 2 for icons.
   */
  protected int type = 0;
  /**
   * For video views setBackgroundColor records the colour here instead of applying it, and
   * setRealBackColor applies a colour directly.
   */
  protected boolean colorSeted = false;
  protected int color;
  /**
   * The value getVisibility returns; setVisibility and onWindowVisibilityChanged write it, and the
   * constructor's setVisibility call replaces the initial -1 with INVISIBLE.
   */
  private int visibility = -1;
  /**
   * Holds the window visibility last reported by the framework, written only while changedByOS is
   * true.
   */
  private int tmpVisibility = INVISIBLE;
  /**
   * setVisibility clears this just before calling onWindowVisibilityChanged itself, so that replay
   * does not overwrite tmpVisibility. The handler sets it back to true at its end.
   */
  private boolean changedByOS = true;
  /**
   * While null, getProxyLoader falls back to the parent of the loader that loaded AdView.
   */
  private static ClassLoader proxyLoader = null;
  private static String proxyPackName = "com.baidu.mobads";
  
  /**
   * Uses an empty adId and type 0 and registers the view. Unless adSize is -2, a second registered
   * view for the same Context throws SecurityException.
   */
  public AdView(Context context, AttributeSet attrs, boolean containerOption, int adSize)
  {
    this(context, attrs, containerOption, false, null, adSize, "", 0);
  }
  
  public AdView(Context context, AttributeSet attrs, boolean containerOption, int adSize, String adId)
  {
    this(context, attrs, containerOption, false, null, adSize, adId, 0);
  }
  
  private AdView(Context context, AttributeSet attrs, boolean containerOption, boolean skipRegister, String containerData, int adSize, String adId, int type)
  {
    super(context, attrs);
    this.type = type;
    AdLogger.log("AdView.constructor");
    this.createTime = System.currentTimeMillis();
    this.adSize = adSize;
    if (adId != null) {
      this.adId = adId;
    }
    // A size of -2 marks a preloaded video view. It skips both registration and the XML attributes
    // and continues as VIDEO_Inter_ADS.
    if (-2 == this.adSize)
    {
      this.isPreLoad = true;
      skipRegister = true;
      this.adSize = VIDEO_Inter_ADS;
    }
    else if (attrs != null)
    {
      AdLogger.log("AdView.attributeset=" + attrs + "  attributeset.getIdAttribute=" + attrs.getIdAttribute());
      // Attributes are read from the app's own resource namespace, and an attribute that is
      // missing or fails to parse keeps the constructor argument.
      String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
      try
      {
        // The default of -1 means absent. For example, adSize="5" in XML makes an icon view with
        // type 2 and preloading on.
        int xmlAdSize = attrs.getAttributeUnsignedIntValue(namespace, "adSize", -1);
        AdLogger.log("AdView adSize from xml:", xmlAdSize);
        if (xmlAdSize != -1) {
          this.adSize = xmlAdSize;
        }
      }
      catch (Exception e)
      {
        AdLogger.log(e);
      }
      try
      {
        String xmlAdId = attrs.getAttributeValue(namespace, "adId");
        AdLogger.log("AdView adId from xml:", xmlAdId);
        if (xmlAdId != null) {
          this.adId = xmlAdId;
        }
      }
      catch (Exception e)
      {
        AdLogger.log(e);
      }
    }
    // Interstitial codes 6 to 10 replace whatever type was passed with 4.
    if (isInterstitialSdkView())
    {
      this.type = 4;
      this.isPreLoad = true;
    }
    if (ICONS_ADS == this.adSize)
    {
      this.type = 2;
      this.isPreLoad = true;
    }
    AdManager.checkSdk(context);
    // The view starts INVISIBLE. adContainer is not assigned yet, so the override skips the
    // container callbacks.
    setVisibility(INVISIBLE);
    // The container gets this view as its owner. Registration and adding the container as a
    // full-size child come after it, so a SecurityException from registerInstance ends
    // construction before anything is attached.
    this.adContainer = new AdContainer(context, containerOption, containerData, this);
    DownloaderManager.startDownload(context);
    // registerInstance checks permissions and adds this view to contextAdViews.
    if (!skipRegister) {
      registerInstance(context, true);
    }
    getAdContainer().setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(getAdContainer());
  }

  /**
   * Builds an unregistered square view (size 1) from container data, so any number may exist for
   * one Context. The passed type is kept because size 1 is neither icon nor interstitial.
   */
  static AdView create(Context context, String containerData, int type)
  {
    return new AdView(context, null, true, true, containerData, 1, "", type);
  }

  /**
   * Drops every entry whose Context or view has been collected, and also the entry for the given
   * Context; other live entries stay.
   */
  static void removeStaleInstances(Context context)
  {
    Iterator<WeakReference<Context>> iterator = contextAdViews.keySet().iterator();
    while (iterator.hasNext())
    {
      WeakReference<Context> contextRef = iterator.next();
      WeakReference<AdView> viewRef = contextAdViews.get(contextRef);
      if ((contextRef.get() != null) && (viewRef.get() != null) && (contextRef.get() != context)) {
        continue;
      }
      iterator.remove();
    }
  }

  /**
   * Permissions are checked even when register is false. Contexts are compared by identity, so a
   * second view in the same Activity throws before the map changes.
   */
  private void registerInstance(Context context, boolean register)
  {
    AdManager.checkPermissions(context);
    if (register)
    {
      Iterator<WeakReference<Context>> iterator = contextAdViews.keySet().iterator();
      AdLogger.log("instances:" + contextAdViews.size());
      boolean found = false;
      while (iterator.hasNext()) {
        if (iterator.next().get() == context)
        {
          found = true;
          break;
        }
      }
      if (found) {
        throw new SecurityException("More than one AdView instance in an activity!");
      }
      contextAdViews.put(new WeakReference<Context>(context), new WeakReference<AdView>(this));
    }
  }

  /**
   * The query is assembled once and cached. The autoPlay flag and activity class name from that
   * first call therefore appear in every later result. The device id is passed through IdHasher
   * before it is appended.
   */
  static String getStatsUrl(Context context, boolean autoPlay)
  {
    if (statsUrl.equals(""))
    {
      statsUrl = "http://ads-logs.example/dz.zb";
      statsUrl = statsUrl + "?type=25&";
      statsUrl = statsUrl + "&appsid=" + AdManager.getAppId(context);
      statsUrl = statsUrl + "&pack=" + AdManager.getAppPackage(context);
      statsUrl = statsUrl + "&sn=" + IdHasher.hash(AdManager.getDeviceId(context));
      statsUrl = statsUrl + "&v=android_" + SdkInfo.VERSION;
      statsUrl = statsUrl + "&activity=" + context.getClass().getName();
      statsUrl = statsUrl + "&ap=" + autoPlay;
    }
    return statsUrl;
  }

  private boolean isStopped()
  {
    return this.stopped;
  }

  /**
   * Reaches through the container's content holder and may yield null; onWindowVisibilityChanged
   * checks for that before pausing content.
   */
  private AdContentView getAdCore()
  {
    return getAdContainer().getContentHolder().getContentView();
  }

  void refreshContainer()
  {
    getAdContainer().refresh();
  }

  /**
   * Each call starts its own new thread running a LoadTask for this view and data.
   */
  void loadInBackground(String data)
  {
    new Thread(new LoadTask(this, data)).start();
  }

  void setStopped(boolean stopped)
  {
    this.stopped = stopped;
  }

  // Returns the reason the ad must not be shown, or "false" when it may be shown.
  String checkSpam()
  {
    AdLogger.log("AdView.hasSpam =>");
    try
    {
      // The checks run in a fixed order, so a stopped view reports SPAM_STOPPED even if it is also
      // gone or hidden.
      if (isStopped())
      {
        AdLogger.log("AdView.hasSpam ad  stopped");
        return SdkInfo.SPAM_STOPPED;
      }
      AdLogger.log("JsInterface.hasSpam()=tmpVisibility" + this.tmpVisibility);
      // tmpVisibility holds the last window visibility reported by the OS.
      if ((this.adContainer.isActive()) && (this.tmpVisibility == GONE))
      {
        AdLogger.log("AdView.hasSpam adview gone");
        return SdkInfo.SPAM_GONE;
      }
      AdLogger.log("AdView.hasSpam  this.v=" + this.visibility + " proxy.v=" + ((RelativeLayout)getParent()).getVisibility());
      // The cast requires a RelativeLayout parent, and any exception here makes the method report
      // "false".
      if ((this.adContainer.isActive()) && (this.visibility == VISIBLE) && (((RelativeLayout)getParent()).getVisibility() == INVISIBLE))
      {
        AdLogger.log("AdView.hasSpam parent invisible");
        return SdkInfo.SPAM_PARENT_INVISIBLE;
      }
    }
    catch (Exception e)
    {
      AdLogger.log(e);
      return "false";
    }
    return "false";
  }

  public AdContainer getAdContainer()
  {
    return this.adContainer;
  }

  public AdViewListener getListener()
  {
    return getAdContainer().getListener();
  }

  /**
   * Returns the recorded field rather than the framework's flag, so it can differ from what View
   * reports.
   */
  public int getVisibility()
  {
    return this.visibility;
  }

  /**
   * Returns the first live view registered for this Context, or null. Collected entries met along
   * the way are removed, and an entry that throws is skipped.
   */
  public static AdView getInstance(Context context)
  {
    Iterator<WeakReference<Context>> iterator = contextAdViews.keySet().iterator();
    while (iterator.hasNext())
    {
      AdView adView;
      try
      {
        WeakReference<Context> contextRef = iterator.next();
        adView = contextAdViews.get(contextRef).get();
        if ((contextRef.get() == null) || (adView == null))
        {
          iterator.remove();
          continue;
        }
        if (contextRef.get() != context) {
          continue;
        }
      }
      catch (Exception e)
      {
        AdLogger.log(e);
        continue;
      }
      return adView;
    }
    return null;
  }

  protected boolean isInterstitialSdkView()
  {
    return (INTERSTITIAL_GAME_ADS == this.adSize) || (INTERSTITIAL_READER_ADS == this.adSize) || (INTERSTITIAL_LAUNCH_ADS == this.adSize) || (INTERSTITIAL_REFRESH_ADS == this.adSize) || (INTERSTITIAL_OTHER_ADS == this.adSize);
  }

  protected boolean isVideoOrInterstitialSdkView()
  {
    return isVideoSdkView() || isInterstitialSdkView();
  }

  protected boolean isVideoSdkView()
  {
    return (VIDEO_Inter_ADS == this.adSize) || (VIDEO_PAUSE_ADS == this.adSize) || (VIDEO_SWITCH_ADS == this.adSize);
  }

  /**
   * Video views also prune the registry, and that removes the entry for this view's own Context.
   */
  protected void onDetachedFromWindow()
  {
    AdLogger.log("AdView.onDetachedFromWindow");
    getAdContainer().onDetached();
    if (isVideoSdkView()) {
      removeStaleInstances(getContext());
    }
    super.onDetachedFromWindow();
  }

  public void onLPFinish(String data)
  {
    this.adContainer.onLPFinish(data);
  }

  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    AdLogger.log("remote.AdView.onLayout", changed, left, top, right, bottom);
    // Only type 0 views trigger TurnplateIcon repositioning after layout.
    if (this.type == 0) {
      TurnplateIcon.getInstance(getContext()).calRePositionMore(this);
    }
  }

  public void onVideoPlayEnd(String data)
  {
    this.adContainer.onVideoPlayEnd(data);
  }

  /**
   * The same path runs for framework events and for replays from setVisibility. It updates the
   * recorded visibility, clears the parent background for non-video views, then either notifies
   * the container that the ad is shown or stops all content activity and notifies it that the ad
   * is hidden.
   */
  protected void onWindowVisibilityChanged(int newVisibility)
  {
    if (this.changedByOS)
    {
      AdLogger.log("AdView.onWindowVisibilityChanged changedByOS=true v=" + newVisibility);
      this.tmpVisibility = newVisibility;
    }
    // A VISIBLE event before the container is ready is dropped entirely: super, the visibility
    // field and changedByOS all stay as they were.
    if ((newVisibility == VISIBLE) && ((getAdContainer() == null) || (!getAdContainer().isReady()))) {
      return;
    }
    super.onWindowVisibilityChanged(newVisibility);
    this.visibility = newVisibility;
    AdLogger.log("AdView.onWindowVisibilityChanged", String.format("visibility: %s dim(%d, %d)", newVisibility, getWidth(), getHeight()));
    // Non-video views make the parent background transparent. A missing parent is only logged.
    if (!isVideoSdkView()) {
      try
      {
        ViewGroup parent = (ViewGroup)getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);
        AdLogger.log("AdView getParent:" + parent);
      }
      catch (Exception e)
      {
        AdLogger.log("AdView getParent Exception:" + e);
      }
    }
    AdContentView contentView = getAdCore();
    if (newVisibility == VISIBLE)
    {
      if (getAdContainer() != null)
      {
        AdLogger.log(this + " visible-----------------");
        getAdContainer().onShown();
      }
      if (this.type == 0) {
        TurnplateIcon.getInstance(getContext()).showAgainForJC(getContext());
      }
    }
    else
    {
      // Any value other than VISIBLE, both INVISIBLE and GONE, pauses timers, animation, video and
      // audio and closes the browser, dialogs and toolbar in the content view before the container
      // hears onHidden.
      if (contentView != null)
      {
        contentView.pauseTimers();
        contentView.stopAnimation();
        contentView.pauseVideo();
        contentView.closeBrowser();
        contentView.dismissDialogs();
        contentView.stopAudio();
        contentView.cancelCountdown();
        contentView.hideToolbar();
        contentView.clearTouchState();
        contentView.releaseResources();
      }
      // The shared dialog held by RemoteInvoker is dismissed as well, so hiding any view closes
      // it.
      if (RemoteInvoker.dialog != null) {
        RemoteInvoker.dialog.dismiss();
      }
      if (getAdContainer() != null)
      {
        AdLogger.log(this + " invisible-----------------");
        getAdContainer().onHidden();
      }
      if (this.type == 0) {
        TurnplateIcon.getInstance(getContext()).hideForJC(getContext());
      }
    }
    this.changedByOS = true;
  }

  /**
   * Passing true clears preloading and false turns it on; the container refresh then runs in
   * either case.
   */
  public void prepareForInterstitial(boolean show)
  {
    if (show) {
      this.isPreLoad = false;
    } else {
      this.isPreLoad = true;
    }
    refreshContainer();
  }

  /**
   * Calls are ignored, so the view's alpha never changes through this method.
   */
  public void setAlpha(float alpha)
  {
    AdLogger.log("AdView.setAlpha", "override, do nothing");
  }

  /**
   * Non-video views apply the colour at once. Video views only store it for a later
   * setRealBackColor.
   */
  public void setBackgroundColor(int color)
  {
    AdLogger.log("AdView.setBackgroundColor", color);
    if (!isVideoSdkView())
    {
      super.setBackgroundColor(color);
      return;
    }
    this.colorSeted = true;
    this.color = color;
  }

  protected void setRealBackColor(int color)
  {
    AdLogger.log("AdView.setBackColor", color);
    super.setBackgroundColor(color);
  }

  // Banner ads are kept at least 200dp wide and 30dp high.
  public void setLayoutParams(ViewGroup.LayoutParams params)
  {
    AdLogger.log("AdView.setLayoutParams", params.width, params.height, getWidth(), getHeight());
    if (this.adSize == BANNER_ADS)
    {
      int width = params.width;
      int height = params.height;
      DisplayMetrics metrics = new DisplayMetrics();
      ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
      int widthPixels = metrics.widthPixels;
      int heightPixels = metrics.heightPixels;
      float density = metrics.density;
      AdLogger.log("AdView.setLayoutParams", widthPixels, heightPixels, density);
      // For example, on a 1080x1920 screen at density 2, height -2 becomes (int)(1080 * 0.15) =
      // 162, and height 40 is below 60 and becomes 60.
      if (height <= 0) {
        height = (int)(Math.min(widthPixels, heightPixels) * 0.15F);
      } else if ((height > 0) && (height < 30.0F * density)) {
        height = (int)(30.0F * density);
      }
      // Same screen: width -1 becomes 1080, and width 300 is below 400 and becomes 400.
      if (width <= 0) {
        width = Math.min(widthPixels, heightPixels);
      } else if ((width > 0) && (width < 200.0F * density)) {
        width = (int)(200.0F * density);
      }
      // The caller's params object is changed in place before being passed to super.
      params.width = width;
      params.height = height;
      AdLogger.log("AdView.setLayoutParams adapter", params.width, params.height);
    }
    super.setLayoutParams(params);
  }

  public void setListener(Handler.Callback callback)
  {
    getAdContainer().setListener(callback);
  }

  /**
   * A VISIBLE request is ignored while checkSpam reports any reason. Otherwise the change is
   * recorded and, once the container is ready, replayed through onWindowVisibilityChanged with
   * changedByOS cleared so tmpVisibility keeps the framework's value; interstitials also take
   * focus when shown.
   */
  public void setVisibility(int newVisibility)
  {
    AdLogger.log("AdView.setVisibility", "visibility:" + newVisibility);
    if ((newVisibility == VISIBLE) && (!checkSpam().equals("false"))) {
      return;
    }
    try
    {
      // checkSpam returns SPAM_PARENT_INVISIBLE only while the recorded visibility is VISIBLE, so
      // this refuses to hide a view that counts itself visible while its RelativeLayout parent is
      // invisible. Any exception here is logged and the request goes ahead.
      if ((this.adContainer.isActive()) && (INVISIBLE == newVisibility) && (checkSpam().equals(SdkInfo.SPAM_PARENT_INVISIBLE)) && (((RelativeLayout)getParent()).getVisibility() == INVISIBLE))
      {
        AdLogger.log("AdView.setVisibility this.v=" + getVisibility() + " proxy.v=" + ((RelativeLayout)getParent()).getVisibility());
        return;
      }
    }
    catch (Exception e)
    {
      AdLogger.log(e);
    }
    super.setVisibility(newVisibility);
    this.visibility = newVisibility;
    if ((getAdContainer() != null) && (getAdContainer().isReady()))
    {
      this.changedByOS = false;
      onWindowVisibilityChanged(newVisibility);
      if ((isInterstitialSdkView()) && (newVisibility == VISIBLE)) {
        getAdContainer().requestFocus();
      }
    }
  }

  public static ClassLoader getProxyLoader()
  {
    if (proxyLoader == null) {
      return AdView.class.getClassLoader().getParent();
    }
    return proxyLoader;
  }

  public static void setProxyLoader(ClassLoader loader)
  {
    AdLogger.log(">>>setProxyLoader setted");
    proxyLoader = loader;
  }

  public static String getProxyPackName()
  {
    return proxyPackName;
  }

  /**
   * Replaces the default of com.baidu.mobads returned by getProxyPackName.
   */
  public static void setPackageName(String packageName)
  {
    AdLogger.log(">>>setPackageName setted, package=", packageName);
    proxyPackName = packageName;
  }

  /**
   * Always returns false, whatever has been set elsewhere.
   */
  public static boolean getLogable()
  {
    return false;
  }

  public static void setAppSec(String appSec)
  {
    AdManager.setAppSec(appSec);
  }

  /**
   * The sid is stored through AdManager.setAppId.
   */
  public static void setAppSid(String appSid)
  {
    AdManager.setAppId(appSid);
  }

  /**
   * Removes the first entry whose Context and view both match by identity, detaching the view from
   * its parent first. An object that is not an AdView fails the cast and is only logged. If
   * nothing matches, the map is unchanged.
   */
  public static void removeInstance(Context context, Object view)
  {
    Iterator<WeakReference<Context>> iterator = contextAdViews.keySet().iterator();
    try
    {
      AdView adView = (AdView)view;
      while (iterator.hasNext()) {
        try
        {
          WeakReference<Context> contextRef = iterator.next();
          AdView registered = contextAdViews.get(contextRef).get();
          if ((contextRef.get() == context) && (registered == adView))
          {
            if (adView.getParent() != null) {
              ((ViewGroup)adView.getParent()).removeView(adView);
            }
            iterator.remove();
            return;
          }
        }
        catch (Exception e)
        {
          AdLogger.log(e);
        }
      }
    }
    catch (Exception e)
    {
      AdLogger.log(e);
    }
  }

  protected static synchronized void putAvgColor(String contextCode, String color)
  {
    AdLogger.log("remote.AdView.putAvgColor contextCode:", contextCode, "color:", color);
    avgColors.put(contextCode, color);
  }

  /**
   * Returns null for a context code never stored; this method and putAvgColor lock on the AdView
   * class.
   */
  protected static synchronized String getAvgColor(String contextCode)
  {
    String color = avgColors.get(contextCode);
    AdLogger.log("remote.AdView.getAvgColor contextCode:", contextCode, "color:", color);
    return color;
  }

}
