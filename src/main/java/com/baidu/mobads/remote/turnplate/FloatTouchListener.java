/*
 * Touch handler for the draggable brand icon. It moves the view with the finger, clamped to the
 * screen bounds held by TurnplateIcon. A release close to the press point counts as a tap and
 * opens the float, and every release docks the icon against the left edge. Press and last-move
 * coordinates are kept in fields across the events of one gesture.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdLogger;

class FloatTouchListener implements View.OnTouchListener {

    /**
     * Raw screen coordinates of the latest press or move; each move offsets the view by the
     * difference from these.
     */
    int lastX;
    int lastY;
    /**
     * Raw coordinates at ACTION_DOWN, compared on release with the last move position to tell a
     * tap from a drag.
     */
    int downX;
    int downY;
    final TurnplateIcon icon;
    final Activity activity;

    FloatTouchListener(TurnplateIcon icon, Activity activity) {
        this.icon = icon;
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    downX = lastX;
                    downY = lastY;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Shift every edge by the finger's movement since the last event, then clamp
                    // each axis. For example, with screenWidth 1080, a view width of 100 and l
                    // computed as 1000, r becomes 1100; that exceeds the width, so r is set to
                    // 1080 and l to 980.
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;
                    int l = v.getLeft() + dx;
                    int b = v.getBottom() + dy;
                    int r = v.getRight() + dx;
                    int t = v.getTop() + dy;
                    // 下面判断移动是否超出屏幕
                    if (l < 0) {
                        l = 0;
                        r = l + v.getWidth();
                    }
                    if (r > icon.screenWidth) {
                        r = icon.screenWidth;
                        l = r - v.getWidth();
                    }
                    if (t < 0) {
                        t = 0;
                        b = t + v.getHeight();
                    }
                    if (b > icon.screenHeight) {
                        b = icon.screenHeight;
                        t = b - v.getHeight();
                    }
                    v.layout(l, t, r, b);

                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                    // 区分点击事件和touch移动事件
                    if (Math.abs(downX - lastX) < 15 && Math.abs(downY - lastY) < 15) {
                        // Tap case: both axes moved fewer than 15 pixels between the press and the
                        // last move. For example, a press at (200,300) and a last move at
                        // (210,305) opens the float with source ysld and no anchor rectangle.
                        icon.showFloat(activity, "ysld", TurnplateIcon.pinPaiTag, null, "");
                    }

                    // On every release, slide from the current left offset back to x 0 over 50 ms.
                    // The icon is re-laid at the left edge at its current top, with the normal
                    // icon image.
                    Animation anim = new TranslateAnimation(v.getLeft(), 0, 0, 0);
                    anim.setDuration(50);
                    TurnplateIcon.pinPaiIcon.setAnimation(anim);
                    RelativeLayout.LayoutParams lpLeft = new RelativeLayout.LayoutParams(TurnplateIcon.pinPaiWidth, TurnplateIcon.pinPaiHeight);
                    lpLeft.leftMargin = 0;
                    lpLeft.topMargin = v.getTop();
                    TurnplateIcon.pinPaiIcon.setLayoutParams(lpLeft);
                    TurnplateIcon.pinPaiIcon.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(TurnplateIcon.floatIconPath)));
                    // Returning false leaves the release unconsumed.
                    return false;
                default:
                    return false;
            }
        } catch (Exception ex) {
            AdLogger.log(ex);
            return false;
        }
        // Reached only after ACTION_MOVE; shows the moving-state image and consumes the event.
        try {
            TurnplateIcon.pinPaiIcon.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(TurnplateIcon.floatMovePath)));
        } catch (Exception ex) {
            AdLogger.log(ex);
        }
        return true;
    }
}
