/*
 * Handles a tap on the interstitial search bar. It counts the tap in the ad's log and marks the
 * container paused. If the network is up, it hides the video and opens a search page for the
 * keyword that is shown in the bar.
 */
package com.baidu.mobads.remote.video;

import android.view.View;
import android.widget.TextView;

import com.baidu.mobads.remote.AdManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

class SearchClickListener
  implements View.OnClickListener
{
  final TextView searchText;
  final VideoContainer container;

  SearchClickListener(VideoContainer container, TextView searchText)
  {
    this.container = container;
    this.searchText = searchText;
  }

  public void onClick(View view)
  {
    // Nothing is counted or opened once the log has been sent (null) or the container is
    // force-stopped.
    if ((this.container.clickLog != null) && (!this.container.forceStopped))
    {
      ClickLog clickLog = this.container.clickLog;
      // The tap is counted and the state is set to PAUSE even when no network is available; in
      // that case the video is not hidden.
      clickLog.sk++;
      this.container.state = VideoContainer.PlayState.PAUSE;
      if (AdManager.networkAvailable(this.container.getContext()))
      {
        this.container.hideVideoWrapper();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("word", this.searchText.getText().toString()));
        // Form-encodes the single word pair in UTF-8, so any padding spaces added to the keyword
        // for display end up in the query too.
        String query = URLEncodedUtils.format(params, "utf-8");
        this.container.openLandingPage(this.container, "http://m.baidu.com/s?" + query);
      }
    }
  }
}
