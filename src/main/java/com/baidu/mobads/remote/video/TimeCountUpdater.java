/*
 * Refreshes the remaining-seconds text in the container's countdown view each time TimeCountTask
 * posts it. It stops the countdown Timer once the container has been released or no time is left.
 */
package com.baidu.mobads.remote.video;

import android.text.Html;

class TimeCountUpdater implements Runnable {

    final TimeCountTask task;

    TimeCountUpdater(TimeCountTask timeCountTask) {
        this.task = timeCountTask;
    }

    @Override
    public void run() {
        // videoView is null after releaseContainer, so only the timer is stopped.
        if (this.task.container.videoView == null) {
            if (this.task.container.countdownTimer != null) {
                this.task.container.countdownTimer.cancel();
            }
        } else if (task.container.videoDuration > 0) {
            // Whole seconds left: a duration of 15000 ms at position 4200 ms gives 10800 / 1000 =
            // 10.
            int count = (task.container.videoDuration - this.task.container.videoView
                    .getCurrentPosition()) / 1000;
            if (count <= 0) {
                if (this.task.container.countdownTimer != null) {
                    this.task.container.countdownTimer.cancel();
                    this.task.container.countdownTimer = null;
                }
            } else {
                this.task.container.timeCountView.setText(Html
                        .fromHtml(String.format(this.task.container.timeTextFormat,
                                count)));
            }
        } else {
            // A non-positive duration, such as the initial -1, shows 0 seconds.
            this.task.container.timeCountView.setText(Html
                    .fromHtml(String.format(this.task.container.timeTextFormat, 0)));
        }
    }
}
