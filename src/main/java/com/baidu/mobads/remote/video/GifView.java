/*
 * Timing is measured as uptime since the last restart. While playing, each onDraw sets the frame
 * time to the elapsed milliseconds and invalidates itself to keep the animation going. Once the
 * elapsed time reaches the movie's duration, it pins the last frame, stops and calls onFinish
 * once. setGifSource decodes the GIF and restarts playback, and setDisplaySize fixes the measured
 * size in place of default measuring.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Plays a GIF once, scaled to its display size, then keeps its last frame and tells the
 * callback.
 */
class GifView extends View {
	private final GifCallback callback;
	private Movie movie;
	private long startTime;
	private int frameTime;
	private boolean playing;
	private int displayWidth;
	private int displayHeight;

	GifView(Context context, GifCallback callback) {
		super(context);
		this.callback = callback;
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setGifSource(InputStream in) {
		movie = in == null ? null : Movie.decodeStream(in);
		restart();
	}

	public void setDisplaySize(int width, int height) {
		displayWidth = width;
		displayHeight = height;
		requestLayout();
	}

	public void stop() {
		playing = false;
	}

	public void restart() {
		startTime = SystemClock.uptimeMillis();
		frameTime = 0;
		playing = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (displayWidth > 0 && displayHeight > 0) {
			setMeasuredDimension(displayWidth, displayHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no movie, or one with no size, nothing is drawn and the callback never fires.
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			return;
		}
		if (playing) {
			frameTime = (int) (SystemClock.uptimeMillis() - startTime);
			if (frameTime >= movie.duration()) {
				// For a duration of 1000 ms the frame stays at 999. A duration of 0 stays at frame
				// 0 because of the max.
				frameTime = Math.max(0, movie.duration() - 1);
				playing = false;
				callback.onFinish();
			}
		}
		movie.setTime(frameTime);
		canvas.save();
		// The GIF is stretched to fill the view without keeping its aspect ratio. For example, a
		// 100x50 GIF in a 200x200 view is scaled 2x across and 4x down.
		canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (playing) {
			invalidate();
		}
	}
}
