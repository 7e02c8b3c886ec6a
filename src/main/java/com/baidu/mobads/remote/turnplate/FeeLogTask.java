/*
 * Runnable that sends one ad's fee URL through RemoteInvoker.sendRequest, using the dialog's
 * context; TurnplateDialog starts it on a new thread when an icon is touched. An empty fee URL is
 * only logged, and any exception, including a null URL, is caught and logged.
 */
package com.baidu.mobads.remote.turnplate;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

class FeeLogTask implements Runnable {

    final TurnplateDialog dialog;
    final TurnplateIcon.Ad ad;

    FeeLogTask(TurnplateDialog dialog, TurnplateIcon.Ad ad) {
        this.dialog = dialog;
        this.ad = ad;
    }

    @Override
    public void run() {
        try {
            if (ad.feeUrl.equals("")) {
                AdLogger.log("TurnplateDialog onPointTouch 计费url为空");
            } else {
                AdLogger.log("TurnplateDialog onPointTouch 发送计费日志 ad.source=" + ad.source);
                RemoteInvoker.sendRequest(dialog.context, ad.feeUrl);
            }
        } catch (Exception ex) {
            AdLogger.log("TurnplateDialog onPointTouch send fee log fail");
        }
    }
}
