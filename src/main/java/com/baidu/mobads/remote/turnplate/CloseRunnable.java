package com.baidu.mobads.remote.turnplate;

/**
 * Takes the side-bar page that asked to close off its activity, on the UI thread.
 */
class CloseRunnable implements Runnable {

    final TurnplateIcon.MyJsInterface jsInterface;

    CloseRunnable(TurnplateIcon.MyJsInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    @Override
    public void run() {
        // This runs on the UI thread and closes the page the same way the back key does for its
        // web view.
        TurnplateIcon.getInstance(jsInterface.activity).handleBackKey(jsInterface.activity, jsInterface.webView);
    }
}
