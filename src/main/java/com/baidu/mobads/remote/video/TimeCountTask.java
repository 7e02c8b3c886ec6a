/*
 * Fires on the countdown Timer's thread and posts a TimeCountUpdater through the container's
 * handler, so view updates run on the handler's thread.
 */
package com.baidu.mobads.remote.video;

import java.util.TimerTask;

class TimeCountTask extends TimerTask {

    final VideoContainer2 container;

    TimeCountTask(VideoContainer2 videoContainer2) {
        this.container = videoContainer2;
    }

    @Override
    public void run() {
        container.handler.post(new TimeCountUpdater(this));
    }
}
