/*
 * Click handler for the more icon. It measures TurnplateIcon.jcIcon's bounds in window coordinates
 * and passes that rectangle to showFloat, along with the more source, jcTag and jcStyle, so the
 * float can be placed relative to the button.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

class MoreIconClickListener implements View.OnClickListener {

    final TurnplateIcon icon;
    final Activity activity;

    MoreIconClickListener(TurnplateIcon icon, Activity activity) {
        this.icon = icon;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        int[] btn_loc = new int[2];
        TurnplateIcon.jcIcon.getLocationInWindow(btn_loc);
        int bleft = btn_loc[0];
        int btop = btn_loc[1];
        int bright = bleft + TurnplateIcon.jcIcon.getWidth();
        int bbottom = btop + TurnplateIcon.jcIcon.getHeight();
        Rect btnRect = new Rect(bleft, btop, bright, bbottom);
        icon.showFloat(activity, "more", TurnplateIcon.jcTag, btnRect, TurnplateIcon.jcStyle);
    }
}
