/*
 * Callbacks a host implements to hear ad events: load success or failure, show, click, switch,
 * dismissal, interstitial presentation and preload end, and video playback.
 */
package com.baidu.mobads.remote;

public interface AdViewListener
{
  void onAdClick(String info);
  
  void onAdDismissed();
  
  void onAdFailed(String reason);
  
  void onAdReady(AdView adView);
  
  void onAdShow(String info);
  
  void onAdSwitch();
  
  void onInterstitialAdPresent();
  
  void onInterstitialPreloadEnd();
  
  void onVideoClickAd();
  
  void onVideoClickClose();
  
  void onVideoClickReplay();
  
  void onVideoError();
  
  void onVideoFinish();
  
  void onVideoStart();
}
