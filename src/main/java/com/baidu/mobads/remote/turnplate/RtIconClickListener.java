/*
 * On a tap, it reads the window position and size of TurnplateIcon's static rtIcon into a Rect. It
 * passes that Rect, with "rtop" and the static rtTag and rtStyle, to showFloat for the held icon
 * and activity.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * A tap on the top-right ("rtop") button shows the ads beside it.
 */
class RtIconClickListener implements View.OnClickListener {

    final TurnplateIcon icon;
    final Activity activity;

    RtIconClickListener(TurnplateIcon icon, Activity activity) {
        this.icon = icon;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        int[] loc = new int[2];
        TurnplateIcon.rtIcon.getLocationInWindow(loc);
        Rect btnRect = new Rect(loc[0], loc[1], loc[0] + TurnplateIcon.rtIcon.getWidth(),
                loc[1] + TurnplateIcon.rtIcon.getHeight());
        icon.showFloat(activity, "rtop", TurnplateIcon.rtTag, btnRect, TurnplateIcon.rtStyle);
    }
}
