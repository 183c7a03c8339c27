/*
 * Supplies a two-level ExpandableListView with MenuGroup rows and their MenuItem children. Every
 * lookup indexes straight into the groups list and each group's children, so the list view must
 * only ask for positions in range. Group and child rows each inflate their own layout only when no
 * recycled view is passed in. They then fill icon, title and subtitle from the model's
 * package-visible fields.
 */
package app.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.drawer.NavigationDrawer.MenuGroup;
import app.drawer.NavigationDrawer.MenuItem;
import androidx.appcompat.content.res.AppCompatResources;

import com.mivolix.android.safefleet.R;

import java.util.List;

class MenuAdapter extends BaseExpandableListAdapter {

    private final int childLayoutRes = R.layout.drawer_child_item;
    private final int groupLayoutRes = R.layout.drawer_group_item;
    private final List<MenuGroup> groups;
    private final Context context;

    MenuAdapter(List<MenuGroup> groups, Context context) {
        this.groups = groups;
        this.context = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids come from hashCode. MenuGroup and MenuItem do not override it, so each id is the
        // object's identity hash and stays fixed while the same objects remain in the list.
        return this.groups.get(groupPosition).getChildren().get(childPosition).hashCode();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled convertView from the list is reused as is, so inflation happens only for the
        // first rows drawn.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If no inflater is available, convertView stays null, the fill step is skipped and
            // null is returned.
            if (inflater != null) {
                convertView = inflater.inflate(this.childLayoutRes, parent, false);
            }
        }

        if (convertView != null) {
            ImageView icon = convertView.findViewById(R.id.itemIcon);
            TextView title = convertView.findViewById(R.id.itemTitle);
            TextView subtitle = convertView.findViewById(R.id.itemSubtitle);

            MenuItem item = this.groups.get(groupPosition).getChildren().get(childPosition);

            if (item != null) {
                icon.setImageDrawable(AppCompatResources.getDrawable(this.context, item.iconRes));
                title.setText(item.title);
                subtitle.setText(item.subtitle);
                // An empty subtitle, as on every group built by the menus, collapses that row's
                // subtitle with GONE.
                if (item.subtitle.equals("")) {
                    subtitle.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int childCount =  this.groups.get(groupPosition).getChildren().size();
        // Prints each count to standard output every time the list view asks.
        System.out.println("Child for group [" + groupPosition + "] is [" + childCount +"]");

        return childCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return this.groups.get(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(this.groupLayoutRes, parent, false);
            }
        }

        if (convertView != null) {
            ImageView icon = convertView.findViewById(R.id.itemIcon);
            TextView title = convertView.findViewById(R.id.itemTitle);
            TextView subtitle = convertView.findViewById(R.id.itemSubtitle);

            MenuGroup group = this.groups.get(groupPosition);

            icon.setImageDrawable(AppCompatResources.getDrawable(this.context, group.iconRes));
            title.setText(group.title);
            subtitle.setText(group.subtitle);

            if (group.subtitle.equals("")) {
                subtitle.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Declares the hashCode-based ids stable so the list can keep expansion state matched to
        // the same groups.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, which lets child clicks reach the drawer's child click
        // listener.
        return true;
    }
}
