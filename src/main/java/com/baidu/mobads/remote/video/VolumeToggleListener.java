/*
 * Switches the ad's sound on or off on each tap of the top layer. It flips the container's
 * volumeOn flag, swaps the button image for the matching one at the same alpha used when the
 * button was built, and asks the host to mute or unmute.
 */
package com.baidu.mobads.remote.video;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.baidu.mobads.remote.util.RemoteInvoker;

class VolumeToggleListener
  implements View.OnClickListener
{
  final VideoContainer container;

  VolumeToggleListener(VideoContainer container)
  {
    this.container = container;
  }

  public void onClick(View view)
  {
    // The flag starts true, so taps alternate between mute and unmute beginning with mute.
    if (this.container.volumeOn)
    {
      this.container.volumeOn = false;
      Bitmap offBitmap = RemoteInvoker.loadBitmap(VideoContainer.getResourceUrl("__videosdk_volumeoff_btn"), false);
      BitmapDrawable offDrawable = new BitmapDrawable(offBitmap);
      offDrawable.setAlpha(175);
      this.container.volumeButton.setBackgroundDrawable(offDrawable);
      // The host does the muting; this listener only keeps the flag and the image in step with it.
      this.container.host.setMuted(true);
      return;
    }
    this.container.volumeOn = true;
    Bitmap onBitmap = RemoteInvoker.loadBitmap(VideoContainer.getResourceUrl("__videosdk_volumeon_btn"), false);
    BitmapDrawable onDrawable = new BitmapDrawable(onBitmap);
    onDrawable.setAlpha(175);
    this.container.volumeButton.setBackgroundDrawable(onDrawable);
    this.container.host.setMuted(false);
  }
}
