/*
 * Shows upload progress as a half-circle ArcProgress plus an optional message text. setup styles
 * the arc once, and callers then drive it through the public progress field.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.lzyzsd.circleprogress.Utils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.TitanUtils;

public class UploadingView extends RelativeLayout {
    private TextView dialogBodyText;

    public ArcProgress progress;

    public UploadingView(Context context) {
        super(context);
        setup();
    }

    public UploadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        inflate(getContext(), R.layout.view_uploading, this);
        dialogBodyText = findViewById(R.id.titan_body_text);
        // The message stays hidden until setMessage supplies one.
        dialogBodyText.setVisibility(View.GONE);
        progress = findViewById(R.id.arc_progress);
        progress.setUnfinishedStrokeColor(ContextCompat.getColor(getContext(), R.color.white));
        progress.setTextColor(ContextCompat.getColor(getContext(), R.color.colorText));
        // 20 sp is converted to pixels with the library's sp2px before it is passed to the arc.
        progress.setTextSize(Utils.sp2px(progress.getResources(), 20));
        progress.setFinishedStrokeColor(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary));

        // An arc angle of 180 degrees draws a half circle.
        progress.setArcAngle(180);
    }

    public void setMessage(String message) {
        // Once called, the text stays visible; nothing in this class hides it again.
        if (dialogBodyText != null) {
            dialogBodyText.setVisibility(View.VISIBLE);
            dialogBodyText.setText(message);
        }
    }

}
