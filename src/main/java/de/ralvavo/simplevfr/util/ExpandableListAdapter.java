/*
 * Serves an expandable list from a header list and a map from each header text to its child texts.
 * Group positions index the header list, and child positions index the list that the map holds for
 * that header. Subclasses supply the row views.
 */
package de.ralvavo.simplevfr.util;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Headers with a list of child texts per header. Subclasses draw the group and child rows.
 */
public abstract class ExpandableListAdapter extends BaseExpandableListAdapter {
    protected Context _context;
    protected List<String> _listDataHeader;
    protected HashMap<String, List<String>> _listDataChild;

    /**
     * The constructor keeps the given list and map themselves, so later edits to them change what
     * the adapter reports.
     */
    public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public int getGroupCount() {
        return _listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every header must be a key of the map, because a missing key makes get return null and
        // this call throw.
        return _listDataChild.get(_listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return _listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return _listDataChild.get(_listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, so child 0 of every group has id 0; hasStableIds
        // returning false tells the list not to rely on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
