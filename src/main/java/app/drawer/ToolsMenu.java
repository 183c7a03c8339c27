/*
 * Builds five drawer groups without children, each using the same text as title and key. Clicking
 * one therefore sends that label text itself as the key. Flashlight is added first, then picture,
 * video, comment and timer, which differs from the order in which they are created.
 */
package app.drawer;

import app.drawer.NavigationDrawer.MenuGroup;
import com.mivolix.android.safefleet.R;

import java.util.ArrayList;
import java.util.List;

public class ToolsMenu {

    private final List<MenuGroup> groups;

    public ToolsMenu() {

        this.groups = new ArrayList<>();

        // Take a picture
        MenuGroup picture = new MenuGroup(R.drawable.take_picture, "TAKE PICTURE", "", "TAKE PICTURE");

        // Take a video
        MenuGroup video = new MenuGroup(R.drawable.take_video, "TAKE VIDEO", "", "TAKE VIDEO");

        // Add comment
        MenuGroup addComment = new MenuGroup(R.drawable.add_comment, "ADD COMMENT", "", "ADD COMMENT");

        //Flashlight
        MenuGroup flashLight = new MenuGroup(R.drawable.flashlight, "FLASHLIGHT", "", "FLASHLIGHT");

        // Timer
        MenuGroup timer = new MenuGroup(R.drawable.timer, "TIMER", "", "TIMER");

        // Init group list
        this.groups.add(flashLight);
        this.groups.add(picture);
        this.groups.add(video);
        this.groups.add(addComment);
        this.groups.add(timer);
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this menu.
     */
    public List<MenuGroup> getGroups() {
        return this.groups;
    }
}
