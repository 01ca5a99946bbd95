/*
 * A banner showing an alert's sender with role, its type label, its org unit and its type icon.
 * initView inflates the layout and caches the child views. setAlert fills them from one alert and
 * ignores null, which leaves the previous content in place.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.utils.AlertTypeDrawableFactory;

public class AlertChatBannerView extends RelativeLayout {

    private Context context;
    private TextView alertTypeName;
    private ImageView alertTypeImage;
    private TextView senderName;
    private TextView orgUnitName;
    private RelativeLayout layout;


    public AlertChatBannerView(Context context) {
        super(context);
        initView(context);
    }

    public AlertChatBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.alert_chat_banner, this);
        this.context = context;
        layout = (RelativeLayout) findViewById(R.id.layout);
        senderName = (TextView) findViewById(R.id.sender_name);
        alertTypeName = (TextView) findViewById(R.id.alert_type_name);
        orgUnitName = (TextView) findViewById(R.id.org_unit_name);
        alertTypeImage = (ImageView) findViewById(R.id.alert_type);
    }

    public void setAlert(TitanAlert alert) {
        if (alert == null) return;
        // The type name plus the localized alert word, joined by a space and not uppercased.
        String alertType = alert.getAlertTypeName() + " " + getResources().getString(R.string.alert);

        // A sender name N with role R gives "N(R)", with no space before the parenthesis.
        String senderRole = alert.getSenderName() + "(" + alert.getSenderRole() + ")";
        senderName.setText(senderRole);
        alertTypeName.setText(alertType);
        // alert.getOrgUnit() must be non-null here.
        orgUnitName.setText(alert.getOrgUnit().name);
        AlertTypeDrawableFactory.setAlertTypeImageResource(alert.getAlertTypeIcon(), alertTypeImage, true);
    }
}
