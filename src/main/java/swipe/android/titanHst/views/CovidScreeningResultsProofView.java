/*
 * Shows a proof image with a proof-type title and a user name, and loads the image from a URL
 * through GlideImageLoader, which is handed the image view and a DonutProgress ring styled in
 * setup. The four-argument constructor stores its values before setup runs, so the texts and URL
 * are filled in; the other constructors leave them null. The imageLoaded flag stops loadImage from
 * repeating a finished attempt, and setImageUrl clears that flag and loads again.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.github.lzyzsd.circleprogress.DonutProgress;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.glideMods.GlideImageLoader;

public class CovidScreeningResultsProofView extends RelativeLayout {
    private static final String TAG = "ResultsProofView";

    private Bitmap image;
    /**
     * Stays false until the loader callback runs; it is reset only by setImageUrl.
     */
    private boolean imageLoaded = false;
    private String proofType;
    private String userName;
    private String imageUrl;

    private DonutProgress donutProgress;
    private ImageView proofImage;
    private TextView proofTypeText;
    private TextView nameText;

    public CovidScreeningResultsProofView(Context context) {
        super(context);
        setup();
    }

    public CovidScreeningResultsProofView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CovidScreeningResultsProofView(Context context, String userName, String proofType, String imageUrl) {
        super(context);
        // Assigned before setup() because setup reads userName, proofType and imageUrl.
        this.userName = userName;
        this.proofType = proofType;
        this.imageUrl = imageUrl;
        setup();
    }

    public void setImageUrl(String url) {
        Log.d(TAG, "setImageUrl: " + url);
        imageUrl = url;
        // Cleared first so that loadImage does not return early for the new URL.
        imageLoaded = false;
        loadImage();
    }

    private void setup() {
        Log.d(TAG, "setup");
        View.inflate(getContext(), R.layout.view_covid_screening_results_proof_image, this);

        proofTypeText = findViewById(R.id.proof_type);
        proofTypeText.setText(proofType);
        nameText = findViewById(R.id.name_text);
        nameText.setText(userName);

        proofImage = findViewById(R.id.proof_image);
        donutProgress = findViewById(R.id.donut_progress);
        // Starts hidden; the ring is passed to GlideImageLoader together with the image view.
        donutProgress.setVisibility(GONE);
        donutProgress.setUnfinishedStrokeWidth(0);
        // Falls back to Color.WHITE when no context is available to resolve the resource.
        donutProgress.setUnfinishedStrokeColor(getContext()==null ? Color.WHITE :
                ContextCompat.getColor(getContext(), R.color.white));
        // Canvas angles start at the right and turn clockwise, so 270 starts the progress arc at
        // the top.
        donutProgress.setStartingDegree(270);
        donutProgress.setFinishedStrokeWidth(20);
        donutProgress.setFinishedStrokeColor(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary));
        loadImage();
    }

    public void loadImage() {
        // imageLoaded is set after any finished attempt, failed or not. After that, this method
        // does not load again until setImageUrl sets a new URL.
        if (imageLoaded) return;
        Log.d(TAG, "loadImage: " + imageUrl);
        // The request is marked high priority so the image is not queued behind other loads.
        RequestOptions requestOptions = new RequestOptions().
                priority(Priority.HIGH);
        new GlideImageLoader(proofImage, donutProgress,
                (bitmap, success) -> {
                    image = bitmap;
                    imageLoaded = true;
                    if (!success) Log.e(TAG, "loadImage: ERROR! Could not load image");
                }).load(imageUrl, requestOptions);
    }
}
