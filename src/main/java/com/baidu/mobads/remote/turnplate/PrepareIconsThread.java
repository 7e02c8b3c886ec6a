/*
 * Background thread that prepares icons from the JSON array and then the float move resources;
 * both steps run even if the first fails. Only when both succeed does it post PrepareUiRunnable to
 * the activity's UI thread to add the brand icon.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;

import com.baidu.mobads.remote.util.AdLogger;

import org.json.JSONArray;

class PrepareIconsThread extends Thread {

    final TurnplateIcon icon;
    final JSONArray array;
    final Activity activity;

    PrepareIconsThread(TurnplateIcon icon, JSONArray array, Activity activity) {
        this.icon = icon;
        this.array = array;
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean prepareOk = icon.formatAndPrepareIcons(array, false);
        boolean preparebtn = icon.prepareFloatMove();
        AdLogger.log("TurnplateIcon prepareOk:", prepareOk, "preparebtn:", preparebtn);
        // On any failure path this thread clears updating itself, because PrepareUiRunnable, which
        // otherwise clears it, never runs.
        if (prepareOk && preparebtn) {
            try {
                activity.runOnUiThread(new PrepareUiRunnable(this));
            } catch (Exception ex) {
                AdLogger.log("onPostExecute exception:", ex);
                icon.updating = false;
            }
        } else {
            icon.updating = false;
        }
    }
}
