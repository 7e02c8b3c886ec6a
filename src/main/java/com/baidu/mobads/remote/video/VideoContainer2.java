/*
 * Hosts an ad video inside an AdVideoView. setVideoAd loads the file, and the listener's
 * onPrepared calls startPlay, which sizes the countdown text and buttons, adds the overlay, starts
 * a 500 ms countdown Timer and schedules the close button. Touches, the close and volume buttons,
 * completion and errors all route back here; they update playState and the ClickLog fields, then
 * hide the wrapper or the parent. The Timer thread reaches the views only through handler, and
 * sendLog serializes the tracker once and then drops it.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.TypedValue;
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

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;
import java.util.Timer;

public class VideoContainer2 extends RelativeLayout implements View.OnClickListener {
    /**
     * Static settings shared by every instance: volumeButtonEnabled decides whether
     * addTopLayerView builds the volume button, and autoShowClose with closeDelaySeconds decides
     * whether, and how many seconds after toggleVideo(true), the close button appears.
     */
    public static boolean volumeButtonEnabled = false;
    public static boolean autoShowClose = true;
    public static int closeDelaySeconds = 5;
    public static boolean fullScreenFlag = false;
    public static boolean muteFlag = false;
    public static boolean loopFlag = false;
    public static boolean pauseOnTouchFlag = false;
    public static int backgroundColor = Color.BLACK;
    protected LinearLayout topLayerView;
    protected VideoView videoView;
    protected TextView timeCountView;
    protected int textSize = 14;
    /**
     * Passed to String.format with the remaining seconds and then parsed as HTML; startPlay
     * replaces it according to containerWidth.
     */
    String timeTextFormat = " %s ";
    /**
     * Stays -1 until startPlay reads the player's duration; TimeCountUpdater shows 0 while it is
     * not positive.
     */
    protected int videoDuration = -1;
    /**
     * Bound to the thread that constructed the container, so the countdown updates and the
     * close-button task run there rather than on the Timer thread.
     */
    final Handler handler = new Handler();
    protected ClickLog clickTracker;
    /**
     * Only the first click sets clickDuration; later clicks only increase clickCount.
     */
    private boolean firstClick = true;

    protected VideoAdInfo videoAd;
    /**
     * Whoever stops the countdown cancels this timer and nulls it; toggleVideo(true) replaces it
     * with a new one.
     */
    protected Timer countdownTimer;
    private VideoPlayListener videoListener;

    enum PlayState {
        UNPLAY, PREPARING, PLAYING, ERROR, PAUSE, CLOSE, COMPLETE
    }

    /**
     * Moves to PREPARING in setVideoAd and to PLAYING in startPlay, then ends as PAUSE, CLOSE,
     * COMPLETE or ERROR; onPrepared starts playback only from PREPARING.
     */
    private PlayState playState = PlayState.UNPLAY;
    protected AdVideoView parentContainer;
    protected RelativeLayout videoWrapper;
    /**
     * Width of the video view, capped at the native video width, used to scale the countdown text
     * and button sizes; it is 0 until startPlay sets it.
     */
    protected int containerWidth = 0;
    protected boolean volumeOn = true;
    protected ImageView volumeImage;
    protected ImageView closeImage;
    protected RelativeLayout closeButtonLayout;
    protected RelativeLayout volumeButtonLayout;
    /**
     * Native resolution, 0 until readVideoSize finds it; MeasuringVideoView bases its size on
     * these values.
     */
    int videoWidth = 0;
    int videoHeight = 0;

    public VideoContainer2(AdVideoView container) {
        super(container.getContext());
        this.parentContainer = container;
        Context context = this.parentContainer.getContext();
        videoWrapper = new RelativeLayout(context);
        videoView = new MeasuringVideoView(this, context);
        // This id anchors the ALIGN rules that place the countdown overlay and the volume and
        // close buttons over the video, so those rules must use the same value.
        videoView.setId(0x0000fbc7);

        timeCountView = new TextView(context);
        // Blank placeholder text until the first countdown update.
        timeCountView.setText("    ");

        // Registered at construction so prepared, completion, error and touch events reach this
        // instance before any video is set.
        setVideoPlayListener();
    }

    /**
     * Resolves a classpath resource under /res/; Class.getResource returns null when nothing is
     * found.
     */
    public static URL getResourceUrl(String name) {
        return VideoContainer2.class.getResource("/res/" + name);
    }

    private void setTimeCountVisible(boolean visi) {
        AdLogger.debug("VideoContainer.setTimeCountViewVisi(" + visi + ")");
        if (visi) {
            timeCountView.setVisibility(View.VISIBLE);
        } else {
            timeCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the video's resolution from videoView
     */
    public void readVideoSize() {
        // Reads only while a dimension is still unknown; once both are nonzero, later calls do
        // nothing.
        if (videoWidth == 0 || videoHeight == 0) {
            try {
                // Reads VideoView's private size fields by reflection; any failure is logged and
                // leaves the values at 0, so the measuring code falls back to the offered size.
                Field field = VideoView.class.getDeclaredField("mVideoWidth");
                field.setAccessible(true);
                Integer x = (Integer) field.get(videoView);
                if (x != null) {
                    videoWidth = x.intValue();
                }
                field = VideoView.class.getDeclaredField("mVideoHeight");
                field.setAccessible(true);
                x = (Integer) field.get(videoView);
                if (x != null) {
                    videoHeight = x.intValue();
                }
            } catch (IllegalArgumentException e) {
                AdLogger.debug(e);
            } catch (IllegalAccessException e) {
                AdLogger.debug(e);
            } catch (SecurityException e) {
                AdLogger.debug(e);
            } catch (NoSuchFieldException e) {
                AdLogger.debug(e);
            }
        }
    }

    protected void gotoLandingPage(View view) {
        AdLogger.debug("VideoContainer.gotoLp");
        try {
            Intent intent = new Intent();
            // Launches the proxy activity and tells it, through the remote_activity and curl
            // extras, to show AppActivity with the ad's click URL; any failure is only logged.
            intent.setClassName(getContext(), RemoteInvoker.getProxyActivityName());
            intent.putExtra("remote_activity", AppActivity.class.getName());
            intent.putExtra("curl", videoAd.getClickUrl());
            getContext().startActivity(intent);
        } catch (Exception e) {
            AdLogger.error(e.getMessage());
        }
    }

    public void setVideoAd(VideoAdInfo videoAd) {
        AdLogger.debug("VideoContainer.setVideoAd");
        // Set before setVideoPath so that the later onPrepared callback starts playback.
        playState = PlayState.PREPARING;
        this.videoAd = videoAd;
        try {
            // If ClickLog construction throws, the exception is swallowed and clickTracker keeps
            // its previous value, which is why every tracking step checks it for null.
            clickTracker = new ClickLog(this.videoAd);
        } catch (Exception e) {
        }
        AdLogger.debug("video file path is:", this.videoAd.getVideoPath());
        this.videoView.setVideoPath(videoAd.getVideoPath());
    }

    public void toggleVideo(boolean start) {
        AdLogger.debug("VideoContainer.toggle(" + start + ")");
        // A released container has no view left to drive, so only the timer is cleaned up.
        if (videoView == null) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
        } else if (start) {
            // The old timer is cancelled first so that two timers never write the countdown at
            // once.
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            countdownTimer = new Timer();
            // First update right away, then every 500 ms, so the seconds shown lag by at most half
            // a second.
            countdownTimer.schedule(new TimeCountTask(this), 0, 500);
            if(!autoShowClose){
                return;
            }
            // With closeDelaySeconds at 5, the close button is added 5000 ms after the countdown
            // starts.
            this.handler.postDelayed(new CloseButtonTask(this), closeDelaySeconds * 1000);
        } else {
            // Stopping from PREPARING or PLAYING records PAUSE, which changeToVisible later turns
            // into a completion; a forced close with its position in seconds is logged only when
            // the video was actually playing.
            if (this.playState.equals(PlayState.PLAYING)
                    || this.playState.equals(PlayState.PREPARING)) {
                if (clickTracker != null && this.playState.equals(PlayState.PLAYING)) {
                    AdLogger.debug("VideoContainer--->force close");
                    clickTracker.closed = true;
                    clickTracker.closeDuration = videoView.getCurrentPosition() / 1000;
                }
                this.playState = PlayState.PAUSE;
            }
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            // Playback is stopped and the view taken out of the wrapper, so a stopped video cannot
            // resume in place.
            videoView.stopPlayback();
            videoWrapper.removeView(videoView);
        }
    }

    /**
     * The video view is centred at wrap_content so MeasuringVideoView picks its size; the wrapper
     * fills this layout, and this layout fills the parent. The overlays added later go into
     * videoWrapper beside the video view.
     */
    public void installComponents() {
        AdLogger.debug("VideoContainer.installComponents");
        LayoutParams videoParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoWrapper.addView(videoView, videoParams);
        LayoutParams wrapperParams = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        wrapperParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(videoWrapper, wrapperParams);

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        parentContainer.addView(this, layoutParams);
    }

    public void playComplete(boolean isComplete) {
        AdLogger.debug("VideoContainer.playComplete");
        // completed is only set for a real completion; changeToVisible passes false, which still
        // hides the parent.
        this.playState = PlayState.COMPLETE;
        if (clickTracker != null && isComplete) {
            clickTracker.completed = true;
        }
        this.parentContainer.setVisibility(View.GONE);
    }

    /**
     * @return True when add the topLayer to the video .
     */
    public boolean addTopLayerView() {
        AdLogger.debug("VideoContainer.addTopLayerView");
        // Returns false when the overlay already exists, so a second startPlay does not add
        // timeCountView to a parent again.
        if (topLayerView != null) {
            return false;
        }
        topLayerView = new LinearLayout(getContext());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        topLayerView.addView(timeCountView, textParams);
        // ARGB colours: mostly opaque white text on a half-transparent black strip.
        timeCountView.setTextColor(0xbfffffff);
        timeCountView.setBackgroundColor(0x7f000000);
        timeCountView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pins the countdown to the video's top-left corner.
        params.addRule(RelativeLayout.ALIGN_TOP, 0x0000fbc7);
        params.addRule(RelativeLayout.ALIGN_LEFT, 0x0000fbc7);
        videoWrapper.addView(topLayerView, params);

        if(volumeButtonEnabled){
            volumeImage = new ImageView(getContext());
            volumeButtonLayout = new RelativeLayout(getContext());
            volumeButtonLayout.setOnClickListener(this);
            Bitmap bitmap = RemoteInvoker.loadBitmap(getResourceUrl("__videosdk_volumeon_btn"), false);
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            drawable.setAlpha(175);
            volumeImage.setBackgroundDrawable(drawable);
            // The icon scales by containerWidth/800 with a 16 px floor: width 400 with a 64 px
            // bitmap gives 32, and width 160 gives 12, which is raised to 16.
            int w = containerWidth * bitmap.getWidth() / 800;
            if (w < 16) {
                w = 16;
            }
            params = new RelativeLayout.LayoutParams(w, w);
            params.setMargins(10, 10, 10, 10);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            volumeButtonLayout.addView(volumeImage, params);
            // The outer layout is 20 px larger than the icon (10 px margin on each side), giving a
            // bigger tap area.
            w = w + 20;
            params = new RelativeLayout.LayoutParams(w, w);
            // Pins the volume button to the video's bottom-right corner.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, 0x0000fbc7);
            params.addRule(RelativeLayout.ALIGN_RIGHT, 0x0000fbc7);
            videoWrapper.addView(volumeButtonLayout, params);
        }
        return true;
    }

    /**
     * 用户点击视频广告，触发落地页
     */
    public boolean clickVideo(boolean fromAutoTrigger) {
        AdLogger.debug("VideoContainer.clickVideo");
        // With neither a click URL nor a phone number there is nothing to open, so nothing is
        // tracked and the state is left unchanged.
        if (videoAd.getClickUrl().equals("")
                && videoAd.getPhoneNumber().equals("")) {
            return false;
        }
        if (clickTracker != null) {
            clickTracker.clickCount++;
            // Auto-triggered clicks take the full duration after completion (15000 ms gives 15),
            // the close position after a close, and otherwise 0.
            if (firstClick) {
                firstClick = false;
                if(fromAutoTrigger){
                    if (clickTracker.completed) {
                        clickTracker.clickDuration = (videoDuration / 1000);
                    } else if (clickTracker.closed) {
                        clickTracker.clickDuration = clickTracker.closeDuration;
                    } else {
                        clickTracker.clickDuration = 0;
                    }
                }else{
                    // User touches take the current position while playing, the full duration
                    // after completion, and otherwise 0.
                    if (this.playState.equals(PlayState.PLAYING)) {
                        clickTracker.clickDuration = videoView
                                .getCurrentPosition() / 1000;
                    } else if (this.playState.equals(PlayState.COMPLETE)) {
                        clickTracker.clickDuration = videoDuration / 1000;
                    } else {
                        clickTracker.clickDuration = 0;
                    }
                }
            }
        }
        this.playState = PlayState.PAUSE;
        // A click URL takes precedence over the phone number; without a network the landing page
        // is skipped, and only the state and tracking change.
        if (!videoAd.getClickUrl().equals("")) {
            if (AdManager.networkAvailable(getContext())) {
                hideVideoWrapper();
                gotoLandingPage(this);
            }
        } else if (!this.videoAd.getPhoneNumber().equals("")) {
            // The phone path marks the call in the log, stops the video and dials the number.
            if (clickTracker != null)
                clickTracker.phoneCalled = true;
            hideVideoWrapper();
            RemoteInvoker.callPhone(getContext(), this.videoAd.getPhoneNumber());
        }
        return false;
    }

    public void setVideoPlayListener() {
        // One listener object serves touch, completion, error and prepared events for this
        // container.
        videoListener = new VideoPlayListener();
        AdLogger.debug("VideoContainer.setVideoPlayListener");
        videoListener.setVideoContainer(this);
        videoView.setOnTouchListener(videoListener);
        videoView.setOnCompletionListener(videoListener);
        videoView.setOnErrorListener(videoListener);
        videoView.setOnPreparedListener(videoListener);
    }

    public void startPlay() {
        AdLogger.debug("VideoContainer.startPlay");
        this.playState = PlayState.PLAYING;
        // Set only once, so replaying keeps the first start time.
        if (clickTracker != null && clickTracker.startTime == 0) {
            clickTracker.startTime = new Date().getTime();
        }
        videoView.start();
        videoDuration = videoView.getDuration();
        AdLogger.debug("test", "videoView[getDuration:" + videoView.getDuration()
                + " getHeight:" + videoView.getHeight() + " getWidth:"
                + videoView.getWidth() + "]");
        readVideoSize();
        AdLogger.debug("test", "videoView[mVideoWidth" + videoWidth
                + " mVideoHeight:" + videoHeight);
        // Example: a view 720 px wide showing a 640 px video gives containerWidth 640.
        containerWidth = videoView.getWidth();
        if (videoWidth > 0) {
            if (containerWidth > videoWidth) {
                containerWidth = videoWidth;
            }
        }
        // The threshold is 320 px: wider views get the full "ad remaining N seconds" label with
        // the number in red, narrower ones only the number.
        if (containerWidth >= (480 * 2) / 3) {
            timeTextFormat = "&nbsp;" + "广告剩余" + " <font color=\"red\">%s</font> "
                    + "秒" + " ";
        } else {
            timeTextFormat = "&nbsp;%s ";
        }

        AdLogger.debug("The default text Size is:", timeCountView.getTextSize());
        // Scales the default size by containerWidth/480 in pixels with a floor of 10: width 640
        // with a 21 px default gives 640*21/480 = 28.
        textSize = (int) (containerWidth * timeCountView.getTextSize() / 480);
        if (textSize < 10) {
            textSize = 10;
        }
        AdLogger.debug("The set text Size is:", textSize);
        timeCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The overlay must exist before toggleVideo(true) starts the countdown that writes into it
        // and schedules the close button.
        addTopLayerView();
        toggleVideo(true);
    }

    public void addCloseButton() {
        AdLogger.debug("VideoContainer.addCloseBtn");
        // Nothing is added once the wrapper has been hidden by a click or a close, so a close task
        // that fires late has no effect.
        if (videoWrapper == null || videoWrapper.getVisibility() != View.VISIBLE) {
            return;
        }
        closeImage = new ImageView(getContext());
        closeButtonLayout = new RelativeLayout(getContext());
        closeButtonLayout.setOnClickListener(this);
        Bitmap bitmap = RemoteInvoker.loadBitmap(getResourceUrl("__videosdk_close_btn"), false);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        drawable.setAlpha(175);
        closeImage.setBackgroundDrawable(drawable);
        // Same sizing as the volume button: containerWidth/800 of the bitmap width, at least 16
        // px, plus a 20 px tap area.
        int w = containerWidth * bitmap.getWidth() / 800;
        if (w < 16) {
            w = 16;
        }
        AdLogger.debug("closeWidth is:", w);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, w);
        lp.setMargins(10, 10, 10, 10);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        closeButtonLayout.addView(closeImage, lp);
        w = w + 20;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, w);
        // Pins the close button to the video's top-right corner.
        params.addRule(RelativeLayout.ALIGN_TOP, 0x0000fbc7);
        params.addRule(RelativeLayout.ALIGN_RIGHT, 0x0000fbc7);
        videoWrapper.addView(closeButtonLayout, params);

    }

    public boolean onPlayError() {
        playState = PlayState.ERROR;
        if (clickTracker != null) {
            // Marks the failure for the log, then hides the whole ad view.
            clickTracker.error = 1;
        }
        this.parentContainer.setVisibility(View.GONE);
        return false;
    }

    public void hideVideoWrapper() {
        AdLogger.debug("VideoContainer.hideVideoWrapper");
        // toggleVideo(false) stops playback, cancels the timer and removes the view; callers set
        // playState first, so CLOSE or PAUSE stays in place instead of being overwritten.
        toggleVideo(false);
        setTimeCountVisible(false);
        videoWrapper.setVisibility(View.GONE);
    }

    public void onCloseClicked() {
        AdLogger.debug("VideoContainer.closeBtnClicked");
        // A close is logged with its position only if the video was playing; the state becomes
        // CLOSE before hiding, so toggleVideo does not record a second close.
        if ((this.clickTracker != null) && (this.playState == PlayState.PLAYING)) {
            this.clickTracker.closed = true;
            this.clickTracker.closeDuration = (this.videoView.getCurrentPosition() / 1000);
        }
        this.playState = PlayState.CLOSE;
        hideVideoWrapper();
        this.parentContainer.setVisibility(View.GONE);
    }

    public void sendLog() {
        if (this.clickTracker != null) {
            AdLogger.debug("VideoContainer.sendLog");
            String str = this.clickTracker.toJsonString();
            // The tracker is dropped after serializing, so a second call only logs; the string is
            // handed to onLPFinish only when the ad view and its container exist, and is otherwise
            // discarded.
            this.clickTracker = null;
            AdLogger.debug("Click Log Str is:" + str);
            if ((this.parentContainer.getAdView() != null)
                    && (this.parentContainer.getAdView().getAdContainer() != null)) {
                this.parentContainer.getAdView().onLPFinish(str);
            }
        } else {
            AdLogger.debug("Come into sendLog again, but Log has sended!");
        }
    }

    protected PlayState getPlayState() {
        return this.playState;
    }

    public void releaseContainer() {
        AdLogger.debug("VideoContainer.releaseContainer");
        // With videoView null, toggleVideo and TimeCountUpdater only stop the timer.
        this.videoView = null;
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
    }

    public void changeToVisible() {
        AdLogger.debug("VideoContainer.changeToVisible");
        // A paused video (stopped by a click or by toggleVideo(false)) is finished through
        // onCompletion(null), which hides the parent without marking completion.
        if (this.playState.equals(PlayState.PAUSE)) {
            videoListener.onCompletion(null);
        }
    }

    @Override
    public void onClick(View view) {
        // The close button is checked first; the volume branch runs only if addTopLayerView built
        // that button.
        if (view == this.closeButtonLayout) {
            onCloseClicked();
        } else if (volumeButtonLayout!=null&&view == this.volumeButtonLayout) {
            // volumeOn holds the current state: each click swaps the icon and mutes or unmutes
            // through the parent container.
            if(volumeOn){//turn off
                volumeOn = false;
                Bitmap bitmap = RemoteInvoker.loadBitmap(getResourceUrl("__videosdk_volumeoff_btn"), false);
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                drawable.setAlpha(175);
                volumeImage.setBackgroundDrawable(drawable);
                parentContainer.setMuted(true);
            }else{//turn on
                volumeOn = true;
                Bitmap bitmap = RemoteInvoker.loadBitmap(getResourceUrl("__videosdk_volumeon_btn"), false);
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                drawable.setAlpha(175);
                volumeImage.setBackgroundDrawable(drawable);
                parentContainer.setMuted(false);
            }
        }
    }

}
