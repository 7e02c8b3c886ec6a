/*
 * Collects the playback statistics for one video ad and turns them into JSON. VideoContainer and
 * SearchClickListener write into the public and package fields while the ad plays. toJsonString
 * then sends booleans as 0 or 1 and durations in whole seconds. createTime and style are kept on
 * the object but are not written to the JSON.
 */
package com.baidu.mobads.remote.video;

import com.baidu.mobads.remote.Act;
import com.baidu.mobads.remote.util.AdLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClickLog
{
  /**
   * Counted clicks on the video; VideoContainer.clickVideo adds one per click unless skipLog is
   * set.
   */
  public int clickCount;
  /**
   * Seconds into playback at the first counted click, e.g. a click at 7400 ms stores 7.
   */
  public int clickDuration;
  public boolean closed = false;
  /**
   * Seconds into playback when a playing video was closed.
   */
  public int closeDuration;
  boolean phoneCalled;
  /**
   * Epoch milliseconds of the first startPlay; 0 means playback has not started, so later replays
   * keep the first value.
   */
  public long startTime;
  /**
   * Starts at 1, so every log records one show.
   */
  int showCount = 1;
  int style = 0;
  public boolean completed;
  /**
   * Number of taps on the search bar.
   */
  public int sk = 0;
  /**
   * Set to 1 by VideoContainer.onError.
   */
  public int error = 0;
  private long createTime;
  private String rawUrl;
  private String adType;

  public ClickLog()
  {
  }

  private ClickLog(String rawUrl, long createTime, String adType)
  {
    this.rawUrl = rawUrl;
    this.createTime = createTime;
    this.adType = adType;
  }

  public ClickLog(VideoAdInfo videoAd)
  {
    // The creation time is taken when the log is built, not when playback starts.
    this(videoAd.getRawUrl(), System.currentTimeMillis(), videoAd.getAdType());
  }

  public String toJsonString()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put("show", this.showCount);
      json.put("click", this.clickCount);
      json.put("durClick", this.clickDuration);
      json.put("close", this.closed ? 1 : 0);
      json.put("durClose", this.closeDuration);
      json.put("complete", this.completed ? 1 : 0);
      json.put("phone", this.phoneCalled ? 1 : 0);
      json.put("start", this.startTime);
      json.put("error", this.error);
      // Marks the record as a video action, using the value Act.VIDEO supplies.
      json.put("act", Act.VIDEO.getValue());
      json.put("sk", this.sk);
      json.put("rawUrl", this.rawUrl);
      json.put("adType", this.adType);
    }
    catch (JSONException e)
    {
      // The keys put before the failure stay in the object, so a partial record is still returned.
      AdLogger.debug("ClickLog to Json is Error!");
    }
    return json.toString();
  }
}
