/*
 * Draws a row of page indicator dots, one ImageView per page, with the selected dot enabled and
 * fully opaque and the rest at 0.2 alpha. setNumberOfDots rebuilds the row and selectDotAtIndex
 * moves the selection; both end in updateColors. That method tints the dots with the theme's
 * primary color, or black under negative-colors accessibility, and gives the selected dot white or
 * primary. The use_white attribute, read in the two-argument constructor, chooses white for the
 * selected dot.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.TitanUtils;

public class PageDotsView extends LinearLayout {
    private static final String TAG = PageDotsView.class.getSimpleName();
    private List<ImageView> dots;
    private Context context;
    int selectedDotIndex = 0;
    /**
     * False unless the use_white attribute is set, so the one-argument constructor never uses
     * white dots.
     */
    private Boolean useWhiteDots = false;

    public PageDotsView(Context context) {
        super(context);
        dots = new ArrayList<>();
        this.context = context;
    }

    public PageDotsView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        dots = new ArrayList<>();
        this.context = context;

        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.PageDotsView ); //Attribute initialization
        useWhiteDots  = a.getBoolean(R.styleable.PageDotsView_use_white, false );
        Log.d(TAG, "PageDotsView: useWhiteDots: " + useWhiteDots);
        a.recycle();
    }

    /**
     * Old dots are removed before new ones are added, so repeated calls do not pile up views; a
     * count of 0 leaves an empty row.
     */
    public void setNumberOfDots(int count){
        for(ImageView dot : dots){
            removeView(dot);
        }
        dots.clear();

        for(int ii = 0; ii < count; ii++){
            ImageView dot = new ImageView(context);
            dot.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.dot_selector));
            // Only the first dot is enabled and opaque here; selectedDotIndex keeps its previous
            // value, which updateColors uses for the tint.
            boolean bool = (ii == 0);
            dot.setEnabled(bool);
            dot.setAlpha(bool ? 1f : 0.2f);
            int dimensionInt = (int) context.getResources().getDimension(R.dimen.dot_size);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dimensionInt, dimensionInt);
            // Margins are raw pixels, 10 on each side.
            layoutParams.setMarginStart(10);
            layoutParams.setMarginEnd(10);
            dot.setLayoutParams(layoutParams);
            dots.add(dot);
            addView(dot);
        }
        updateColors();
    }


    public void selectDotAtIndex(int index){
        // Out-of-range indices are ignored, leaving the selection unchanged.
        if(index < 0 ||index >= dots.size()){
            return;
        }
        selectedDotIndex = index;
        for(int ii = 0; ii < dots.size(); ii++){
            dots.get(ii).setEnabled (ii == index);
            dots.get(ii).setAlpha((ii == index) ? 1f : 0.2f);
        }

        updateColors();
    }

    private void updateColors(){
        if(dots == null || dots.size() == 0){
            return;
        }
        for(int ii = 0; ii < dots.size(); ii++){
            if(TitanUtils.isAccessibilityNegativeColorsEnabled()){
                dots.get(ii).setColorFilter(ContextCompat.getColor(context, R.color.black));
            } else if(useWhiteDots !=null && useWhiteDots){
                Log.d(TAG, "updateColors: use custom color. ID: " + useWhiteDots);
            }
            else {
                Log.d(TAG, "updateColors: use primary color. ID: " + useWhiteDots);

                dots.get(ii).setColorFilter(TitanUtils.getTitanColor(context, R.attr.colorPrimary));
            }
        }
        // After the dot count shrinks, a stale index is clamped to the last dot and this pass
        // returns without tinting it; index 4 with 3 dots becomes 2.
        if(selectedDotIndex >= dots.size()){
            selectedDotIndex = dots.size() - 1;
            return;
        }
        if(useWhiteDots !=null && useWhiteDots){
            dots.get(selectedDotIndex).setColorFilter(context.getColor(R.color.white));
        }
        else{
            dots.get(selectedDotIndex).setColorFilter(TitanUtils.getTitanColor(context, R.attr.colorPrimary));
        }
    }

    public int getNumberOfDots(){
        return dots == null ? 0 : dots.size();
    }
}
