/*
 * Refreshes the countdown text on the thread that owns the container's handler, and stops the
 * countdown timer once the video view has been released or the time has run out.
 */
package com.baidu.mobads.remote.video;

import android.text.Html;

class CountdownUpdater
  implements Runnable
{
  final CountdownTask task;

  CountdownUpdater(CountdownTask task)
  {
    this.task = task;
  }

  public void run()
  {
    if (this.task.container.videoView == null)
    {
      if (this.task.container.timer != null)
        this.task.container.timer.cancel();
      return;
    }
    if (this.task.container.duration > 0)
    {
      // Whole seconds left, truncated, e.g. duration 15000 and position 6200 give 8800 / 1000 = 8.
      int remaining = (this.task.container.duration - this.task.container.videoView.getCurrentPosition()) / 1000;
      if (remaining <= 0)
      {
        // Cancelling and clearing the timer here ends the countdown, and this pass leaves the last
        // shown number in place.
        if (this.task.container.timer != null)
        {
          this.task.container.timer.cancel();
          this.task.container.timer = null;
        }
        return;
      }
      // Single digits get a leading zero, so 8 is shown as "08".
      if ((remaining < 10) && (remaining > 0))
      {
        this.task.container.countdownView.setText(
            Html.fromHtml(String.format(this.task.container.countdownFormat, "0" + remaining)));
        return;
      }
      this.task.container.countdownView.setText(Html.fromHtml(String.format(this.task.container.countdownFormat, remaining)));
      return;
    }
    // A duration of zero or less, such as the -1 before startPlay has read it, shows 0.
    this.task.container.countdownView.setText(Html.fromHtml(String.format(this.task.container.countdownFormat, 0)));
  }
}
