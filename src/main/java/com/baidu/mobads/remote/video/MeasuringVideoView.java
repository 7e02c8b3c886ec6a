/*
 * VideoView that sizes itself from the container's native video resolution, keeping the aspect
 * ratio inside the offered space and never growing past the native size.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.widget.VideoView;

class MeasuringVideoView extends VideoView {

    final VideoContainer2 container;

    MeasuringVideoView(VideoContainer2 videoContainer2, Context context) {
        super(context);
        this.container = videoContainer2;
    }

    protected void onMeasure(int usedWidth, int usedHeight) {
        // Refreshes videoWidth and videoHeight first, because they stay 0 until the player knows
        // the resolution.
        container.readVideoSize();

        int finalWidth = getDefaultSize(container.videoWidth, usedWidth);
        int finalHeight = getDefaultSize(container.videoHeight, usedHeight);
        if ((container.videoWidth > 0) && (container.videoHeight > 0)) {
            // Example: a 1280x720 video offered 1000x1000 gives 1280*1000 > 1000*720, so the
            // height shrinks to 1000*720/1280 = 562.
            if (container.videoWidth * finalHeight > finalWidth * container.videoHeight) {
                finalHeight = finalWidth * container.videoHeight / container.videoWidth;
            } else if (container.videoWidth * finalHeight < finalWidth * container.videoHeight) {
                finalWidth = finalHeight * container.videoWidth / container.videoHeight;
            }
            // When both edges would exceed the video's own size, the native size is used instead,
            // so the picture is never upscaled.
            if ((finalWidth > container.videoWidth) && (finalHeight > container.videoHeight)) {
                finalWidth = container.videoWidth;
                finalHeight = container.videoHeight;
            }
        }
        setMeasuredDimension(finalWidth, finalHeight);
    }
}
