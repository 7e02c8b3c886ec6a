package com.baidu.mobads.remote.turnplate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;

/**
 * The dial: each ad's icon and title evenly round the whole circle. The dialog puts the centre on
 * its own edge, so only the half on the open side (left of the centre when onLeft) is in sight,
 * and the first entries start there. A drag turns the dial; a tap without a drag on an icon is
 * handed to the listener with the ad's index.
 */
class TurnplateCircleView extends View {

    interface OnTurnplateListener {
        void onPointTouch(TouchPoint point);
    }

    static class TouchPoint {
        int index;
    }

    private final List<TurnplateIcon.Ad> ads;
    private final Bitmap[] icons;
    private final int centerX;
    private final int centerY;
    private final int radius;
    private final int half;
    private final int touchSlop;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The angle of the first entry, in degrees. */
    private double rotation;
    private float downX;
    private float downY;
    private double lastAngle;
    private boolean dragged;
    private OnTurnplateListener listener;

    TurnplateCircleView(Context context, int centerX, int centerY, int radius, List<TurnplateIcon.Ad> ads,
            float density, boolean onLeft, String iconFrom) {
        super(context);
        this.ads = ads;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        int count = ads.size();
        // Half the side of each icon's square, so icons are 40dp wide.
        half = (int) (20 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // the first half of the entries centred on the open side
        rotation = (onLeft ? 180 : 0) - ((count + 1) / 2 - 1) * 180.0 / count;
        // Worked example of the rotation above: with 4 entries and onLeft it is 180 - 1 * 45 =
        // 135. Entries then sit at 135, 225, 315 and 45 degrees, and since y grows downwards,
        // entries 0 and 1 are the left pair. An empty list makes it infinite, but nothing is then
        // drawn.
        icons = new Bitmap[count];
        for (int i = 0; i < icons.length; i++) {
            // An unreadable file decodes to null; onDraw then draws only that entry's title.
            icons[i] = BitmapFactory.decodeFile(ads.get(i).iconPath);
        }
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    void setOnTurnplateListener(OnTurnplateListener listener) {
        this.listener = listener;
    }

    /** Where entry i is drawn at the dial's present turn. */
    Rect iconRect(int i) {
        // Entries are spaced 360 / count degrees apart. Because screen y grows downwards, angles
        // turn clockwise from the positive x axis.
        double angle = Math.toRadians(rotation + 360.0 * i / icons.length);
        int x = centerX + (int) Math.round(radius * Math.cos(angle));
        int y = centerY + (int) Math.round(radius * Math.sin(angle));
        return new Rect(x - half, y - half, x + half, y + half);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < icons.length; i++) {
            Rect rect = iconRect(i);
            if (icons[i] != null) {
                canvas.drawBitmap(icons[i], null, rect, null);
            }
            // The title baseline sits one text size below the icon's square.
            canvas.drawText(ads.get(i).title, rect.centerX(), rect.bottom + textPaint.getTextSize(), textPaint);
        }
    }

    private double angleOf(MotionEvent event) {
        return Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastAngle = angleOf(event);
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger has moved beyond the touch slop, the gesture stays a drag until
                // the next down. An up then selects nothing.
                dragged |= Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
                if (dragged) {
                    double angle = angleOf(event);
                    // atan2 wraps at ±180, so a step across the left axis changes rotation by
                    // about 360 degrees, which draws the same.
                    rotation += angle - lastAngle;
                    lastAngle = angle;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged && listener != null) {
                    for (int i = 0; i < icons.length; i++) {
                        // Where squares overlap, the lowest index wins.
                        if (iconRect(i).contains((int) event.getX(), (int) event.getY())) {
                            TouchPoint point = new TouchPoint();
                            point.index = i;
                            listener.onPointTouch(point);
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Taking every event is what keeps MOVE and UP coming after DOWN.
        return true;
    }
}
