/*
 * Asks the user to confirm dialling an emergency number by dragging a thumb along a track. The
 * touch listener measures the horizontal drag from the press point and clamps it to the track. It
 * then moves the thumb and raises the track background's alpha in step with the drag. Releasing at
 * the far end calls the listener and dismisses. Releasing earlier, or a cancelled gesture,
 * animates the thumb back to the start. Both dismiss paths set dialog to null, so a later dismiss
 * does nothing.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import swipe.android.titanHst.R;

public class UnlockSliderDialog extends BaseDialog {
    private ViewGroup unlockSlide;
    private ImageView thumb;
    private String displayableEmergencyPhoneNumber;
    private UnlockSliderPromptListener listener;

    public static UnlockSliderDialog newDialog(Context context, String displayableEmergencyPhoneNumber, UnlockSliderPromptListener listener) {
        UnlockSliderDialog unlockSliderDialog = new UnlockSliderDialog(context);
        unlockSliderDialog.listener = listener;
        unlockSliderDialog.displayableEmergencyPhoneNumber = displayableEmergencyPhoneNumber;

        return unlockSliderDialog;
    }

    private UnlockSliderDialog(Context context) {
        super(context);
    }

    public void show() {
        this.dialog = prepareDialog(R.layout.view_unlock_slider, false);

        if (dialog == null)
            return;

        Window dialogWindow = dialog.getWindow();
        if(dialogWindow == null)
            return;

        Button cancelBtn = (Button) dialogWindow.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(view -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        });
        TextView infoTextView = (TextView) dialogWindow.findViewById(R.id.info_text);
        // Builds the prompt from the string resource, a space, the display number and a question
        // mark.
        String infoText = context.getResources().getText(R.string.are_you_sure_you_want_to_dial) + " " + displayableEmergencyPhoneNumber + "?";
        infoTextView.setText(infoText);

        unlockSlide = (ViewGroup) dialogWindow.findViewById(R.id.unlock_slide);
        thumb = (ImageView) dialogWindow.findViewById(R.id.thumb);
        thumb.setOnTouchListener(this.touchListener);

        try {
            this.dialog.show();
            // Sets the track to its base alpha of 165 when the dialog first appears.
            this.updateSlideColor(0);
        } catch (Exception e) {
            System.out.println("Unable to show dialog.");
            e.printStackTrace();
        }

    }

    /**
     * Maps the drag fraction onto alpha 165 to 255 and caps it at 255. For example, 0.5 gives
     * (int)(0.5 * 90) + 165 = 210, and 1.0 gives 255.
     */
    private void updateSlideColor(float normalizedDisplacement) {
        int colorBase = 165;
        int possibleValues = 255 - colorBase;
        int alpha = (int)(normalizedDisplacement * possibleValues) + colorBase;
        if (alpha > 255) alpha = 255;
        unlockSlide.getBackground().setAlpha(alpha);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Gesture state shared across touch events. maxDistance stays 0 until the first press sets
        // it.
        float maxDistance=0;
        float startX;
        boolean hasReachedEnd=false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // These values are computed before the switch, using the previous gesture's startX and
            // maxDistance. ACTION_DOWN returns without using them, so only later events see values
            // based on the fresh press.
            float xDisplacement = calculateDisplacement(event.getRawX());
            float normalizedDisplacement = xDisplacement / maxDistance;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    hasReachedEnd = false;
                    startX = event.getRawX();
                    // The thumb's travel is the track width minus the thumb width minus a fixed
                    // 13. For example, a track of 600 and a thumb of 100 give 487.
                    maxDistance = unlockSlide.getWidth() - UnlockSliderDialog.this.thumb.getWidth() - 13;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    animateTo(xDisplacement, true);
                    updateSlideColor(normalizedDisplacement);
                    return true;
                case MotionEvent.ACTION_UP:
                    //if we've reached the end... this is a successful unlock
                    if(xDisplacement >= maxDistance && listener != null) {
                        hasReachedEnd = true;
                        listener.handleSlideComplete();
                        dismiss();
                        return true;
                    }
                    // fall through
                case MotionEvent.ACTION_CANCEL:
                    //else, release... we're locked again, set it back!
                    if (!hasReachedEnd){
                        animateTo(0, false);
                    }
                    return true;
                default:
                    // Any other action is passed on as a click and reported as not handled.
                    view.performClick();
                    return false;
            }
        }

        // Clamps the drag to the range 0 to maxDistance. With startX 100, a rawX of 50 gives 0,
        // and a rawX of 700 with a maximum of 487 gives 487.
        private float calculateDisplacement(float newX) {
            float xDisplacement = newX - startX;
            // clamp to the slide track
            if (xDisplacement < 0) {
                xDisplacement = 0;
            } else if (xDisplacement > maxDistance) {
                xDisplacement = maxDistance;
            }
            return xDisplacement;
        }

    };

    /**
     * During a drag the duration is 0 so the thumb follows the finger at once. On release the
     * thumb moves over 100 ms and the track returns to its base alpha.
     */
    private void animateTo(float x, boolean during) {
        int duration = 100;
        if(thumb == null) return;
        if(during) duration=0;
        else
            updateSlideColor(0);
        thumb.animate()
                .translationX(x)
                .setDuration(duration)
                .start();
    }

    /**
     * Sets dialog to null after dismissing, so a second call, or a call after the cancel button,
     * does nothing.
     */
    public void dismiss() {
        if ( dialog != null ) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public interface UnlockSliderPromptListener {
        void handleSlideComplete();
    }
}
