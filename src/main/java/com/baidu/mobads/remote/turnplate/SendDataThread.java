/*
 * Reports one floating-ad event in the background. When run starts it reads the icon's data log
 * url, version and sn, builds a UTF-8 query from the event's fields plus those values and the app
 * id, and sends it as a GET whose answer is dropped. The icon's fields are read when the thread
 * runs, not when it is made, so they hold whatever the icon has at that moment.
 */
package com.baidu.mobads.remote.turnplate;

import com.baidu.mobads.remote.AdManager;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends one show or click event of the floating ads to the data log url of the last update.
 */
class SendDataThread extends Thread {

    /**
     * The event's values are fixed when the thread is made; only the icon's url, version and sn
     * are read later.
     */
    final TurnplateIcon icon;
    final int eventId;
    final String showType;
    final String tag;
    final int adPlacementId;
    final int adId;
    final int method;

    SendDataThread(TurnplateIcon icon, int eventId, String showType, String tag, int adPlacementId, int adId,
            int method) {
        this.icon = icon;
        this.eventId = eventId;
        this.showType = showType;
        this.tag = tag;
        this.adPlacementId = adPlacementId;
        this.adId = adId;
        this.method = method;
    }

    @Override
    public void run() {
        String url = icon.totalDataLogUrl;
        // A null or empty url sends nothing; the event is only logged and then lost.
        if (url == null || url.equals("")) {
            AdLogger.log("SendDataThread: no data log url");
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", String.valueOf(eventId)));
        params.add(new BasicNameValuePair("from", showType));
        params.add(new BasicNameValuePair("tag", tag));
        params.add(new BasicNameValuePair("adpid", String.valueOf(adPlacementId)));
        params.add(new BasicNameValuePair("adid", String.valueOf(adId)));
        params.add(new BasicNameValuePair("method", String.valueOf(method)));
        params.add(new BasicNameValuePair("v", icon.totalV));
        params.add(new BasicNameValuePair("sn", icon.totalSN));
        params.add(new BasicNameValuePair("appsid", AdManager.getAppId(icon.appContext)));
        String query = URLEncodedUtils.format(params, "utf-8");
        RemoteInvoker.sendRequest(icon.appContext, url + (url.contains("?") ? "&" : "?") + query);
    }
}
