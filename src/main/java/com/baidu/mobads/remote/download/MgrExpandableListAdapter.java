/*
 * Supplies an expandable list of downloads. Each group header shows a base name with its child
 * count, and each child row draws one DLObject from code-built views whose pixel sizes are design
 * units times scale, the window width over 720. The children array, indexed by each object's group
 * id, is the shared state; addChild, removeChild and chgGroup edit it and rewrite the matching
 * header strings. tryUpdateList polls progress for DOWNLOADING entries in group 0 and moves those
 * that reach 100 into group 1 through chgGroup, which posts CHILD_CHG_MSG to the owner's handler.
 * It then marks finished entries INSTALLED once their package is present.
 */
package com.baidu.mobads.remote.download;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.remote.AdManager;
import com.baidu.mobads.remote.CancelDLActivity;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.RemoteInvoker;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class MgrExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Codes carried in Message.arg1 to the owner's handler; chgGroup sends CHILD_CHG_MSG with the
     * new group id in arg2.
     */
    public enum MSG {
        UPDATE_PROGRESS_MSG(0), CHILD_CHG_MSG(1);

        public int value;

        MSG(int value) {
            this.value = value;
        }
    }

    /**
     * Builds one row as a horizontal strip of icon, HTML title and status image inside a grey
     * RelativeLayout. The constructor styles the layout params, binds the DLObject's content, then
     * adds the views with those params.
     */
    class ChildRowView {

        LinearLayout contentLayout;
        TextView titleView;
        ImageView iconView;
        ImageView statusView;
        RelativeLayout rootLayout;

        public ChildRowView(Context context, DLObject dlObj) {
            iconView = new ImageView(context);
            titleView = new TextView(context);
            statusView = new ImageView(context);
            contentLayout = new LinearLayout(context);
            rootLayout = new RelativeLayout(context);
            rootLayout.setBackgroundColor(Color.rgb(235, 235, 235));

            // These starting sizes are replaced in styleViews: icon and status shrink to 90 and 50
            // design units, and the title stays 480.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) (120 * scale),
                    (int) (120 * scale));

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams((int) (480 * scale),
                    (int) (120 * scale)
            );

            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams((int) (120 * scale),
                    (int) (120 * scale));

            styleViews(iconParams, titleParams, statusParams);

            bindObject(dlObj);

            layoutViews(iconParams, titleParams, statusParams);
        }

        private void layoutViews(LinearLayout.LayoutParams iconParams,
                                 LinearLayout.LayoutParams titleParams, LinearLayout.LayoutParams statusParams) {
            contentLayout.addView(iconView, iconParams);
            contentLayout.addView(titleView, titleParams);
            contentLayout.addView(statusView, statusParams);
            // The 121-unit height is overwritten to 120 units before the row is added.
            RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, (int) (121 * scale));
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowParams.height = (int) (120 * scale);
            rootLayout.addView(contentLayout, rowParams);
        }

        private void bindObject(DLObject dlObj) {
            int iconId = 0;
            // If this file exists and is non-empty it supplies the icon. File.length returns 0 for
            // a missing file, so the group's system drawable is used instead.
            String iconFileName = Environment.getExternalStorageDirectory() + "/bddownload/icons/" + dlObj.getIconPath();
            String title = "";
            // Each case runs inside its own try, so a null status or a formatting error is logged
            // and leaves the title empty. A group id other than 0, 1 or 2 leaves both iconId 0 and
            // the title empty.
            switch (dlObj.getGroupId()) {
                case 1:
                    iconId = android.R.drawable.stat_sys_download_done;
                    try {
                        // DOWNLOADED, INSTALLED and DONE all show the install image (index 1); any
                        // other status leaves the status view blank.
                        if (dlObj.getStatus().equals("DOWNLOADED") || dlObj.getStatus().equals("INSTALLED") ||
                                dlObj.getStatus().equals("DONE"))
                            statusView.setBackgroundDrawable(iconDrawables[1]);
                        // Size in megabytes to two places: 5,767,168 bytes / 1024 = 5632, / 1024.0
                        // = 5.5, shown as 5.50 M.
                        title = String.format("<h5>%s</h5> <p>&nbsp;&nbsp;&nbsp;&nbsp; %s%.2f%s</p>",
                                dlObj.getTitle(), "大小:",
                                dlObj.getContentLength() / 1024L / 1024.0, " M");
                    } catch (Exception e) {
                        AdLogger.logError(e);
                    }

                    break;
                case 0:
                    iconId = android.R.drawable.stat_sys_download;
                    try {
                        // DOWNLOADING shows the pause image and CANCELED the redownload image. The
                        // progress shown is the value last stored on the object, which
                        // tryUpdateList refreshes.
                        if (dlObj.getStatus().equals("DOWNLOADING")) {
                            statusView.setBackgroundDrawable(iconDrawables[2]);
                        } else if (dlObj.getStatus().equals("CANCELED")) {
                            statusView.setBackgroundDrawable(iconDrawables[3]);
                        }
                        int progress = dlObj.getProgress();
                        String progressText = "已下载：  " + progress + "%";
                        title = String.format("<h5>%s</h5><p>&nbsp;&nbsp;&nbsp;&nbsp; %s</p>",
                                dlObj.getTitle(), progressText);
                    } catch (Exception e) {
                        AdLogger.logError(e);
                    }
                    break;
                case 2:
                    try {
                        // Group 2 always shows the download image and the size, whatever the
                        // status.
                        statusView.setBackgroundDrawable(iconDrawables[0]);
                        iconId = android.R.drawable.ic_input_add;
                        title = String.format("<h5>%s</h5><p>&nbsp;&nbsp;&nbsp;&nbsp; %s%.2f%s</p>",
                                dlObj.getTitle(), "大小:",
                                dlObj.getContentLength() / 1024L / 1024.0, " M");
                    } catch (Exception e) {
                        AdLogger.logError(e);
                    }
                    break;
            }

            if (new File(iconFileName).length() > 0)
                iconView.setImageBitmap(BitmapFactory.decodeFile(iconFileName));
            else
                iconView.setBackgroundResource(iconId);

            titleView.setText(Html.fromHtml(title));
        }

        private void styleViews(LinearLayout.LayoutParams iconParams,
                                LinearLayout.LayoutParams titleParams, LinearLayout.LayoutParams statusParams) {
            // With a multiplier of 0, line spacing becomes 0.8 of the current line height, so a 40
            // px line is drawn at 32 px.
            float lineHeight = titleView.getLineHeight();
            titleView.setLineSpacing(lineHeight * .8f, 0f);
            titleView.setTextColor(Color.BLACK);
            // Each column totals the 120-unit row height: icon and title 15 + 90 + 15, status 35 +
            // 50 + 35. At scale 1.5 the icon is 135 px with 22 px margins, since 22.5 is cast
            // down. Widths add up to 680 of the 720 design units.
            iconParams.leftMargin = (int) (10 * scale);
            iconParams.topMargin = (int) (15 * scale);
            iconParams.bottomMargin = (int) (15 * scale);
            iconParams.height = (int) (90 * scale);
            iconParams.width = (int) (90 * scale);

            titleParams.leftMargin = (int) (20 * scale);
            titleParams.topMargin = (int) (15 * scale);
            titleParams.rightMargin = (int) (30 * scale);
            titleParams.bottomMargin = (int) (15 * scale);
            titleParams.height = (int) (90 * scale);
            titleParams.width = (int) (480 * scale);


            statusParams.topMargin = (int) (35 * scale);
            statusParams.bottomMargin = (int) (35 * scale);
            statusParams.height = (int) (50 * scale);
            statusParams.width = (int) (50 * scale);

        }

        public RelativeLayout getRootLayout() {
            return rootLayout;
        }

    }

    /**
     * Used to create every view and to query download progress.
     */
    private Context context = null;
    /**
     * Indices: 0 download, 1 install, 2 pause, 3 redownload, 4 up arrow for an expanded header, 5
     * down arrow for a collapsed one.
     */
    private BitmapDrawable[] iconDrawables;
    /**
     * Window width divided by the 720-unit design width; a 1080 px window gives 1.5.
     */
    float scale = 1.0f;
    /**
     * One list per group, indexed by DLObject group id, so every group id must lie between 0 and
     * groups.length - 1.
     */
    public ArrayList<DLObject>[] children;

    /**
     * Header names without counts, kept so the counts can be re-appended after each change.
     */
    public String[] tmpGroups;

    /**
     * Displayed headers in the form name plus four spaces and the count in parentheses.
     */
    public String[] groups;
    /**
     * Receives the CHILD_CHG_MSG posted by chgGroup.
     */
    Handler handler;
    static float placeholderScale = 0.0f;

    /**
     * Every element of downloadDataArr must be a DLObject, since each one is cast and filed under
     * its group id.
     */
    public MgrExpandableListAdapter(Context context, Handler handler, String[] groups,
                                    JSONArray downloadDataArr) {

        this.iconDrawables = new BitmapDrawable[6];

        this.tmpGroups = groups;
        this.context = context;
        this.groups = new String[groups.length];
        this.handler = handler;
        // Multiplying by 1. makes the division floating-point, so a width of 1080 yields 1.5
        // rather than a truncated quotient.
        this.scale = (float) (1. * AdManager.getWindowWidth(context) / 720);

        // Every group gets an empty list up front, so getChildrenCount and the loops never meet a
        // null list.
        children = new ArrayList[groups.length];
        for (int i = 0; i < children.length; i++) {
            children[i] = new ArrayList<DLObject>();
        }

        for (int i = 0; i < downloadDataArr.length(); i++) {
            DLObject dlObj = (DLObject) downloadDataArr.opt(i);
            int groupId = dlObj.getGroupId();
            children[groupId].add(dlObj);
        }

        // A group holding three downloads gets its name followed by four spaces and (3).
        for (int i = 0; i < groups.length; i++) {
            this.groups[i] = groups[i] + "    (" + children[i].size() + ")";
        }

        // Loaded from classpath resources in this fixed order, which defines the indices the row
        // and header code rely on.
        iconDrawables[0] = new BitmapDrawable(RemoteInvoker.loadBitmap(
                RemoteInvoker.class.getResource("/res/mgr_download_icon"), false));

        iconDrawables[1] = new BitmapDrawable(RemoteInvoker.loadBitmap(
                RemoteInvoker.class.getResource("/res/mgr_install_icon"), false));

        iconDrawables[2] = new BitmapDrawable(RemoteInvoker.loadBitmap(
                RemoteInvoker.class.getResource("/res/mgr_pause_icon"), false));

        iconDrawables[3] = new BitmapDrawable(RemoteInvoker.loadBitmap(
                RemoteInvoker.class.getResource("/res/mgr_redownload_icon"), false));

        iconDrawables[4] = new BitmapDrawable(RemoteInvoker.loadBitmap(
                RemoteInvoker.class.getResource("/res/mgr_arrow_up"), false));

        iconDrawables[5] = new BitmapDrawable(RemoteInvoker.loadBitmap(
                RemoteInvoker.class.getResource("/res/mgr_arrow_down"), false));
    }

    /**
     * Appends the object to its group's list and recounts only that header. It neither calls
     * notifyDataSetChanged nor messages the handler, so the visible list changes only when the
     * caller refreshes it.
     */
    public void addChild(DLObject newChild) {
        children[newChild.getGroupId()].add(newChild);
        groups[newChild.getGroupId()] = tmpGroups[newChild.getGroupId()]
                + "    (" + children[newChild.getGroupId()].size() + ")";

    }

    /**
     * Moves an object to the end of another group's list and updates its group id. An object
     * missing from the old list is simply added to the new one. Every header is then rebuilt from
     * CancelDLActivity.groups rather than tmpGroups. The handler message is queued, so the owner
     * reacts after this method returns.
     */
    public void chgGroup(DLObject dlObj, int oldGroupId, int newGroupId) {
        children[oldGroupId].remove(dlObj);
        dlObj.setGroupId(newGroupId);
        children[newGroupId].add(dlObj);

        for (int i = 0; i < groups.length; i++) {
            groups[i] = CancelDLActivity.groups[i] + "    (" + children[i].size()
                    + ")";
        }

        Message msg = handler.obtainMessage();
        msg.arg1 = MSG.CHILD_CHG_MSG.value;
        msg.arg2 = newGroupId;
        handler.sendMessage(msg);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        AdLogger.log("getChildPosition:" + groupPosition + "  " + childPosition);
        return children[groupPosition].get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, so hasStableIds returns false. Moving items changes the id an
        // item reports.
        return childPosition;
    }

    /**
     * convertView is ignored, so each call builds a fresh row and reads the icon file from storage
     * again.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        DLObject dlObj = children[groupPosition].get(childPosition);
        ChildRowView entryView = new ChildRowView(context, dlObj);
        return entryView.getRootLayout();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children[groupPosition].size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Header of a 600-unit-wide label and a 20-unit arrow. The arrow's top and bottom margins of
     * 35 units centre it in the 90-unit height, and the widths add up to 600 + 60 + 20 + 30 = 710
     * units.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        LinearLayout statusBar = new LinearLayout(context);
        statusBar.setBackgroundColor(Color.WHITE);
        statusBar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams((int) (600 * scale),
                (int) (90 * scale));

        TextView textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setPadding((int) (10 * scale), (int) (10 * scale), 0, (int) (10 * scale));
        textView.setLayoutParams(textParams);
        textView.setGravity(Gravity.LEFT);
        // This size goes through TextView.setTextSize in scaled pixels and is not multiplied by
        // scale.
        textView.setTextSize(20);

        textView.setText(getGroup(groupPosition).toString());
        statusBar.addView(textView);

        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams((int) (120 * scale),
                (int) (90 * scale));
        arrowParams.setMargins((int) (60 * scale), (int) (35 * scale), (int) (30 * scale), (int) (35 * scale));
        // The 120 by 90 size given at creation is overwritten to a 20-unit square.
        arrowParams.height = (int) (20 * scale);
        arrowParams.width = (int) (20 * scale);

        ImageView arrowView = new ImageView(context);
        arrowView.setLayoutParams(arrowParams);

        if (isExpanded) {
            arrowView.setBackgroundDrawable(iconDrawables[4]);
        } else {
            arrowView.setBackgroundDrawable(iconDrawables[5]);
        }

        statusBar.addView(arrowView);
        return statusBar;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Like addChild, this refreshes the header of the affected group.
     */
    public void removeChild(DLObject o) {
        // Removes from the list that matches the object's current group id, so an object whose id
        // disagrees with the list it sits in stays where it is.
        int groupId = o.getGroupId();
        children[groupId].remove(o);
        groups[groupId] = tmpGroups[groupId] + "    (" + children[groupId].size() + ")";
    }

    /**
     * Polls only DOWNLOADING entries; any other status keeps progress at -1 and leaves the entry
     * as it is.
     */
    public void tryUpdateList() {
        // group 0 holds running downloads, group 1 finished ones
        for (int i = 0; i < children[0].size(); i++) {
            DLObject dlObj = children[0].get(i);
            int progress = -1;
            if (dlObj.getStatus().equals("DOWNLOADING"))
                progress = DownloaderManager.getProgress(context, dlObj);
            if (progress != -1)
                dlObj.setProgress(progress);
            if (progress == 100) {
                dlObj.setStatus("DOWNLOADED");
                // chgGroup removes this item from children[0], so the following element shifts
                // into index i and is read next.
                chgGroup(dlObj, 0, 1);
                i--;
            }
        }
        // chgGroup appends entries moved above to the end of children[1], so a download that
        // finished during this pass is checked for installation in the same pass.
        for (int i = 0; i < children[1].size(); i++) {
            DLObject dlObj = children[1].get(i);
            // Calling equals on the literal means a null status fails the test instead of
            // throwing.
            if ("DOWNLOADED".equals(dlObj.getStatus())
                    && RemoteInvoker.isPackageInstalled(context, dlObj.getPkg())) {
                dlObj.setStatus("INSTALLED");
            }
        }
    }

}
