/*
 * Dialog that shows a circular ring of ad icons beside a screen edge and acts on a touched icon.
 * The constructor sizes the window from the shorter screen side, and picks the background, close
 * image and horizontal offset by icon source and side. It hosts a TurnplateCircleView that reports
 * touches back through onPointTouch. A touch starts a download, install, app open or landing page
 * depending on the ad, closes the dialog, reports the click and, for uninstalled or installed ads,
 * sends the fee log on a new thread.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.Act;
import com.baidu.mobads.remote.AdManager;
import com.baidu.mobads.remote.AppActivity;
import com.baidu.mobads.remote.DownloaderTask;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class TurnplateDialog extends Dialog implements TurnplateCircleView.OnTurnplateListener {
    /**
     * Dialog is half of minSide wide and minSide tall; a 1080x1920 screen gives 540x1080.
     */
    int dialogWidth;
    int dialogHeight;
    int screenWidth;
    int screenHeight;
    /**
     * Shorter of the screen width and height, the base for every size in the dialog.
     */
    int minSide;
    float density;
    ImageButton closeButton;
    /**
     * Copy of the list passed in, indexed by the touch point index in onPointTouch.
     */
    List<TurnplateIcon.Ad> ads = new ArrayList<TurnplateIcon.Ad>();
    Context context;
    /**
     * Passed along with each click report from onPointTouch.
     */
    String feeUrl;
    /**
     * Icon source; "ysld" selects the closeIconPath close image and the landing page extras.
     */
    String iconFrom;

    /**
     * @category 圆形icon广告弹窗
     */
    public TurnplateDialog(Context ctx, List<TurnplateIcon.Ad> adList, int pointY, String iconFrom, String feeUrl, boolean right) {
        super(ctx);
        ads.addAll(adList);
        // The context is cast to Activity to read display metrics, so it must be an Activity.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        minSide = screenWidth > screenHeight ? screenHeight : screenWidth;
        density = dm.density;
        dialogWidth = minSide / 2;
        dialogHeight = minSide;
        context = ctx;
        // Must come before setContentView below, since Android rejects window feature requests
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.feeUrl = feeUrl;

        // The close button is a third of the dialog width and a quarter of its height, centered
        // vertically; a 540x1080 dialog gives 180x270.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dialogWidth / 3, dialogHeight / 4);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        BitmapDrawable closeDrawable;
        BitmapDrawable contentbg;
        int startX;
        int shiftX;
        this.iconFrom = iconFrom;
        // For ysld and right-side icons, the window shifts left by half the screen width and the
        // ring is centred at x 0. Otherwise the window shifts right, the ring is centred at the
        // dialog's right edge, the images go through rotateBitmap, and the button aligns right.
        if (this.iconFrom.equals("ysld")) {
            shiftX = -screenWidth / 2;
            startX = 0;
            closeDrawable = new BitmapDrawable(BitmapFactory.decodeFile(TurnplateIcon.closeIconPath));
            contentbg = new BitmapDrawable(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_bg_big_png"), false));
        } else if (right) {
            shiftX = -screenWidth / 2;
            startX = 0;
            closeDrawable = new BitmapDrawable(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_closed_normal_png"), false));
            contentbg = new BitmapDrawable(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_bg_big_png"), false));
        } else {
            shiftX = screenWidth / 2;
            startX = dialogWidth;
            Bitmap closeBitmap = rotateBitmap(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_closed_normal_png"), false), 180);
            Bitmap cbg = rotateBitmap(RemoteInvoker.decodeBitmap(RemoteInvoker.loadResource("floating_bg_big_png"), false), 180);
            closeDrawable = new BitmapDrawable(closeBitmap);
            contentbg = new BitmapDrawable(cbg);

            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        // The ring is centred at (startX, dialogHeight / 2) with a radius of five eighths of
        // dialogWidth; a 540 width gives 337. The inverted right flag and iconFrom are passed
        // along.
        TurnplateCircleView circleView = new TurnplateCircleView(ctx, startX, dialogHeight / 2, dialogWidth * 5 / 8, ads, density, !right, this.iconFrom);
        circleView.setOnTurnplateListener(this);

        RelativeLayout rl = new RelativeLayout(ctx);
        rl.addView(circleView, new RelativeLayout.LayoutParams(dialogWidth, dialogHeight));
        closeButton = new ImageButton(ctx);
        closeButton.setBackgroundDrawable(closeDrawable);
        // onPointTouch also clicks this button to close the dialog.
        closeButton.setOnClickListener(new DismissClickListener(this));
        rl.addView(closeButton, lp);

        setContentView(rl, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
        Window w = getWindow();
        w.setBackgroundDrawable(contentbg);
        WindowManager.LayoutParams wlp = w.getAttributes();
        // With the dialog's default centered gravity these act as offsets from the screen centre.
        // x moves the dialog half a screen toward the chosen side, and y puts its centre at
        // pointY; pointY 400 on a 1920 screen gives y -560.
        wlp.x = shiftX;
        wlp.y = pointY - screenHeight / 2;
        wlp.width = dialogWidth;
        wlp.height = dialogHeight;
        w.setAttributes(wlp);
        // The back key and touches outside both cancel the dialog, which dismisses it.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Returns a new filtered bitmap rotated by the given degrees. Because the vertical flip is
     * pre-applied, it happens before the rotation, so 180 yields a left-right mirror of the
     * source: a point (x,y) becomes (x,-y) and then (-x,y).
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix m = new Matrix();
        m.postRotate(rotate);
        m.preScale(1, -1); // remember to flip it
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
    }

    /**
     * Parses result as JSON holding url and act. Mail, phone and SMS actions open the url
     * directly. Other actions go through the proxy activity hosting AppActivity when one exists,
     * and fall back to opening the url otherwise. Bad JSON or a missing act is caught and only
     * logged.
     */
    public void startLandingPage(String result) {
        try {
            JSONObject json = new JSONObject(result);
            AdLogger.log("start LP:json is:" + json);
            String url = json.optString("url", "");
            Act act = Act.parse(json.getInt("act"));
            switch (act) {
                case MAIL:
                case PHONE:
                case SMS:
                    RemoteInvoker.openUrl(context, url);
                    break;
                default:
                    if (RemoteInvoker.hasProxyActivity(context)) {
                        Intent in = new Intent();
                        in.setClassName(context, RemoteInvoker.getProxyActivityName());
                        in.putExtra("remote_activity",
                                AppActivity.class.getName());
                        in.putExtra("curl", url);
                        // ysld pages get close false and a loading message; other sources get
                        // close true.
                        if (iconFrom.equals("ysld")) {
                            in.putExtra("close", false);
                            in.putExtra("refreshDesc", "精彩即将呈现..");
                        } else {
                            in.putExtra("close", true);
                        }
                        context.startActivity(in);
                    } else {
                        RemoteInvoker.openUrl(context, url);
                    }
                    break;
            }
        } catch (Exception ex) {
            AdLogger.log("startLP exception:", ex);
        }
    }

    /**
     * Chooses by state. An uninstalled package is installed from its recorded download file, an
     * installed one is opened, and any other state starts a DownloaderTask from result's url and
     * title. Every branch then reports through ExtraQuery.sendActivation with the package,
     * iconfrom and a status or download details.
     */
    public void startDownload(String result, String pk, int state) {
        try {
            if (state == TurnplateIcon.Ad.STATE_UNINSTALLED) {
                AdLogger.log("startDownload,start to install");
                // Null when no file is recorded; installing is then skipped but the activation is
                // still sent.
                String path = getDownloadedFilePath(pk);
                if (path != null) {
                    AdManager.installApp(context, pk, new File(path), true);
                }
                JSONObject arg = new JSONObject();
                arg.put("pkg", pk);
                arg.put("pk", pk);
                arg.put("iconfrom", iconFrom);
                arg.put("status", "DOWNLOADED");
                RemoteInvoker.invoke(context, "com.baidu.mobads.patch.ExtraQuery", "sendActivation", "{activity}|||" + arg.toString());
            } else if (state == TurnplateIcon.Ad.STATE_INSTALLED) {
                AdLogger.log("startDownload,start to openApp");
                AdManager.openApp(context, pk);

                JSONObject arg = new JSONObject();
                arg.put("pkg", pk);
                arg.put("pk", pk);
                arg.put("iconfrom", iconFrom);
                arg.put("status", "INSTALLED");
                RemoteInvoker.invoke(context, "com.baidu.mobads.patch.ExtraQuery", "sendActivation", "{activity}|||" + arg.toString());
            } else {
                JSONObject json = new JSONObject(result);
                AdLogger.log("start DL:json is:" + json);
                String url = json.optString("url", "");
                String defaultTitle = "应用下载";
                String title = json.optString("tit", defaultTitle);
                // Append iconfrom as the first or a further query parameter: a url without ? gets
                // ?iconfrom=..., and one already containing ? gets &iconfrom=....
                if (url.contains("?")) {
                    url = url + "&iconfrom=" + iconFrom;
                } else {
                    url = url + "?iconfrom=" + iconFrom;
                }
                // Created for its side effect; the task object is not kept.
                new DownloaderTask(context, url, title, pk, result);

                JSONObject arg = new JSONObject();
                arg.put("appsec", AdManager.getAppSec(context));
                arg.put("appsid", AdManager.getAppId(context));
                arg.put("pack", AdManager.getAppPackage(context));
                // Missing fields fall back to -1, empty strings or false, so the report carries
                // every key.
                arg.put("adid", json.optInt("adid", -1));
                arg.put("pkg", json.optString("pk", ""));
                arg.put("pk", json.optString("pk", ""));
                arg.put("qk", json.optString("qk", ""));
                arg.put("autoOpen", json.optBoolean("autoOpen", false));
                arg.put("url2", json.optString("url2", ""));
                arg.put("exp_id", json.optString("exp_id", ""));
                arg.put("exp2", json.optString("exp2", ""));
                arg.put("v", TurnplateIcon.getInstance(context).totalV);
                arg.put("sn", TurnplateIcon.getInstance(context).totalSN);
                arg.put("iconfrom", iconFrom);
                RemoteInvoker.invoke(context, "com.baidu.mobads.patch.ExtraQuery", "sendActivation", "{activity}|||" + arg.toString());
            }
        } catch (Exception ex) {
            AdLogger.log("startDownload exception:", ex);
        }
    }

    /**
     * Looks up pkg in the JSON stored under pkgs in the __sdk_remote_dl preferences and returns
     * the external storage path /bddownload/ plus the recorded name. An unknown package makes get
     * throw, which is caught, so null is returned, as it is for an empty name.
     */
    public String getDownloadedFilePath(String pkg) {
        try {
            SharedPreferences settings = context.getSharedPreferences("__sdk_remote_dl", Activity.MODE_PRIVATE);
            JSONObject apps = new JSONObject(settings.getString("pkgs", "{}"));
            JSONObject app = (JSONObject) apps.get(pkg);
            if (app != null) {
                String fileName = app.optString("name", "");
                if (!fileName.equals("")) {
                    return Environment.getExternalStorageDirectory() + "/bddownload/" + fileName;
                }
            }
        } catch (Exception ex) {
            AdLogger.log("getFilePathFromPk exception:", ex);
        }
        return null;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        AdLogger.log("TurnplateDialog", "dismissed");
        TurnplateIcon.getInstance(context).hideFloat();
    }

    @Override
    public void onPointTouch(TurnplateCircleView.TouchPoint point) {
        try {
            TurnplateIcon.Ad ad = ads.get(point.index);
            if (ad.actType == 2) {
                startDownload(ad.extraJson, ad.pkg, ad.state);
            } else {
                startLandingPage(ad.extraJson);
            }

            closeButton.performClick(); // 移除自己
            // The click is reported after closing, with the ad id, source, state, icon source and
            // the dialog's fee URL.
            TurnplateIcon.getInstance(context).sendData(TurnplateIcon.TYPE_TURP_CLICK, ad.adId, ad.source, ad.state, iconFrom, feeUrl);

            // Fee logging covers only the uninstalled and installed states, and uses the ad's own
            // fee URL rather than the dialog's.
            if (ad.state == TurnplateIcon.Ad.STATE_UNINSTALLED || ad.state == TurnplateIcon.Ad.STATE_INSTALLED) {
                // 在新线程里发送计费日志
                new Thread(new FeeLogTask(this, ad)).start();
            }
        } catch (Exception ex) {
            AdLogger.log("TurnplateDialog.onPointTouch exception:", ex);
        }
    }
}
