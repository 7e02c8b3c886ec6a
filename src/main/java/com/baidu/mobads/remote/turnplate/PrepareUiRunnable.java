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
            AdLogger.log("Turnplate runOnUiThread: isIconShowingForPinPai=", TurnplateIcon.isIconShowingForPinPai);
            if (!TurnplateIcon.isIconShowingForPinPai) {
                TurnplateIcon.isIconShowingForPinPai = true;
                thread.icon.showIcons(thread.activity);
            }
        } catch (Exception ex) {
            AdLogger.log("onPostExecute exception:", ex);
        }
        thread.icon.preparing = false;
    }
}
