/*
 * Builds the views for an expandable list of downloadable maps grouped by the header strings.
 * Group and child data come from parallel maps keyed by header, each holding one list whose index
 * is the child position, so every list for a header must have the same length and order. Group
 * rows show the header, a completeness label and turn red when any child has an update. Child rows
 * show the map name and size, and for installed maps an install or update note plus a delete icon,
 * both tagged with the file name so click handlers can tell which file a view belongs to.
 */
package de.ralvavo.simplevfr.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralvavo.simplevfr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapterMaps extends ExpandableListAdapter {
    /**
     * Map display names per header, indexed by child position; also passed to the parent class as
     * the child data.
     */
    private HashMap<String, List<String>> _listDataMaps;
    /**
     * File names per header, used to build the view tags.
     */
    private HashMap<String, List<String>> _listDataFiles;
    private HashMap<String, List<String>> _listDataSizes;
    private HashMap<String, List<Boolean>> _listDataExists;
    /**
     * Update flags per header; any true entry colours the group header red.
     */
    private HashMap<String, List<Boolean>> _listDataUpdates;
    /**
     * Completeness per header: 1 low, 2 medium, 3 high, anything else unknown.
     */
    private HashMap<String, Integer> _listDataCompleteness;

    /**
     * Per group index, one inflated child view per child position, filled on first display.
     */
    private HashMap<Integer, List<View>> convertViews;

    public ExpandableListAdapterMaps(Context context, List<String> listDataHeader, HashMap<String, List<String>> listDataMaps,
                                     HashMap<String, List<String>> listDataFiles,
                                     HashMap<String, List<String>> listDataSizes,
                                     HashMap<String, List<Boolean>> listDataExists,
                                     HashMap<String, List<Boolean>> listDataUpdates,
                                     HashMap<String, Integer> listDataCompleteness) {
        super(context, listDataHeader, listDataMaps);
        // The context and header list are fields inherited from ExpandableListAdapter and are
        // assigned here as well.
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataMaps = listDataMaps;
        this._listDataFiles = listDataFiles;
        this._listDataSizes = listDataSizes;
        this._listDataExists = listDataExists;
        this._listDataUpdates = listDataUpdates;
        this._listDataCompleteness = listDataCompleteness;
        this.convertViews = new HashMap<Integer, List<View>>();
        // One null slot is created per child as counted at construction, and getChildView indexes
        // into these slots, so the child lists must not grow after the adapter is built.
        for (int i = 0; i < getGroupCount(); i++) {
            List<View> childViews = new ArrayList<>();
            for (int j = 0; j < getChildrenCount(i); j++) {
                childViews.add(null);
            }
            this.convertViews.put(i, childViews);
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String)getGroup(groupPosition);
        // Group rows reuse the view the list hands back, unlike child rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group_info, null);
        }

        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        // Unboxed directly, so each header needs an entry in the completeness map; for example 2
        // gives completenessMedium, while 0 or 4 fall to completenessUnknown.
        int completeness = this._listDataCompleteness.get(this._listDataHeader.get(groupPosition));
        String completenessString = "";
        switch (completeness) {
            case 1:
                completenessString = this._context.getString(R.string.completenessLow);
                break;
            case 2:
                completenessString = this._context.getString(R.string.completenessMedium);
                break;
            case 3:
                completenessString = this._context.getString(R.string.completenessHigh);
                break;
            default:
                completenessString = this._context.getString(R.string.completenessUnknown);
        }
        TextView completenessText = convertView.findViewById(R.id.lblListInfo);
        completenessText.setText(String.format(this._context.getString(R.string.completenessString), completenessString));

        boolean hasUpdate = false;
        // The loop keeps scanning after a true value, so the result is simply whether any child
        // has an update.
        for (int i = 0; i < this._listDataUpdates.get(this._listDataHeader.get(groupPosition)).size(); i++) {
            if (this._listDataUpdates.get(this._listDataHeader.get(groupPosition)).get(i)) {
                hasUpdate = true;
            }
        }
        if (hasUpdate) {
            lblListHeader.setTextColor(Color.RED);
        } else {
            lblListHeader.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // All five values are read by the same child position from the lists stored under the
        // group's header.
        String fileName = this._listDataFiles.get(this._listDataHeader.get(groupPosition)).get(childPosition);
        String name = this._listDataMaps.get(this._listDataHeader.get(groupPosition)).get(childPosition);
        String size = this._listDataSizes.get(this._listDataHeader.get(groupPosition)).get(childPosition);
        Boolean exists = this._listDataExists.get(this._listDataHeader.get(groupPosition)).get(childPosition);
        Boolean hasUpdate = this._listDataUpdates.get(this._listDataHeader.get(groupPosition)).get(childPosition);

        // The passed convertView is ignored; each child inflates its own view once and always gets
        // that same view back, so tags and visibility set below stay with one child.
        if (convertViews.get(groupPosition).get(childPosition) == null) {
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_maps, null);
            convertViews.get(groupPosition).set(childPosition, convertView);
        }
        convertView = convertViews.get(groupPosition).get(childPosition);

        ((TextView)  convertView.findViewById(R.id.mapCountry)).setText(this._listDataHeader.get(groupPosition));
        ((TextView)  convertView.findViewById(R.id.mapName)).setText(name);
        ((TextView)  convertView.findViewById(R.id.mapSize)).setText(size);

        TextView mapInstallInfo = convertView.findViewById(R.id.mapInstallInfo);
        ImageView mapDelete = convertView.findViewById(R.id.mapDelete);
        // exists and hasUpdate are unboxed, so their list entries must not be null.
        if (exists) {
            // show install info
            mapInstallInfo.setVisibility(View.VISIBLE);
            // Tags are "INFO_" or "FILE_" followed by the file name, e.g. "FILE_x.db" for file
            // x.db.
            mapInstallInfo.setTag("INFO_" + fileName);

            // show delete button
            mapDelete.setVisibility(View.VISIBLE);
            mapDelete.setTag("FILE_" + fileName);

            // check if there is an update
            if (hasUpdate) {
                mapInstallInfo.setText(convertView.getContext().getString(R.string.mapUpdateAvailable));
                mapInstallInfo.setTextColor(Color.RED);
            } else {
                mapInstallInfo.setText(convertView.getContext().getString(R.string.mapInstalled));
                mapInstallInfo.setTextColor(Color.GRAY);
            }

        } else {
            // hide info
            mapInstallInfo.setVisibility(View.GONE);
            // hide delete button
            mapDelete.setVisibility(View.GONE);
        }

        return convertView;
    }
}
