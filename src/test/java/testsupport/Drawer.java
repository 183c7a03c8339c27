package testsupport;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;

/**
 * The navigation drawer as the user works it: the menu button, then the row showing `group`
 * (opened unless already open), then the child row showing "title subtitle" (null: the group row
 * only). Robolectric never finishes the drawer's slide-in, so the rows are tapped in the list.
 */
public final class Drawer {
    private Drawer() {
    }

    public static void tap(Activity screen, String group, String child) {
        screen.findViewById(R.id.menuButton).performClick();
        ExpandableListView list = screen.findViewById(R.id.menuList);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int g = 0; g < rows.getGroupCount(); g++) {
            View row = rows.getGroupView(g, list.isGroupExpanded(g), null, list);
            if (!text(row).equals(group)) {
                continue;
            }
            if (child == null || !list.isGroupExpanded(g)) {
                list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), rows.getGroupId(g));
            }
            for (int c = 0; child != null && c < rows.getChildrenCount(g); c++) {
                row = rows.getChildView(g, c, false, null, list);
                if ((text(row) + " " + ((TextView) row.findViewById(R.id.itemSubtitle)).getText()).equals(child)) {
                    list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), rows.getChildId(g, c));
                    Tablet.idle();
                    return;
                }
            }
            if (child == null) {
                Tablet.idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + group + " / " + child);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.itemTitle)).getText().toString();
    }
}
