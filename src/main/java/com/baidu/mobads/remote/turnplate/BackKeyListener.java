/*
 * Forwards a back-key press on the attached view to TurnplateIcon.handleBackKey with the stored
 * activity and FloatListener, and consumes that event. Only the down action triggers this; the
 * matching up event and all other keys return false.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.mobads.remote.util.FloatListener;

class BackKeyListener implements View.OnKeyListener {

    final TurnplateIcon icon;
    final Activity activity;
    final FloatListener listener;

    BackKeyListener(TurnplateIcon icon, Activity activity, FloatListener listener) {
        this.icon = icon;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            icon.handleBackKey(activity, listener);
            return true;
        }
        return false;
    }
}
