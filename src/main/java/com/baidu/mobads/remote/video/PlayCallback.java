/*
 * Callback that reports whether playback is running and a progress value.
 */
package com.baidu.mobads.remote.video;

interface PlayCallback {

    void onPlayProgress(boolean playing, int progress);
}
