/*
 * Background thread that runs formatAndPrepareIcons on the JSON array with its flag set to true
 * and logs the result. It then clears the icon's updating flag whether or not preparation
 * succeeded.
 */
package com.baidu.mobads.remote.turnplate;

import com.baidu.mobads.remote.util.AdLogger;

import org.json.JSONArray;

class FormatIconsThread extends Thread {

    final TurnplateIcon icon;
    final JSONArray array;

    FormatIconsThread(TurnplateIcon icon, JSONArray array) {
        this.icon = icon;
        this.array = array;
    }

    @Override
    public void run() {
        boolean prepareOk = icon.formatAndPrepareIcons(array, true);
        AdLogger.log("prepareOk:", prepareOk);
        icon.updating = false;
    }
}
