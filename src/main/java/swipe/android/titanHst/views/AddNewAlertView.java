/*
 * A view holding one add-alert icon whose tap calls addNewAlertSelected on the listener passed to
 * the listener-taking constructor. The other constructors leave the listener null, so a tap then
 * does nothing.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import swipe.android.titanHst.R;

public class AddNewAlertView extends RelativeLayout {

    private AddNewAlertViewListener listener;

    public interface AddNewAlertViewListener {
        void addNewAlertSelected();
    }

    public AddNewAlertView(Context context) {
        super(context);
        setup();
    }

    public AddNewAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public AddNewAlertView(Context context, AddNewAlertViewListener listener) {
        super(context);
        this.listener = listener;
        setup();
    }

    private void setup() {
        inflate(getContext(), R.layout.view_add_new_alert, this);
        ImageView addNewAlertIcon = (ImageView) findViewById(R.id.add_alert_icon);
        addNewAlertIcon.setOnClickListener((v) -> {
            if (listener != null) {
                listener.addNewAlertSelected();
            }
        });
    }
}
