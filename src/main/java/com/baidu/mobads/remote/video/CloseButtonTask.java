/*
 * Delayed task that toggleVideo posts to the container's handler; when it runs on that thread it
 * adds the close button.
 */
package com.baidu.mobads.remote.video;

import com.baidu.mobads.remote.util.AdLogger;

class CloseButtonTask implements Runnable {

    final VideoContainer2 container;

    CloseButtonTask(VideoContainer2 videoContainer2) {
        this.container = videoContainer2;
    }

    @Override
    public void run() {
        AdLogger.debug("Come into Schedule to show Close!!");
        container.addCloseButton();
    }
}
