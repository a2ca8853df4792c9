/*
 * Adapts two parallel lists for an ExpandableListView: department i is group i, and the contact
 * list at index i holds its children. Positions double as ids. Every row uses one layout, recycled
 * through row(). Each bind attaches a fresh click listener that reports either positions to
 * onChildItemClickListener or a group-chat tap to onGroupChatItemClickListener; both are public
 * fields the owner sets.
 */
package io.dcloud.uniplugin.contact.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Department;

import java.util.ArrayList;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Departments as groups and their contacts as children. The group-chat entry (pid "-1") is a
 * group of its own whose tap is reported instead of expanding.
 */
public class ExpandedContactListAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    /**
     * Starts empty, so the counts are 0 until setData runs.
     */
    private ArrayList<Department> mDepartments = new ArrayList<>();
    /**
     * contacts.get(i) belongs to departments.get(i); this list may be shorter than the department
     * list.
     */
    private ArrayList<ArrayList<Contact>> mContacts = new ArrayList<>();
    public OnGroupChatItemClickListener onGroupChatItemClickListener;
    public OnChildItemClickListener onChildItemClickListener;

    public interface OnGroupChatItemClickListener {
        void OnClick();
    }

    public interface OnChildItemClickListener {
        void onItemClick(int parentPos, int childPos);
    }

    public ExpandedContactListAdapter(Context context) {
        mContext = context;
    }

    public void setData(ArrayList<Department> departments, ArrayList<ArrayList<Contact>> contacts) {
        // Both lists are kept as given, not copied, and the view is told to rebuild.
        mDepartments = departments;
        mContacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mDepartments.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A department with no matching contact list shows no children instead of failing: 3
        // departments and 2 contact lists give 0 children for group 2.
        return groupPosition < mContacts.size() ? mContacts.get(groupPosition).size() : 0;
    }

    @Override
    public Department getGroup(int groupPosition) {
        return mDepartments.get(groupPosition);
    }

    @Override
    public Contact getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount this has no bounds check, so positions must come from an
        // existing child.
        return mContacts.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so an id changes whenever the data is
        // reordered.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = row(convertView, parent);
        Department department = getGroup(groupPosition);
        ((TextView) view.findViewById(R.id.tv_contact_name)).setText(department.getName());
        ((ImageView) view.findViewById(R.id.iv_contact_image)).setImageResource(
                "-1".equals(department.getPid()) ? R.drawable.group_settings_normal : R.drawable.sms_25);
        // Recycled rows must be reset, or a row that last showed the group-chat entry would keep
        // its listener.
        if ("-1".equals(department.getPid())) {
            view.setOnClickListener(v -> {
                if (onGroupChatItemClickListener != null) {
                    onGroupChatItemClickListener.OnClick();
                }
            });
        } else {
            view.setOnClickListener(null);
            // setOnClickListener leaves the view clickable even with null; making it unclickable
            // lets the tap fall through to the list, so the department expands.
            view.setClickable(false);
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Children reuse the department row layout; the name is prefixed with four spaces to
        // indent it under its department.
        View view = row(convertView, parent);
        ((TextView) view.findViewById(R.id.tv_contact_name)).setText("    " + getChild(groupPosition, childPosition).getDisplayName());
        ((ImageView) view.findViewById(R.id.iv_contact_image)).setImageResource(R.drawable.contact_normal);
        // A listener is attached on every bind because the captured positions change when the row
        // is recycled. The view handles the tap itself, so the list's own child-click callback is
        // not what reports it.
        view.setOnClickListener(v -> {
            if (onChildItemClickListener != null) {
                onChildItemClickListener.onItemClick(groupPosition, childPosition);
            }
        });
        return view;
    }

    private View row(View convertView, ViewGroup parent) {
        // inflate with attachToRoot false takes the parent's layout params without adding the row;
        // the list adds it itself.
        return convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.contact_list_item, parent, false);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
