/*
 * Shows three tabs (safe, unsafe and no reply), each made of a label and a count, with one
 * indicator view that slides under the chosen tab. A click on any of the six views moves the
 * indicator to that view and then, if a listener is set, reports which of the three groups was
 * picked. setSafeTab, setUnsafeTab and setNoReplyTab move the indicator without reporting. Counts
 * are pushed in from outside through the three count setters.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import swipe.android.titanHst.R;

/**
 * I will contain all the tab headers for a status report view.
 */

public class StatusReportHeaderView extends PercentRelativeLayout implements View.OnClickListener {
    private TextView safeText;
    private TextView unsafeText;
    private TextView noReplyText;
    private View selectionIndicator;
    private TextView safeCount;
    private TextView unsafeCount;
    private TextView noReplyCount;
    private StatusReportHeaderViewListener listener;

    /**
     * Only this constructor is declared; setup runs here, so every child field is set before any
     * public method can be called.
     */
    public StatusReportHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public void setTabSelectionListener(StatusReportHeaderViewListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the indicator only; the listener is not called.
     */
    public void setSafeTab() {
        alignToView(R.id.safe_text);
    }

    public void setUnsafeTab() {
        alignToView(R.id.unsafe_text);
    }

    public void setNoReplyTab() {
        alignToView(R.id.no_reply_text);
    }

    private void setup() {
        inflate(getContext(), R.layout.status_report_header, this);
        safeText = findViewById(R.id.safe_text);
        unsafeText = findViewById(R.id.unsafe_text);
        noReplyText = findViewById(R.id.no_reply_text);
        safeCount = findViewById(R.id.safe_count);
        unsafeCount = findViewById(R.id.unsafe_count);
        noReplyCount = findViewById(R.id.no_reply_count);
        selectionIndicator = findViewById(R.id.selection);
        // Labels and counts share this one handler, so tapping either part of a tab selects it.
        safeText.setOnClickListener(this);
        unsafeText.setOnClickListener(this);
        noReplyText.setOnClickListener(this);
        safeCount.setOnClickListener(this);
        unsafeCount.setOnClickListener(this);
        noReplyCount.setOnClickListener(this);
    }

    public void setSafeCount(int count) {
        safeCount.setText(String.format("%d", count));
    }

    public void setUnsafeCount(int count) {
        unsafeCount.setText(String.format("%d", count));
    }

    public void setNoReplyCount(int count) {
        noReplyCount.setText(String.format("%d", count));
    }

    @Override
    public void onClick(View v) {
        // The indicator aligns to the clicked view itself, so a click on a count lines it up with
        // the count's edges rather than the label's. This happens even when no listener is set.
        alignToView(v.getId());
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.safe_text:
                listener.safeSelected();
                break;
            case R.id.unsafe_text:
                listener.unsafeSelected();
                break;
            case R.id.no_reply_text:
                listener.noReplySelected();
                break;
            case R.id.safe_count:
                listener.safeSelected();
                break;
            case R.id.unsafe_count:
                listener.unsafeSelected();
                break;
            case R.id.no_reply_count:
                listener.noReplySelected();
                break;
        }
    }

    /**
     * beginDelayedTransition runs before the rule change so ChangeBounds can record the old bounds
     * and animate the indicator to its new ones over 150 ms. The cast holds only while the
     * indicator's layout params are RelativeLayout params.
     */
    private void alignToView(int viewId) {
        ChangeBounds transition = new ChangeBounds();
        transition.setDuration(150);
        TransitionManager.beginDelayedTransition(this, transition);
        RelativeLayout.LayoutParams selectionParams = (RelativeLayout.LayoutParams) selectionIndicator.getLayoutParams();
        selectionParams.removeRule(RelativeLayout.ALIGN_START);
        selectionParams.removeRule(RelativeLayout.ALIGN_END);
        selectionParams.addRule(RelativeLayout.ALIGN_START, viewId);
        selectionParams.addRule(RelativeLayout.ALIGN_END, viewId);
        selectionIndicator.setLayoutParams(selectionParams);
    }

    /**
     * Receives picks made by clicks; each method covers both the label and the count of its group.
     */
    public interface StatusReportHeaderViewListener {
        void safeSelected();

        void unsafeSelected();

        void noReplySelected();
    }

}
