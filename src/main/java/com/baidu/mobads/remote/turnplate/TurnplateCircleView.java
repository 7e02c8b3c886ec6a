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

import java.util.List;

/**
 * The dial: each ad's icon and title on an arc round the centre, spread evenly from -75 to 75
 * degrees, to the left of the centre when onLeft and to its right otherwise. A tap on an icon is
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
    private final Rect[] iconRects;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTurnplateListener listener;

    TurnplateCircleView(Context context, int centerX, int centerY, int radius, List<TurnplateIcon.Ad> ads,
            float density, boolean onLeft, String iconFrom) {
        super(context);
        this.ads = ads;
        int count = ads.size();
        int half = (int) (20 * density);
        icons = new Bitmap[count];
        iconRects = new Rect[count];
        for (int i = 0; i < count; i++) {
            double angle = Math.toRadians(-75 + 150.0 * (i + 0.5) / count);
            int x = centerX + (int) Math.round((onLeft ? -radius : radius) * Math.cos(angle));
            int y = centerY + (int) Math.round(radius * Math.sin(angle));
            iconRects[i] = new Rect(x - half, y - half, x + half, y + half);
            icons[i] = BitmapFactory.decodeFile(ads.get(i).iconPath);
        }
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    void setOnTurnplateListener(OnTurnplateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < iconRects.length; i++) {
            Rect rect = iconRects[i];
            if (icons[i] != null) {
                canvas.drawBitmap(icons[i], null, rect, null);
            }
            canvas.drawText(ads.get(i).title, rect.centerX(), rect.bottom + textPaint.getTextSize(), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            for (int i = 0; i < iconRects.length; i++) {
                if (iconRects[i].contains((int) event.getX(), (int) event.getY())) {
                    TouchPoint point = new TouchPoint();
                    point.index = i;
                    listener.onPointTouch(point);
                    break;
                }
            }
        }
        return true;
    }
}
