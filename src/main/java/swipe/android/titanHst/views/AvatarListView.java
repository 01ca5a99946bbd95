/*
 * Lays out avatar views in a centred row, one per user, and replaces any avatars from the previous
 * setUsers() call.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AvatarListView extends LinearLayout {
    private Context context;
    private List<AvatarView> avatars = new ArrayList<>();

    public AvatarListView(Context context) {
        super(context);
        this.context = context;
    }

    public AvatarListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setUsers(List<String> initials, List<String> fullNames) {
        for (AvatarView avatar : avatars) {
            this.removeView(avatar);
        }
        avatars.clear();
        this.setGravity(Gravity.CENTER);
        for (int i = 0; i < initials.size(); i++) {
            String inits = initials.get(i);
            // fullNames needs an entry for every index this loop reads.
            String name = fullNames.get(i);
            // From the fifth user on, the badge counts the remaining users, this one included: 7
            // users give "+3" at index 4, and then the loop stops, so at most five avatars appear.
            if (i > 3) {
                inits = "+" + (initials.size() - i);
            }
            AvatarView av = new AvatarView(context);
            av.setUser(inits, name);
            this.addView(av);
            avatars.add(av);
            if (i > 3) {
                break;
            }
        }
    }
}
