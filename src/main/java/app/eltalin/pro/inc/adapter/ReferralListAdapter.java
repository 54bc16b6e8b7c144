/*
 * Feeds an ExpandableListView with referral groups. Each group header shows a title and a count,
 * and each child row shows a label and value pair. Groups sit in a list, while children sit in a
 * map keyed by group title, so every child lookup first finds the title of the group at that
 * position and then indexes into the matching list. Two groups with the same title therefore share
 * one child list. Row views are reused through convertView and inflated only when none is
 * supplied.
 */
package app.eltalin.pro.inc.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.eltalin.pro.R;

import java.util.HashMap;
import java.util.List;

public class ReferralListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<ReferralGroup> groups;
    /**
     * Maps each ReferralGroup.groupTitle to that group's children. Every title in groups needs a
     * non-null list here, since getChildrenCount and getChildItem call methods on the result.
     */
    private HashMap<String, List<ReferralItem>> childrenMap;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    /**
     * The child id is the child's position within its group. This matches hasStableIds returning
     * false.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final ReferralItem childItem = getChildItem(groupPosition, childPosition);

        // A new row is inflated only when there is no view to reuse. Because no parent is passed,
        // the root view does not get layout params from the list.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.referral_list_item, null);
        }

        TextView labelView = convertView
                .findViewById(R.id.label);
        TextView valueView = convertView
                .findViewById(R.id.value);

        // Both texts are written on every call, so a reused view shows the current child and not
        // the one it held before.
        labelView.setText(childItem.label);
        valueView.setText(childItem.value);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the list stored under the title of the group at this position.
        return childrenMap.get(groups.get(groupPosition).groupTitle)
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    public long getGroupId(int groupPosition) {
        // The group id is just its position in groups.
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = getGroupItem(groupPosition).groupTitle;
        String headerCount = getGroupItem(groupPosition).groupCount;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.referral_list_group, null);
        }

        TextView titleText = convertView
                .findViewById(R.id.lblListHeader);
        // Bold is applied on every call, so it holds for both newly inflated and reused headers.
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setText(headerTitle);

        TextView countText = convertView
                .findViewById(R.id.lblListCount);
        // groupCount is a String and is shown exactly as given, with no formatting.
        countText.setText(headerCount);

        return convertView;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions rather than values tied to the data, so they are not stable when the
        // lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be selected, which lets child click handlers fire for all rows.
        return true;
    }

    public ReferralListAdapter(Context context, List<ReferralGroup> groups,
                               HashMap<String, List<ReferralItem>> childrenMap) {
        this.context = context;
        this.groups = groups;
        this.childrenMap = childrenMap;
    }

    public ReferralItem getChildItem(int groupPosition, int childPosition) {
        // Takes groupTitle as the map key and childPosition as the index into that group's list.
        return childrenMap.get(groups.get(groupPosition).groupTitle)
                .get(childPosition);
    }
    public ReferralGroup getGroupItem(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * One group header. Its groupTitle also serves as the key into childrenMap.
     */
    public static class ReferralGroup {
        public String groupTitle;
        public String groupCount;

        public ReferralGroup(String groupTitle, String groupCount) {
            this.groupTitle = groupTitle;
            this.groupCount = groupCount;
        }
    }

    /**
     * One label and value pair shown as a child row under a group.
     */
    public static class ReferralItem {
        public String label;
        public String value;


        public ReferralItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

    }

}
