/*
 * Adds a close button to the video container. The first time the top layer is built, an icon is
 * placed at the video's top-right corner inside a larger tappable layout. A tap first tells the
 * host's listener about the close, then logs the close and hides the video through
 * closeButtonClicked.
 */
package com.baidu.mobads.remote.video;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.RemoteInvoker;

class VideoContainerWithClose extends VideoContainer
  implements View.OnClickListener
{
  protected ImageView closeIcon = new ImageView(getContext());
  protected RelativeLayout closeLayout = new RelativeLayout(getContext());

  public VideoContainerWithClose(VideoFloatView adView)
  {
    super(adView);
    // The click listener sits on the layout, not the icon, so the 10 px margins around the icon
    // also respond.
    this.closeLayout.setOnClickListener(this);
  }

  @Override
  public boolean addTopLayerView()
  {
    int size = 16;
    // The icon is added only when the base class has just built the layer, so repeat calls add no
    // second button.
    if (super.addTopLayerView())
    {
      Bitmap bitmap = RemoteInvoker.loadBitmap(getResourceUrl("__videosdk_close_btn"), false);
      BitmapDrawable drawable = new BitmapDrawable(bitmap);
      drawable.setAlpha(175);
      this.closeIcon.setBackgroundDrawable(drawable);
      int width = bitmap.getWidth();
      // Same rule as the volume button: bitmap width times videoSize/800, at least 16, e.g. 40 px
      // at videoSize 400 gives 20.
      int scaled = width * this.videoSize / 800;
      if (scaled >= 16)
        size = scaled;
      RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(size, size);
      iconParams.setMargins(10, 10, 10, 10);
      iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.closeLayout.addView(this.closeIcon, iconParams);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size + 20, size + 20);
      layoutParams.addRule(RelativeLayout.ALIGN_TOP, 64455);
      layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 64455);
      this.videoWrapper.addView(this.closeLayout, layoutParams);
    }
    // Returns true even on repeat calls where nothing was added.
    return true;
  }

  public void onClick(View view)
  {
    // The host's listener is told before the close time is logged and the video is stopped.
    this.host.getListener().onClose();
    closeButtonClicked();
  }
}
