/*
 * Touch handler for one floating icon described by an IconState. It drags the view inside the
 * screen bounds held by TurnplateIcon. A release within 15 pixels of the press opens that icon's
 * float, and on release the icon docks to the side its onLeft flag names. The docked size is fixed
 * at construction, and press and last-move coordinates persist in fields across one gesture.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

/**
 * @category 拖动单个浮动图标的响应
 */
class IconTouchListener implements View.OnTouchListener {
    /**
     * Raw coordinates of the latest press or move; each move offsets the view by the difference
     * from these.
     */
    int lastX;
    int lastY;
    /**
     * Raw coordinates at ACTION_DOWN, compared on release with the last move position.
     */
    int downX;
    int downY;
    final TurnplateIcon icon;
    final TurnplateIcon.IconState floatIcon;
    final Activity activity;
    /**
     * Size given to the view's new layout params when it docks on release.
     */
    final int width;
    final int height;

    IconTouchListener(TurnplateIcon turnplateIcon, TurnplateIcon.IconState floatIcon, Activity activity, int viewWidth, int viewHeight) {
        this.icon = turnplateIcon;
        this.floatIcon = floatIcon;
        this.activity = activity;
        this.width = viewWidth;
        this.height = viewHeight;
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
                    // Shift all edges by the finger's movement, then clamp. For example, with
                    // screenHeight 1920, a view height of 120 and t computed as -30, t becomes 0
                    // and b becomes 120.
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
                        // Tap case: fewer than 15 pixels on both axes between the press and the
                        // last move. This opens the float for this icon's state.
                        icon.showFloatForIcon(activity, floatIcon);
                    }

                    // Slide horizontally from the current left offset back to x 0 over 50 ms.
                    Animation anim = new TranslateAnimation(v.getLeft(), 0, 0, 0);
                    anim.setDuration(50);
                    floatIcon.view.setAnimation(anim);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                    BitmapDrawable d;
                    // Left-docked icons use the add image as loaded, with a left margin of 0.
                    // Right-docked icons use it passed through rotateBitmap (a left-right mirror)
                    // and align to the parent's right edge.
                    if (floatIcon.onLeft) {
                        d = new BitmapDrawable(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_add_png"), false));
                        lp.leftMargin = 0;
                    } else {
                        Bitmap normal = TurnplateDialog.rotateBitmap(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_add_png"), false), 180);
                        d = new BitmapDrawable(normal);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.rightMargin = 0;
                    }
                    floatIcon.view.setBackgroundDrawable(d);

                    // Keep the vertical position reached by the drag.
                    lp.topMargin = v.getTop();
                    floatIcon.view.setLayoutParams(lp);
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
            floatIcon.view.setBackgroundDrawable(new BitmapDrawable(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_add_move_png"), false)));
        } catch (Exception ex) {
            AdLogger.log(ex);
        }
        return true;
    }
}
