package com.baidu.mobads.remote;

/**
 * Callbacks for ad events. An implementation must supply every method, including video and
 * interstitial ones it does not use.
 */
public abstract interface AdViewListener
{
  public abstract void onAdClick(String info);
  
  public abstract void onAdDismissed();
  
  public abstract void onAdFailed(String reason);
  
  public abstract void onAdReady(AdView adView);
  
  public abstract void onAdShow(String info);
  
  public abstract void onAdSwitch();
  
  public abstract void onInterstitialAdPresent();
  
  public abstract void onInterstitialPreloadEnd();
  
  public abstract void onVideoClickAd();
  
  public abstract void onVideoClickClose();
  
  public abstract void onVideoClickReplay();
  
  public abstract void onVideoError();
  
  public abstract void onVideoFinish();
  
  public abstract void onVideoStart();
}
