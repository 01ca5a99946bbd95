/*
 * Builds a screening-results card with the user's name, the organisation, a date label, and either
 * a QR image loaded from a URL or a fallback titan image. setup inflates the layout, fills in the
 * texts, shows the fallback, calls downloadThumbnail, and then formats the date. downloadThumbnail
 * hands qrCodeUrl to GlideUtil with two callbacks that swap which image is visible. setQrCodeUrl
 * and setTimestamp store a new value and rerun only their own step.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.TitanUtils;

public class CovidScreeningResultsView extends RelativeLayout {
    private static final String TAG = "CovidScreeningResultsView";
    private String qrCodeUrl;
    private String userName;
    private String orgName;
    private String timestamp;

    /**
     * Set only by the six-argument constructor; setup and the helpers use getContext() instead.
     */
    private Context context;

    private TextView dateView;
    private TextView nameText;
    private TextView orgText;
    private ImageView qrImageView;
    private ImageView titanImageView;
    private TitanQuestionnaire questionnaire;

    public CovidScreeningResultsView(Context context) {
        super(context);
        setup();
    }

    public CovidScreeningResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CovidScreeningResultsView(Context context, TitanQuestionnaire quest, String org,
                                      String user, String url, String time) {
        super(context);
        this.context = context;
        orgName = org;
        userName = user;
        qrCodeUrl = url;
        timestamp = time;
        questionnaire = quest;
        setup();
    }

    private void setup() {
        View.inflate(getContext(), R.layout.view_covid_screening_results, this);
        dateView = findViewById(R.id.date_text);
        nameText = findViewById(R.id.name_text);
        orgText = findViewById(R.id.org_text);
        titanImageView = findViewById(R.id.titan_image);
        qrImageView = findViewById(R.id.qr_image);

        nameText.setText(userName);
        orgText.setText(orgName);
        // The fallback image is visible and the QR image hidden until a load callback changes
        // them.
        titanImageView.setVisibility(VISIBLE);
        qrImageView.setVisibility(GONE);

        downloadThumbnail();

        showTimestamp();
    }

    private void downloadThumbnail(){
        // Without a context there is nothing to load with, so the fallback is kept and no request
        // is made.
        if (getContext()==null) {
            titanImageView.setVisibility(VISIBLE);
            return;
        }

        // A null URL only resets the visibility here; execution still continues to the GlideUtil
        // call below.
        if (qrCodeUrl == null) {
            titanImageView.setVisibility(VISIBLE);
            qrImageView.setVisibility(GONE);
        }

        RequestOptions options = new RequestOptions().fitCenter();

        // The first callback hides the QR image and shows the fallback, and the second does the
        // reverse; only these callbacks decide the final visibility.
        GlideUtil.With(getContext(),
                qrImageView,
                qrCodeUrl,
                options,
                () -> {
                    qrImageView.setVisibility(GONE);
                    titanImageView.setVisibility(VISIBLE);
                },
                () -> {
                    qrImageView.setVisibility(VISIBLE);
                    titanImageView.setVisibility(GONE);
                }
        );
        // Set no matter how the load turns out, so accessibility services can describe the QR
        // image once it is shown.
        qrImageView.setContentDescription(getContext().getResources().getString(R.string.qr_code_image));
    }

    private void showTimestamp() {
        // The default pattern, weekday then month and day with no year, is used when no timestamp
        // is set and the current date is shown.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE\nMMMM dd");
        Date date = new Date();

        // Check to see if we are trying to get time right now or a date for a questionnaire.
        try {
            // A non-empty timestamp switches to a pattern that adds the year and time. If
            // extractDate throws, that pattern has already been set but the date is still the
            // current one, so the current time is shown in the longer format.
            if (StringUtils.isNotEmpty(timestamp)) {
                dateFormat = new SimpleDateFormat("EEEE\nMMMM dd, yyyy\nh:mm a");
                date = TitanUtils.extractDate(timestamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dateView.setText(dateFormat.format(date));
    }

    public void setQrCodeUrl(String url) {
        qrCodeUrl = url;
        downloadThumbnail();
    }

    public void setTimestamp(String t) {
        timestamp = t;
        showTimestamp();
    }
}
