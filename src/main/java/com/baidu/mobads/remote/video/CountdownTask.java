package com.baidu.mobads.remote.video;

import java.util.TimerTask;

class CountdownTask extends TimerTask
{
  final VideoContainer container;

  CountdownTask(VideoContainer container)
  {
    this.container = container;
  }

  /**
   * Timer tasks run on a background thread, and views may only be changed on the thread that owns
   * them.
   */
  public void run()
  {
    // the countdown view is updated on the handler's thread
    this.container.handler.post(new CountdownUpdater(this));
  }
}
