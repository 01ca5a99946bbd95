/*
 * Builds both tabs in code rather than from a layout file, each an equal-width column holding a
 * title row above a thin indicator line. styleTabs restyles the two tabs together, so exactly one
 * looks selected. selectFirstTab and selectSecondTab add the listener call, which the initial
 * styling in setup leaves out. Taps reach onClick through each tab layout's click listener and are
 * routed by the tab's view id.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.TitanBadgeDrawable;

/**
 * Two tabs side by side, each a title with an optional red badge and a line under the selected
 * one. Selecting a tab, by tap or in code, restyles both and tells the listener. The first tab
 * starts selected.
 */
public class DoubleTabView extends LinearLayout implements View.OnClickListener {

    public interface DoubleTabListener {
        void selectedFirstTab();

        void selectedSecondTab();
    }

    private DoubleTabListener listener;
    private Tab firstTab;
    private Tab secondTab;

    public DoubleTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        setOrientation(HORIZONTAL);
        firstTab = new Tab(R.id.first_tab_layout);
        secondTab = new Tab(R.id.second_tab_layout);
        // A width of 0 with weight 1 splits the row into two equal halves, however long the titles
        // are.
        addView(firstTab.layout, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        addView(secondTab.layout, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        // Only styles the tabs; no listener can be set yet, and none is called.
        styleTabs(true);
    }

    public void setTabListener(DoubleTabListener listener) {
        this.listener = listener;
    }

    public void setTabTitles(String firstTitle, String secondTitle) {
        firstTab.title.setText(firstTitle);
        secondTab.title.setText(secondTitle);
    }

    /**
     * Null, blank or "0" hides the badge.
     */
    public void setupBadgeViewFirstTab(String badge) {
        firstTab.setBadge(badge);
    }

    public void setupBadgeViewSecondTab(String badge) {
        secondTab.setBadge(badge);
    }

    /**
     * Calls the listener even when this tab was already selected.
     */
    public void selectFirstTab() {
        styleTabs(true);
        if (listener != null) {
            listener.selectedFirstTab();
        }
    }

    public void selectSecondTab() {
        styleTabs(false);
        if (listener != null) {
            listener.selectedSecondTab();
        }
    }

    /**
     * Takes either tab's layout; any other view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // These are the ids given to each tab layout in setup, so only a tap on a whole tab
        // matches.
        if (view.getId() == R.id.first_tab_layout) {
            selectFirstTab();
        } else if (view.getId() == R.id.second_tab_layout) {
            selectSecondTab();
        }
    }

    private void styleTabs(boolean firstSelected) {
        firstTab.setSelected(firstSelected);
        secondTab.setSelected(!firstSelected);
    }

    /**
     * An inner, non-static class: it uses the outer view's context and resources and registers the
     * outer view as its click listener.
     */
    private class Tab {
        final LinearLayout layout;
        final TextView title;
        final ImageView badge;
        final View indicator;

        Tab(int id) {
            Context context = getContext();
            float density = getResources().getDisplayMetrics().density;

            layout = new LinearLayout(context);
            layout.setId(id);
            layout.setOrientation(VERTICAL);
            // Keeps each tab at least 48dp tall, which is 96 px at density 2.0.
            layout.setMinimumHeight(Math.round(48 * density));
            layout.setOnClickListener(DoubleTabView.this);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            // A height of 0 with weight 1 gives the title row all the height left after the 2dp
            // indicator, so the line sits at the bottom.
            layout.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setGravity(Gravity.CENTER);
            row.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            badge = new ImageView(context);
            LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            badgeParams.leftMargin = Math.round(6 * density);
            badge.setVisibility(GONE);
            row.addView(badge, badgeParams);

            indicator = new View(context);
            indicator.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            layout.addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(2 * density)));
        }

        void setSelected(boolean selected) {
            int color = ContextCompat.getColor(getContext(), selected ? R.color.colorText : R.color.gray);
            title.setTextColor(color);
            title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            // INVISIBLE rather than GONE keeps the line's 2dp, so switching tabs does not shift
            // the title.
            indicator.setVisibility(selected ? VISIBLE : INVISIBLE);
            // A ViewGroup passes its selected state on to its children, so selector drawables
            // inside the tab follow it.
            layout.setSelected(selected);
        }

        void setBadge(String text) {
            // The text is trimmed, so " 0 " also hides the badge; any other text, such as "12" or
            // "new", is drawn as given.
            if (text == null || text.trim().length() == 0 || text.trim().equals("0")) {
                badge.setVisibility(GONE);
                return;
            }
            // Builds a new red badge drawable with the given text on each call.
            badge.setImageDrawable(new TitanBadgeDrawable.Builder()
                    .badgeColor(ContextCompat.getColor(getContext(), R.color.titanRed))
                    .text(text)
                    .build());
            badge.setVisibility(VISIBLE);
        }
    }
}
