/*
 * UI-thread step posted by PrepareIconsThread. It adds the brand icon to the thread's activity
 * unless the static pinPaiShowing flag shows it is already displayed, setting that flag before
 * adding. It then clears updating, even if adding threw.
 */
package com.baidu.mobads.remote.turnplate;

import com.baidu.mobads.remote.util.AdLogger;

class PrepareUiRunnable implements Runnable {

    final PrepareIconsThread thread;

    PrepareUiRunnable(PrepareIconsThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        try {
            AdLogger.log("Turnplate runOnUiThread: pinPaiShowing=", TurnplateIcon.pinPaiShowing);
            if (!TurnplateIcon.pinPaiShowing) {
                TurnplateIcon.pinPaiShowing = true;
                thread.icon.addPinPaiIcon(thread.activity);
            }
        } catch (Exception ex) {
            AdLogger.log("onPostExecute exception:", ex);
        }
        thread.icon.updating = false;
    }
}
