/*
 * A compound view that shows an alert's org unit and type above chat, audio and video icons, whose
 * taps are passed to a listener. setup inflates the layout and fills the name texts once, from the
 * alert given at construction. The two constructors without an alert therefore show empty names
 * and have no listener. updateAlert later swaps the alert, toggles the audio pulse for an active
 * conference and refreshes the unread badge, but it does not rewrite the name texts.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanUtils;

public class ActiveAlertInformationView extends RelativeLayout {

    private TitanAlert alert;
    private ActiveAlertInformationViewListener listener;
    /**
     * Public and hidden at setup; nothing in this class shows it, so a caller that uses it must
     * set its text and visibility.
     */
    public TextView alertPageCount;
    private ImageView chatIconBadge;
    private ImageView audioPulseImage;

    public interface ActiveAlertInformationViewListener {
        void chatSelected();
        void audioSelected();
        void videoSelected();
    }

    public ActiveAlertInformationView(Context context, TitanAlert alert, ActiveAlertInformationViewListener listener) {
        super(context);
        this.alert = alert;
        this.listener = listener;
        setup();
    }

    public ActiveAlertInformationView(Context context) {
        super(context);
        setup();
    }

    public ActiveAlertInformationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * The name texts and the first pulse read alert, so the constructor sets the fields before
     * calling this. The click lambdas read listener at tap time.
     */
    private void setup() {
        inflate(getContext(), R.layout.view_active_alert_information, this);

        TextView orgUnitName = (TextView) findViewById(R.id.org_unit_name);
        orgUnitName.setText(getOrgUnitName());
        TextView alertTypeName = (TextView) findViewById(R.id.alert_type_name);
        alertTypeName.setText(getAlertTypeName());

        alertPageCount = (TextView) findViewById(R.id.alert_page_count);
        alertPageCount.setVisibility(GONE);

        ImageView chatIcon = (ImageView) findViewById(R.id.chat_icon);
        chatIconBadge = (ImageView) findViewById(R.id.badge_view_chat_icon);
        ImageView audioIcon = (ImageView) findViewById(R.id.audio_icon);
        audioPulseImage = (ImageView) findViewById(R.id.audio_pulse);
        ImageView videoIcon = (ImageView) findViewById(R.id.video_icon);

        // With accessibility features or negative colors on, the icon drawables are tinted with
        // the theme's colorPrimary; otherwise any earlier tint is cleared.
        if (TitanUtils.getAccessibilityFeaturesEnabled(getContext()) ||
                TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            chatIcon.getDrawable().setColorFilter(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            audioIcon.getDrawable().setColorFilter(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            videoIcon.getDrawable().setColorFilter(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        } else {
            chatIcon.getDrawable().clearColorFilter();
            audioIcon.getDrawable().clearColorFilter();
            videoIcon.getDrawable().clearColorFilter();
        }

        chatIcon.setOnClickListener((v) -> {
            if (listener != null) {
                listener.chatSelected();
            }
        });

        audioIcon.setOnClickListener((v) -> {
            if (listener != null) {
                listener.audioSelected();
            }
        });

        videoIcon.setOnClickListener((v) -> {
            if (listener != null) {
                listener.videoSelected();
            }
        });

        // Only the pulse is set here; the unread badge stays in its layout state until updateAlert
        // runs.
        if (alert != null) {
            pulseAudioCall(alert.hasConference());
        }
    }

    /**
     * newAlert must be non-null. The unread count is turned into text, so 3 shows a badge with "3"
     * and 0 hides the badge.
     */
    public void updateAlert(TitanAlert newAlert) {
        this.alert = newAlert;
        pulseAudioCall(newAlert.hasConference());
        setChatIconBadgeView(String.valueOf(newAlert.getUnreadMessages()));
    }

    /**
     * Starts an endless one-second fade between 0.2 and 0.7 alpha, reversing each cycle, only when
     * pulse is true and no animation is attached. Repeated true calls therefore do not restart it.
     * false hides the image and removes the animation.
     */
    public void pulseAudioCall(boolean pulse) {
        if (audioPulseImage == null) return;
        if ((audioPulseImage.getAnimation() == null & pulse)) {
            audioPulseImage.setVisibility(VISIBLE);
            AlphaAnimation anim =  new AlphaAnimation(0.2f, 0.7f);
            anim.setDuration(1000);
            anim.setFillAfter(true);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            audioPulseImage.startAnimation(anim);
        } else if (!pulse) {
            audioPulseImage.setVisibility(INVISIBLE);
            audioPulseImage.clearAnimation();
        }
    }

    /**
     * Null, blank or "0" after trimming hides the badge; any other text, such as "12", is drawn as
     * a red badge showing that text.
     */
    private void setChatIconBadgeView(String count) {
        if (chatIconBadge == null) return;
        if (count == null || count.trim().length() == 0 || count.trim().equals("0")) {
            chatIconBadge.setVisibility(GONE);
            return;
        }

        TitanBadgeDrawable drawable = new TitanBadgeDrawable.Builder()
                .badgeColor(ContextCompat.getColor(getContext(), R.color.titanRed))
                .text(count).build();
        chatIconBadge.setVisibility(VISIBLE);
        chatIconBadge.setImageDrawable(drawable);
    }

    /**
     * Returns an empty string without an alert. Otherwise a type named "fire" becomes "FIRE
     * ALERT", uppercased with the default locale.
     */
    private String getAlertTypeName() {
        if (alert == null) {
            return "";
        }
        return alert.getAlertTypeName().toUpperCase() + " ALERT";
    }

    private String getOrgUnitName() {
        if (alert == null) {
            return "";
        }
        // alert.getOrgUnit() must be non-null here.
        return alert.getOrgUnit().name;
    }
}
