/*
 * Plays one video ad inside a float view and records what the viewer does with it. The constructor
 * builds a wrapper layout holding a VideoView and registers one VideoPlayerListener for the view's
 * events. installComponents then attaches everything to the host, and setVideoAd or resetWithAd
 * loads a video path and opens a fresh ClickLog. startPlay starts the view, scales text and
 * overlays from the video's size, adds the countdown strip and either the logo or the search bar,
 * and starts a Timer whose CountdownTask posts countdown updates through handler. Clicks, closing,
 * completion and errors move state through PlayState and write into clickLog, and sendLog turns
 * the log into JSON for the host's ad view and drops it.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mobads.remote.AdManager;
import com.baidu.mobads.remote.AppActivity;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

import java.net.URL;
import java.util.Date;
import java.util.Timer;

class VideoContainer extends RelativeLayout
{
  /**
   * Lives inside the top layer; CountdownUpdater fills it through countdownFormat.
   */
  protected TextView countdownView;
  /**
   * Parent of the video view and of every overlay; the overlays' layout rules point at the video's
   * id, so they must share this parent.
   */
  protected RelativeLayout videoWrapper;
  protected VideoView videoView;

  protected String logoName;
  /**
   * Runs CountdownTask every 500 ms while playing; the stop paths in this class cancel it, and
   * toggleVideo(true) replaces any old one.
   */
  protected Timer timer;
  /**
   * Size in sp for the countdown and the search keyword; startPlay recomputes it before the
   * overlays are built.
   */
  protected int textSize = 14;
  protected VideoAdInfo ad;

  protected View logoView;
  protected ImageView volumeButton;
  protected RelativeLayout volumeLayout;
  protected LinearLayout topLayer;
  protected VideoFloatView host;
  /**
   * Must be set before setVideoAd, addTopLayerView and addLogoView, which all read it without a
   * null check.
   */
  protected VideoFloatView.AdType adStyle;
  /**
   * Null after sendLog until setVideoAd makes a new one; the click, close, completion and error
   * updates check for null first.
   */
  protected ClickLog clickLog;
  /**
   * Takes one %s argument and is rendered as HTML; startPlay swaps in the long or short form.
   */
  String countdownFormat = " %s ";
  /**
   * -1 until startPlay reads it from the view, in milliseconds.
   */
  protected int duration = -1;
  /**
   * Created on the constructing thread; Timer tasks run on their own thread, so they post view
   * updates through this handler.
   */
  final Handler handler = new Handler();
  /**
   * Only the first counted click per ad stores clickDuration; resetWithAd sets this back to true.
   */
  private boolean firstClick = true;
  PlayState state = PlayState.UNPLAY;
  /**
   * While true, the click, close, start and completion statistics are not written; onError still
   * sets error.
   */
  boolean forceStopped = false;
  /**
   * Base length in pixels for scaling the overlays; stays 0 until startPlay measures the video.
   */
  protected int videoSize = 0;
  /**
   * Flipped by VolumeToggleListener, and true at first, so the first tap mutes.
   */
  protected boolean volumeOn = true;
  private VideoPlayerListener videoListener;

  /**
   * Builds the views but does not attach them; installComponents does that.
   */
  public VideoContainer(VideoFloatView adView)
  {
    super(adView.getContext());
    this.host = adView;
    Context context = adView.getContext();
    this.videoWrapper = new RelativeLayout(context);
    this.countdownView = new TextView(context);
    this.videoView = new VideoView(context);
    // the overlays are placed relative to this id
    this.videoView.setId(64455);
    this.countdownView.setText("    ");
    // Must come after the video view exists, since the listener is registered on it.
    setVideoPlayListener();
  }

  public static URL getResourceUrl(String name)
  {
    // Looked up on the classpath under /res/; Class.getResource returns null when the resource is
    // absent.
    return VideoContainer.class.getResource("/res/" + name);
  }

  void setTimeCountViewVisible(boolean visible)
  {
    AdLogger.debug("VideoContainer.setTimeCountViewVisi(" + visible + ")");
    // GONE rather than INVISIBLE, so the hidden text takes no room in the top layer.
    if (visible)
    {
      this.countdownView.setVisibility(View.VISIBLE);
      return;
    }
    this.countdownView.setVisibility(View.GONE);
  }

  /**
   * Call once: the views are added without checks, and Android rejects adding a view that already
   * has a parent.
   */
  public void installComponents()
  {
    AdLogger.debug("VideoContainer.installComponents");
    RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    videoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    this.videoWrapper.addView(this.videoView, videoParams);
    RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    wrapperParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    addView(this.videoWrapper, wrapperParams);
    this.host.addView(this);
    // The wrapper fills this layout, so the host's color shows around a video smaller than the
    // area.
    this.videoWrapper.setBackgroundColor(this.host.backgroundColor);
  }

  /**
   * Opens the page through the proxy activity that RemoteInvoker names, passing the activity class
   * to run and the URL as extras; a failure to start it is only logged.
   */
  protected void openLandingPage(View view, String url)
  {
    AdLogger.debug("VideoContainer.gotoLp");
    try
    {
      Intent intent = new Intent();
      intent.setClassName(getContext(), RemoteInvoker.getProxyActivityName());
      intent.putExtra("remote_activity", AppActivity.class.getName());
      intent.putExtra("curl", url);
      getContext().startActivity(intent);
    }
    catch (Exception e)
    {
      AdLogger.error(e.getMessage());
    }
  }

  /**
   * The state ends as PREPARING, because setVideoAd overwrites the UNPLAY set here; the ad also
   * gets a new ClickLog.
   */
  public void resetWithAd(VideoAdInfo videoAd)
  {
    this.state = PlayState.UNPLAY;
    this.duration = -1;
    this.firstClick = true;
    setVideoAd(videoAd);
  }

  /**
   * With play true, only the countdown timer is (re)started, and the video itself is started in
   * startPlay. With play false, a close is logged if the video was playing, the state becomes
   * PAUSE if it was playing or preparing, the timer stops, and the video view is stopped and
   * detached. Once releaseContainer has run, only the timer is cancelled.
   */
  public void toggleVideo(boolean play)
  {
    AdLogger.debug("VideoContainer.toggle(" + play + ")");
    if (this.videoView == null)
    {
      if (this.timer != null)
      {
        this.timer.cancel();
        this.timer = null;
      }
      return;
    }
    if (play)
    {
      // The old timer is cancelled first so that two countdowns never update the same view.
      if (this.timer != null)
      {
        this.timer.cancel();
        this.timer = null;
      }
      this.timer = new Timer();
      // Delay 0 shows the countdown at once; a 500 ms period keeps the whole-second display
      // current.
      this.timer.schedule(new CountdownTask(this), 0L, 500L);
      return;
    }
    if ((this.state.equals(PlayState.PLAYING)) || (this.state.equals(PlayState.PREPARING)))
    {
      if ((this.clickLog != null) && (this.state.equals(PlayState.PLAYING)) && (!this.forceStopped))
      {
        AdLogger.debug("VideoContainer--->force close");
        this.clickLog.closed = true;
        // Whole seconds, e.g. 12750 ms gives 12.
        this.clickLog.closeDuration = (this.videoView.getCurrentPosition() / 1000);
      }
      this.state = PlayState.PAUSE;
    }
    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;
    }
    this.videoView.stopPlayback();
    // The view is detached, so relayVideo can add it back later without a parent conflict.
    this.videoWrapper.removeView(this.videoView);
  }

  /**
   * Sets the state to PREPARING, starts a fresh log for the ad and hands the path to the video
   * view, which prepares it and reports back through the registered listener.
   */
  public void setVideoAd(VideoAdInfo videoAd)
  {
    AdLogger.debug("VideoContainer.setVideoAd");
    this.state = PlayState.PREPARING;
    this.ad = videoAd;
    try
    {
      this.clickLog = new ClickLog(this.ad);
    }
    catch (Exception e)
    {
      // the previous log stays in place
    }
    // The log keeps the style as the enum's ordinal, so reordering VideoFloatView.AdType changes
    // the stored number.
    this.clickLog.style = this.adStyle.ordinal();
    AdLogger.debug("video file path is:", this.ad.getVideoPath());
    this.videoView.setVideoPath(this.ad.getVideoPath());
  }

  /**
   * Marks completed only when finished is true. It stops the countdown, detaches the video and
   * hides the countdown text, but it does not send the log.
   */
  public void playComplete(boolean finished)
  {
    AdLogger.debug("VideoContainer.playComplete");
    this.state = PlayState.COMPLETE;
    if ((this.clickLog != null) && (finished) && (!this.forceStopped))
      this.clickLog.completed = true;
    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;
    }
    if ((this.videoWrapper != null) && (this.videoView != null))
      this.videoWrapper.removeView(this.videoView);
    setTimeCountViewVisible(false);
  }

  /**
   * Returns false when the layer already exists, so callers can add to it only once. The layer is
   * a half-transparent black strip at the video's top-left corner. For the interstitial style it
   * also holds a divider and a volume button.
   */
  public boolean addTopLayerView()
  {
    AdLogger.debug("VideoContainer.addTopLayerView");
    if (this.topLayer != null)
      return false;
    this.topLayer = new LinearLayout(getContext());
    this.topLayer.setBackgroundColor(0x7F000000);
    this.topLayer.addView(this.countdownView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    this.topLayer.setGravity(Gravity.CENTER_VERTICAL);
    this.topLayer.setId(64458);
    this.countdownView.setTextColor(0xBFFFFFFF);
    this.countdownView.setGravity(Gravity.CENTER);
    if (this.adStyle.equals(VideoFloatView.AdType.INTERSTITIAL))
    {
      LinearLayout divider = new LinearLayout(getContext());
      divider.setBackgroundColor(0x7F5E5E5E);
      LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
      dividerParams.leftMargin = 2;
      this.topLayer.addView(divider, dividerParams);
      this.volumeButton = new ImageView(getContext());
      this.volumeLayout = new RelativeLayout(getContext());
      Bitmap bitmap = RemoteInvoker.loadBitmap(getResourceUrl("__videosdk_volumeon_btn"), false);
      BitmapDrawable drawable = new BitmapDrawable(bitmap);
      drawable.setAlpha(175);
      this.volumeButton.setBackgroundDrawable(drawable);
      // button side scales with the video, but is never below 16
      int size = 16;
      int width = bitmap.getWidth();
      // E.g. a 40 px wide bitmap with videoSize 480 gives 24; with videoSize 240 it gives 12, so
      // 16 is used.
      int scaled = width * this.videoSize / 800;
      if (scaled >= 16)
        size = scaled;
      RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(size, size);
      buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.volumeLayout.addView(this.volumeButton, buttonParams);
      LinearLayout.LayoutParams volumeParams = new LinearLayout.LayoutParams(size, size);
      volumeParams.leftMargin = 2;
      volumeParams.rightMargin = 2;
      this.topLayer.addView(this.volumeLayout, volumeParams);
      // The listener covers the whole strip, so tapping the countdown text also toggles the
      // volume.
      this.topLayer.setOnClickListener(new VolumeToggleListener(this));
    }
    RelativeLayout.LayoutParams topLayerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    topLayerParams.addRule(RelativeLayout.ALIGN_TOP, 64455);
    topLayerParams.addRule(RelativeLayout.ALIGN_LEFT, 64455);
    this.videoWrapper.addView(this.topLayer, topLayerParams);
    return true;
  }

  /**
   * A single listener object receives touch, completion, error and prepared events, and setPlayer
   * gives it this container to call back.
   */
  public void setVideoPlayListener()
  {
    this.videoListener = new VideoPlayerListener();
    AdLogger.debug("VideoContainer.setVideoPlayListener");
    this.videoListener.setPlayer(this);
    this.videoView.setOnTouchListener(this.videoListener);
    this.videoView.setOnCompletionListener(this.videoListener);
    this.videoView.setOnErrorListener(this.videoListener);
    this.videoView.setOnPreparedListener(this.videoListener);
  }

  /**
   * Does nothing unless the ad has a click URL or a phone number, and the URL wins when both are
   * set. skipLog suppresses only the statistics, not the navigation. Without a network, a URL
   * click still sets PAUSE but neither hides the video nor opens the page. It returns false in
   * every case.
   */
  public boolean clickVideo(boolean skipLog)
  {
    if ((!this.ad.getClickUrl().equals("")) || (!this.ad.getPhoneNumber().equals("")))
    {
      AdLogger.debug("VideoContainer.clickVideo");
      if ((this.clickLog != null) && (!this.forceStopped) && (!skipLog))
      {
        this.clickLog.clickCount++;
        // clickDuration comes from the playback position while playing, the full duration after
        // completion, and 0 otherwise.
        if (this.firstClick)
        {
          this.firstClick = false;
          if (this.state.equals(PlayState.PLAYING))
            this.clickLog.clickDuration = (this.videoView.getCurrentPosition() / 1000);
          else if (this.state.equals(PlayState.COMPLETE))
            this.clickLog.clickDuration = (this.duration / 1000);
          else
            this.clickLog.clickDuration = 0;
        }
      }
      this.state = PlayState.PAUSE;
      AdLogger.debug("VideoContainer.clickVideo, clickUrl is:", this.ad.getClickUrl());
      if (!this.ad.getClickUrl().equals(""))
      {
        if (AdManager.networkAvailable(getContext()))
        {
          hideVideoWrapper();
          openLandingPage(this, this.ad.getClickUrl());
        }
      }
      else if (!this.ad.getPhoneNumber().equals(""))
      {
        if ((this.clickLog != null) && (!this.forceStopped) && (!skipLog))
          this.clickLog.phoneCalled = true;
        hideVideoWrapper();
        RemoteInvoker.callPhone(getContext(), this.ad.getPhoneNumber());
      }
    }
    return false;
  }

  /**
   * Marks the state PLAYING, stamps the start time once, starts the view and reads its duration.
   * It then derives videoSize, the logo, the countdown format and the text size. The overlays are
   * built next, and the countdown timer is started last.
   */
  public void startPlay()
  {
    int minTextSize = 10;
    AdLogger.debug("VideoContainer.startPlay");
    this.state = PlayState.PLAYING;
    if ((this.clickLog != null) && (this.clickLog.startTime == 0L) && (!this.forceStopped))
      this.clickLog.startTime = new Date().getTime();
    this.videoView.start();
    this.duration = this.videoView.getDuration();
    int width = this.videoView.getWidth();
    int height = this.videoView.getHeight();
    AdLogger.debug("test", "videoView[getDuration:" + this.videoView.getDuration() + " getHeight:" + height + " getWidth:" + width + "]");
    // very wide videos are measured by their height
    if (width > height * 2)
      this.videoSize = height;
    else
      this.videoSize = width;
    // At 320 px or more the long countdown text with the number in red and the large logo are
    // used; below that, just the number and the small logo.
    if (this.videoSize >= 320)
    {
      this.logoName = "__videosdk_tuiguang_logo";
      this.countdownFormat = "&nbsp;广告剩余 <font color=\"red\">%s</font> 秒 ";
    }
    else
    {
      this.logoName = "__videosdk_tuiguang_logo_l";
      this.countdownFormat = "&nbsp;%s ";
    }
    AdLogger.debug("The default text Size is:", this.countdownView.getTextSize());
    DisplayMetrics metrics = AdManager.getMetrics(getContext());
    AdLogger.debug("VideoContainer", "density is:", metrics.density);
    // Scales 28 px per 960 px of video, then divides by density because
    // TextView.setTextSize(float) takes sp. E.g. videoSize 960 at density 2 gives 14; videoSize
    // 480 at density 3 gives 4, which is raised to 10.
    this.textSize = (28 * this.videoSize / 960);
    this.textSize = (int)(this.textSize / metrics.density);
    this.textSize = Math.max(this.textSize, minTextSize);
    AdLogger.debug("The set text Size is:", this.textSize);
    this.countdownView.setTextSize(this.textSize);
    // Both overlay builders do nothing once built, so a replay keeps the sizes from the first
    // startPlay.
    addTopLayerView();
    addLogoView();
    toggleVideo(true);
  }

  /**
   * Clearing clickLog makes a second call a no-op and stops further stat writes until setVideoAd
   * opens a new log. The JSON is passed on only when the host has an ad view with a container, and
   * is dropped otherwise.
   */
  public void sendLog(boolean complete)
  {
    if (this.clickLog == null)
      return;
    AdLogger.debug("VideoContainer.sendLog");
    String log = this.clickLog.toJsonString();
    this.clickLog = null;
    AdLogger.debug("Click Log Str is:" + log);
    if ((this.host.getAdView() != null) && (this.host.getAdView().getAdContainer() != null))
      this.host.getAdView().onVideoPlayEnd(log);
  }

  /**
   * On the interstitial style logoView is the search bar, so a later call builds no second one and
   * relayVideo brings the search bar to the front.
   */
  public void addLogoView()
  {
    if (this.logoView != null)
      return;
    // Search bar: a little logo, a separator and the keyword on white, framed in black and
    // followed by the search button image, at the video's bottom-right with 10 px margins.
    if (this.adStyle.equals(VideoFloatView.AdType.INTERSTITIAL))
    {
      ImageView littleLogo = new ImageView(getContext());
      Bitmap littleLogoBitmap = RemoteInvoker.loadBitmap(getResourceUrl("__videosdk_littlelogo"), false);
      littleLogo.setBackgroundDrawable(new BitmapDrawable(littleLogoBitmap));
      littleLogo.setId(100);
      ImageView searchButton = new ImageView(getContext());
      TextView wordView = new TextView(getContext());
      String word = this.ad.getSearchWord();
      if (word == null)
        word = "可口可乐";
      // pad the keyword to at least 8 characters
      for (int length = word.length(); length < 8; length++)
        word = word + " ";
      AdLogger.debug("VideoContainer", "sum of sk:", word.length());
      wordView.setTextSize(this.textSize);
      wordView.setText(word);
      wordView.setGravity(Gravity.CENTER_VERTICAL);
      wordView.setTextColor(0xFF333333);
      Bitmap searchBitmap = RemoteInvoker.loadBitmap(getResourceUrl("__videosdk_baiduyixia"), false);
      // Scaled videoSize/960, e.g. a 200x60 bitmap with videoSize 480 gives 100x30, and the logo
      // box side is then 28.
      int searchWidth = this.videoSize * searchBitmap.getWidth() / 960;
      int searchHeight = this.videoSize * searchBitmap.getHeight() / 960;
      searchButton.setBackgroundDrawable(new BitmapDrawable(searchBitmap));
      LinearLayout searchBox = new LinearLayout(getContext());
      searchBox.setGravity(Gravity.CENTER_VERTICAL);
      searchBox.setBackgroundColor(Color.WHITE);
      int miniWidth = littleLogoBitmap.getWidth() * this.videoSize / 960;
      LinearLayout logoBox = new LinearLayout(getContext());
      logoBox.setGravity(Gravity.CENTER);
      AdLogger.debug("VideoContainer", "miniWidth is:", miniWidth);
      LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(miniWidth, miniWidth);
      logoBox.setPadding(2, 2, 2, 2);
      logoBox.addView(littleLogo, logoParams);
      LinearLayout.LayoutParams logoBoxParams = new LinearLayout.LayoutParams(searchHeight - 2, searchHeight - 2);
      searchBox.addView(logoBox, logoBoxParams);
      LinearLayout separator = new LinearLayout(getContext());
      separator.setBackgroundColor(0xFFC5C5C5);
      // Four pixels taller than the little logo, matching the logo box's 2 px padding on each
      // side.
      LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(1, miniWidth + 4);
      searchBox.addView(separator, separatorParams);
      LinearLayout.LayoutParams wordParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, searchHeight - 2);
      wordParams.leftMargin = 2;
      searchBox.addView(wordView, wordParams);
      LinearLayout border = new LinearLayout(getContext());
      border.setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout.LayoutParams searchBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, searchHeight - 2);
      // With no right padding, the black background shows as a 1 px frame on the top, left and
      // bottom only, and the right side meets the search button.
      border.setPadding(1, 1, 0, 1);
      border.setBackgroundColor(Color.BLACK);
      border.addView(searchBox, searchBoxParams);
      border.setId(102);
      LinearLayout searchBar = new LinearLayout(getContext());
      searchBar.setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, searchHeight);
      searchBar.addView(border, borderParams);
      LinearLayout.LayoutParams searchButtonParams = new LinearLayout.LayoutParams(searchWidth, searchHeight);
      searchBar.addView(searchButton, searchButtonParams);
      // The listener reads the keyword from wordView when tapped, so it searches the padded text
      // shown.
      searchBar.setOnClickListener(new SearchClickListener(this, wordView));
      RelativeLayout.LayoutParams searchBarParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      searchBarParams.addRule(RelativeLayout.ALIGN_BOTTOM, 64455);
      searchBarParams.addRule(RelativeLayout.ALIGN_RIGHT, 64455);
      searchBarParams.rightMargin = 10;
      searchBarParams.bottomMargin = 10;
      this.logoView = searchBar;
      this.videoWrapper.addView(searchBar, searchBarParams);
      return;
    }
    // Plain image logo at the video's bottom-left; only the large logo is scaled by videoSize/640,
    // e.g. 120x40 at videoSize 480 gives 90x30, while the small logo keeps its bitmap size.
    this.logoView = new ImageView(getContext());
    Bitmap logoBitmap = RemoteInvoker.loadBitmap(getResourceUrl(this.logoName), false);
    int width = logoBitmap.getWidth();
    int height = logoBitmap.getHeight();
    if (this.logoName.equals("__videosdk_tuiguang_logo"))
    {
      width = logoBitmap.getWidth() * this.videoSize / 640;
      height = logoBitmap.getHeight() * this.videoSize / 640;
    }
    BitmapDrawable logoDrawable = new BitmapDrawable(logoBitmap);
    logoDrawable.setAlpha(255);
    this.logoView.setBackgroundDrawable(logoDrawable);
    RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(width, height);
    logoParams.addRule(RelativeLayout.ALIGN_BOTTOM, 64455);
    logoParams.addRule(RelativeLayout.ALIGN_LEFT, 64455);
    this.videoWrapper.addView(this.logoView, logoParams);
  }

  /**
   * Flags the error in the log even when forceStopped is set, hides the whole host view and
   * returns false in every case.
   */
  public boolean onError()
  {
    this.state = PlayState.ERROR;
    if (this.clickLog != null)
      this.clickLog.error = 1;
    this.host.setVisibility(View.GONE);
    return false;
  }

  /**
   * Needs a prior startPlay, since topLayer and logoView are brought to front without null checks,
   * and needs the video view to be detached. It re-adds the video view, restarts the same ad with
   * a fresh log, and lifts the overlays above the newly added video view.
   */
  protected void relayVideo()
  {
    AdLogger.debug("VideoContainer.relayVideo");
    setTimeCountViewVisible(true);
    RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    videoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    this.videoWrapper.addView(this.videoView, videoParams);
    resetWithAd(this.ad);
    this.topLayer.bringToFront();
    this.logoView.bringToFront();
  }

  /**
   * Going through toggleVideo(false) logs a close if the video is playing, stops the timer and
   * detaches the video before the wrapper is hidden.
   */
  public void hideVideoWrapper()
  {
    AdLogger.debug("VideoContainer.hideVideoWrapper");
    toggleVideo(false);
    setTimeCountViewVisible(false);
    this.videoWrapper.setVisibility(View.GONE);
  }

  public void closeButtonClicked()
  {
    AdLogger.debug("VideoContainer.closeBtnClicked");
    // Only a close during PLAYING records the close time.
    if ((this.clickLog != null) && (this.state == PlayState.PLAYING) && (!this.forceStopped))
    {
      this.clickLog.closed = true;
      this.clickLog.closeDuration = (this.videoView.getCurrentPosition() / 1000);
    }
    // Setting CLOSE before hideVideoWrapper means toggleVideo(false) neither logs a second close
    // nor overwrites the state with PAUSE.
    this.state = PlayState.CLOSE;
    hideVideoWrapper();
  }

  protected PlayState getState()
  {
    return this.state;
  }

  /**
   * Drops the video view reference without stopping playback; afterwards toggleVideo and
   * CountdownUpdater take their null-view branches and only cancel the timer.
   */
  public void releaseContainer()
  {
    AdLogger.debug("VideoContainer.releaseContainer");
    this.videoView = null;
    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;
    }
  }

  public void changeToVisible()
  {
    AdLogger.debug("VideoContainer.changeToVisible");
    // Only a paused container reacts; it is handed to the listener's completion handling with a
    // null player.
    if (this.state.equals(VideoContainer.PlayState.PAUSE))
      this.videoListener.onCompletion(null);
  }

  /**
   * Set here as follows: UNPLAY initially, PREPARING in setVideoAd, PLAYING in startPlay, PAUSE on
   * clicks, search and stopping, CLOSE on the close button, COMPLETE in playComplete and ERROR in
   * onError.
   */
  enum PlayState
  {
    UNPLAY,
    PREPARING,
    PLAYING,
    ERROR,
    PAUSE,
    CLOSE,
    COMPLETE
  }
}
