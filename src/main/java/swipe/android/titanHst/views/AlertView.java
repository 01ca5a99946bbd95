/*
 * Builds and shows a modal dialog from the alert_view layout, with a status icon, an optional
 * title and message, and up to six action buttons. Constructors and addAction() fill an ordered
 * list of action slots. show() builds a fresh Dialog through prepareDialog(), reads the first six
 * slots, and picks a button setup based on which leading slots are set. Each button closes the
 * dialog, clears the dialog field and then runs its action's listener. The dialog field is shared
 * by show(), isShowing() and dismiss(), so those methods reflect only the most recent show().
 */
package swipe.android.titanHst.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;

@SuppressWarnings("unused")
public class AlertView {
    /**
     * Used to create each Dialog and to convert the dp heights of the button area into pixels.
     */
    private Context context;
    /**
     * The dialog from the last show(); dismiss() or any button click sets it back to null, and
     * null means this instance has nothing open.
     */
    private Dialog dialog = null;
    private String title;
    private String msg;
    private AlertViewType type;
    /**
     * Title view of the last shown dialog, kept so setTitle() can change the text while it is
     * open; null until show() runs.
     */
    private TextView titleLabel;
    /**
     * Button slots in display order: slot i feeds the i-th action in show(), and a null entry is
     * an empty slot.
     */
    private List<AlertViewAction> actions = new ArrayList<>();
    /**
     * With VERTICAL, show() stacks the buttons and sets the button area height; with null, that
     * step is skipped and the layout keeps its own sizing.
     */
    private AlertViewOrientation orientation = AlertViewOrientation.VERTICAL;
    /**
     * Attached to every dialog that show() creates, so it also fires when a button click or
     * dismiss() closes the dialog.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Starts with no actions; addAction() can append them before show().
     */
    public AlertView(Context context, AlertViewType type, String title, String msg) {
        this.msg = msg;
        this.title = title;
        this.type = type;
        this.context = context;
    }

    /**
     * Stores the given list itself rather than a copy, so addAction() later appends to the
     * caller's list; slots past index 5 are never shown.
     */
    public AlertView(Context context, AlertViewType type, String title, String msg,
                     List<AlertViewAction> actions, AlertViewOrientation orientation) {
        this.msg = msg;
        this.title = title;
        this.type = type;
        this.context = context;
        this.actions = actions;
        this.orientation = orientation;
    }

    /**
     * Puts the single action in slot 1 after a null slot 0, so show() takes the branch that uses
     * only rightTopButton.
     */
    public AlertView(Context context, AlertViewType type, String title, String msg, AlertViewAction action) {
        this.msg = msg;
        this.title = title;
        this.type = type;
        this.context = context;
        actions.add(null);
        actions.add(action);
    }

    /**
     * Slots 0 and 1 are filled; with the default VERTICAL orientation the button area is set to
     * 100 dp.
     */
    public AlertView(Context context, AlertViewType type, String title, String msg, AlertViewAction action1, AlertViewAction action2) {
        this.msg = msg;
        this.title = title;
        this.type = type;
        this.context = context;
        actions.add(action1);
        actions.add(action2);
    }

    public AlertView(Context context, AlertViewType type, String title, String msg, AlertViewAction action1, AlertViewAction action2, AlertViewAction action3) {
        this.msg = msg;
        this.title = title;
        this.type = type;
        this.context = context;
        actions.add(action1);
        actions.add(action2);
        actions.add(action3);
        orientation = AlertViewOrientation.VERTICAL;
    }

    public AlertView(Context context, AlertViewType type, String title, String msg, AlertViewAction action1, AlertViewAction action2, AlertViewAction action3, AlertViewAction action4) {
        this.msg = msg;
        this.title = title;
        this.type = type;
        this.context = context;
        actions.add(action1);
        actions.add(action2);
        actions.add(action3);
        actions.add(action4);
        orientation = AlertViewOrientation.VERTICAL;
    }

    public AlertView(Context context, AlertViewType type, String title, String msg, AlertViewAction action1, AlertViewAction action2, AlertViewAction action3, AlertViewAction action4, AlertViewAction action5) {
        this.msg = msg;
        this.title = title;
        this.type = type;
        this.context = context;
        actions.add(action1);
        actions.add(action2);
        actions.add(action3);
        actions.add(action4);
        actions.add(action5);
        orientation = AlertViewOrientation.VERTICAL;
    }

    public AlertView(Context context, AlertViewType type, String title, String msg, AlertViewAction action1, AlertViewAction action2, AlertViewAction action3, AlertViewAction action4, AlertViewAction action5, AlertViewAction action6) {
        this.msg = msg;
        this.title = title;
        this.type = type;
        this.context = context;
        actions.add(action1);
        actions.add(action2);
        actions.add(action3);
        actions.add(action4);
        actions.add(action5);
        actions.add(action6);
        orientation = AlertViewOrientation.VERTICAL;
    }

    /**
     * Three actions with an orientation chosen by the caller; passing null leaves the button area
     * at its layout size.
     */
    public AlertView(Context context, AlertViewType type, String title, String msg, AlertViewAction action1, AlertViewAction action2, AlertViewAction action3, AlertViewOrientation orientation) {
        this.msg = msg;
        this.title = title;
        this.type = type;
        this.context = context;
        actions.add(action1);
        actions.add(action2);
        actions.add(action3);
        this.orientation = orientation;
    }

    public AlertView(Context context, AlertViewType type, String title, String msg, AlertViewAction action1, AlertViewAction action2, AlertViewOrientation orientation) {
        this.msg = msg;
        this.title = title;
        this.type = type;
        this.context = context;
        actions.add(action1);
        actions.add(action2);
        this.orientation = orientation;
    }

    /**
     * Add an action button to the alert view
     *
     * @param action the action to add.
     * @throws IllegalStateException if there are already six buttons on the alert view
     */
    public void addAction(AlertViewAction action) throws IllegalStateException {
        // Counts every slot, null ones included, so the [null, action] list from the single-action
        // constructor already uses two of the six.
        if (actions.size() >= 6) {
            throw new IllegalStateException("There are already 6 actions!");
        }

        actions.add(action);
    }

    /**
     * Only stored; an open dialog's body is not updated, so the new text appears at the next
     * show().
     */
    public void setMessage(String msg) {
        this.msg = msg;
    }

    public void show() {
        // Each call builds a new Dialog and overwrites the field, so an earlier dialog that is
        // still open can no longer be reached through dismiss().
        dialog = prepareDialog();
        Window window = dialog.getWindow();
        // Without a window the views cannot be looked up, so the method returns without showing
        // anything.
        if (window == null) {
            return;
        }

        // Set before the dialog is shown so the listener also hears closes from the button
        // handlers and from dismiss().
        if (null != this.dismissListener) {
            dialog.setOnDismissListener(this.dismissListener);
        }

        // The views come from the window because prepareDialog() set alert_view as the dialog's
        // content.
        LinearLayout buttonLayout = window.findViewById(R.id.dialog_button_layout);
        ImageView statusImage = window.findViewById(R.id.titan_dialog_status_image);
        TextView titleLabel = window.findViewById(R.id.titan_dialog_title);
        TextView msgLabel = window.findViewById(R.id.titan_dialog_body_text);
        final Button rightTopButton = window.findViewById(R.id.right_bottom_button);
        final Button leftTopButton = window.findViewById(R.id.left_top_button);
        final Button leftBottomButton = window.findViewById(R.id.bottom_bottom_button);
        final Button rightBottomButton = window.findViewById(R.id.bottom_bottom_bottom_button);
        final Button rightRightBottomButton = window.findViewById(R.id.bottom_bottom_bottom_bottom_button);
        final Button leftRightBottomButton = window.findViewById(R.id.bottom_bottom_bottom_bottom_bottom_button);

        // getAction() returns null for slots that were never filled. The click handlers capture
        // these final copies, so actions added after show() do not change the open dialog.
        final AlertViewAction action1 = getAction(0);
        final AlertViewAction action2 = getAction(1);
        final AlertViewAction action3 = getAction(2);
        final AlertViewAction action4 = getAction(3);
        final AlertViewAction action5 = getAction(4);
        final AlertViewAction action6 = getAction(5);

        // Each branch requires a run of non-null actions starting at slot 0, and picks the longest
        // such run. A null in an earlier slot means later actions are not shown. For example, [a,
        // null, c] shows only a.
        if (action1 != null && action2 != null && action3 != null && action4 != null && action5 != null && action6 != null) {
            leftTopButton.setText(action1.title);
            rightTopButton.setText(action2.title);
            leftBottomButton.setText(action3.title);
            rightBottomButton.setText(action4.title);
            rightRightBottomButton.setText(action5.title);
            leftRightBottomButton.setText(action6.title);
            leftTopButton.setVisibility(View.VISIBLE);
            leftBottomButton.setVisibility(View.VISIBLE);
            rightBottomButton.setVisibility(View.VISIBLE);
            rightRightBottomButton.setVisibility(View.VISIBLE);
            leftRightBottomButton.setVisibility(View.VISIBLE);
            leftTopButton.setBackgroundResource(action1.color.drawable());
            rightTopButton.setBackgroundResource(action2.color.drawable());
            leftBottomButton.setBackgroundResource(action3.color.drawable());
            rightBottomButton.setBackgroundResource(action4.color.drawable());
            rightRightBottomButton.setBackgroundResource(action5.color.drawable());
            leftRightBottomButton.setBackgroundResource(action6.color.drawable());

            // The button area height grows by 50 dp per button, so six buttons get 300 dp. With
            // density 2.0 this is 300 * 2.0 + 0.5 = 600.5, truncated to 600 px; the + 0.5 rounds
            // to the nearest pixel. The cast needs the button layout's parent in alert_view to be
            // a RelativeLayout.
            if (orientation == AlertViewOrientation.VERTICAL) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
                lp.height = (int) (300 * context.getResources().getDisplayMetrics().density + 0.5f);
                buttonLayout.setLayoutParams(lp);
                buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else if (action1 != null && action2 != null && action3 != null && action4 != null && action5 != null) {
            leftTopButton.setText(action1.title);
            rightTopButton.setText(action2.title);
            leftBottomButton.setText(action3.title);
            rightBottomButton.setText(action4.title);
            rightRightBottomButton.setText(action5.title);
            leftTopButton.setVisibility(View.VISIBLE);
            leftBottomButton.setVisibility(View.VISIBLE);
            rightBottomButton.setVisibility(View.VISIBLE);
            rightRightBottomButton.setVisibility(View.VISIBLE);
            leftTopButton.setBackgroundResource(action1.color.drawable());
            rightTopButton.setBackgroundResource(action2.color.drawable());
            leftBottomButton.setBackgroundResource(action3.color.drawable());
            rightBottomButton.setBackgroundResource(action4.color.drawable());
            rightRightBottomButton.setBackgroundResource(action5.color.drawable());

            if (orientation == AlertViewOrientation.VERTICAL) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
                // Five buttons get 250 dp; for example, density 1.5 gives 375.5, truncated to 375
                // px.
                lp.height = (int) (250 * context.getResources().getDisplayMetrics().density + 0.5f);
                buttonLayout.setLayoutParams(lp);
                buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else if (action1 != null && action2 != null && action3 != null && action4 != null) {
            leftTopButton.setText(action1.title);
            rightTopButton.setText(action2.title);
            leftBottomButton.setText(action3.title);
            rightBottomButton.setText(action4.title);
            leftTopButton.setVisibility(View.VISIBLE);
            leftBottomButton.setVisibility(View.VISIBLE);
            rightBottomButton.setVisibility(View.VISIBLE);
            leftTopButton.setBackgroundResource(action1.color.drawable());
            rightTopButton.setBackgroundResource(action2.color.drawable());
            leftBottomButton.setBackgroundResource(action3.color.drawable());
            rightBottomButton.setBackgroundResource(action4.color.drawable());

            if (orientation == AlertViewOrientation.VERTICAL) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
                lp.height = (int) (200 * context.getResources().getDisplayMetrics().density + 0.5f);
                buttonLayout.setLayoutParams(lp);
                buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else if (action1 != null && action2 != null && action3 != null) {
            leftTopButton.setText(action1.title);
            rightTopButton.setText(action2.title);
            leftBottomButton.setText(action3.title);
            leftTopButton.setVisibility(View.VISIBLE);
            leftBottomButton.setVisibility(View.VISIBLE);
            leftTopButton.setBackgroundResource(action1.color.drawable());
            rightTopButton.setBackgroundResource(action2.color.drawable());
            leftBottomButton.setBackgroundResource(action3.color.drawable());

            if (orientation == AlertViewOrientation.VERTICAL) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
                lp.height = (int) (150 * context.getResources().getDisplayMetrics().density + 0.5f);
                buttonLayout.setLayoutParams(lp);
                buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else if (action1 != null && action2 != null) {
            leftTopButton.setText(action1.title);
            rightTopButton.setText(action2.title);
            leftTopButton.setVisibility(View.VISIBLE);
            leftTopButton.setBackgroundResource(action1.color.drawable());
            rightTopButton.setBackgroundResource(action2.color.drawable());
            leftBottomButton.setVisibility(View.GONE);

            if (orientation == AlertViewOrientation.VERTICAL) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
                // Two buttons get 100 dp, the smallest stacked height.
                lp.height = (int) (100 * context.getResources().getDisplayMetrics().density + 0.5f);
                buttonLayout.setLayoutParams(lp);
                buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else if (action2 != null) {
            rightTopButton.setText(action2.title);
            leftTopButton.setVisibility(View.GONE);
            leftBottomButton.setVisibility(View.GONE);
            rightTopButton.setBackgroundResource(action2.color.drawable());
        } else if (action1 != null) {
            leftTopButton.setText(action1.title);
            leftTopButton.setVisibility(View.VISIBLE);
            leftTopButton.setBackgroundResource(action1.color.drawable());
            rightTopButton.setVisibility(View.GONE);
            leftBottomButton.setVisibility(View.GONE);
        }

        // WARNING uses the stop drawable, and a null type hides the icon, so an alert can be shown
        // without one.
        if (type == AlertViewType.SUCCESS) {
            statusImage.setImageResource(R.drawable.success);
        } else if (type == AlertViewType.ERROR) {
            statusImage.setImageResource(R.drawable.error);
        } else if (type == AlertViewType.INFO) {
            statusImage.setImageResource(R.drawable.info);
        } else if (type == AlertViewType.WARNING) {
            statusImage.setImageResource(R.drawable.stop);
        } else if (type == null) {
            statusImage.setVisibility(View.GONE);
        }

        // A title that is null, empty or only whitespace hides the label; for example, "  " trims
        // to length 0.
        if (title != null && title.trim().length() != 0) {
            titleLabel.setText(title);
            // The label is stored in both branches so setTitle() can reach it. setText does not
            // change visibility, so a title hidden here stays hidden after setTitle().
            this.titleLabel = titleLabel;
        } else {
            titleLabel.setVisibility(View.GONE);
            this.titleLabel = titleLabel;
        }

        // A null message hides the body, but an empty string still leaves the label visible.
        if (msg != null) {
            msgLabel.setText(msg);
            // Lets a long body scroll inside the label; Linkify then turns web addresses and phone
            // numbers in the text into tappable links.
            msgLabel.setMovementMethod(new ScrollingMovementMethod());
            Linkify.addLinks(msgLabel, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        } else {
            msgLabel.setVisibility(View.GONE);
        }

        // Each handler closes and clears the dialog before calling its listener, so a listener
        // that calls show() again gets a new dialog that this handler will not clear. A null
        // listener, as from okAction(), just closes the alert.
        leftTopButton.setOnClickListener(view -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if (action1 != null && action1.listener != null) {
                action1.listener.actionSelected();
            }
        });

        rightTopButton.setOnClickListener(view -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if (action2 != null && action2.listener != null) {
                action2.listener.actionSelected();
            }
        });

        leftBottomButton.setOnClickListener(view -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if (action3 != null && action3.listener != null) {
                action3.listener.actionSelected();
            }
        });

        rightBottomButton.setOnClickListener(view -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if (action4 != null && action4.listener != null) {
                action4.listener.actionSelected();
            }
        });

        // Handlers are attached to all six buttons even when a slot is empty; an empty slot's
        // handler only closes the dialog.
        rightRightBottomButton.setOnClickListener(view -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if (action5 != null && action5.listener != null) {
                action5.listener.actionSelected();
            }
        });

        leftRightBottomButton.setOnClickListener(view -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if (action6 != null && action6.listener != null) {
                action6.listener.actionSelected();
            }
        });

        // Overrides the true set in prepareDialog(), so the back key does not close the alert.
        // With touch-outside closing also off, it closes through its buttons or dismiss().
        dialog.setCancelable(false);
        // If showing throws, dismiss() clears the field, so isShowing() reports false instead of
        // pointing at a dialog that never appeared.
        try {
            dialog.show();
        } catch (Exception e) {
            System.out.println("Unable to show dialog.");
            e.printStackTrace();
            dismiss();
        }
    }

    /**
     * An index past the end of the list throws IndexOutOfBoundsException, which is caught and
     * turned into null; show() treats that as an unfilled slot.
     */
    private AlertViewAction getAction(int id) {
        AlertViewAction action;
        try {
            action = actions.get(id);
        } catch (Exception e) {
            action = null;
        }
        return action;
    }

    /**
     * Returns false once dismiss() or a button click has cleared the field; otherwise returns
     * whatever the current dialog reports.
     */
    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }

        return false;
    }

    /**
     * Calls after the first do nothing, because the field is cleared.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Stores the title for the next show() and, if a dialog has been shown, updates its label
     * right away.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleLabel != null) {
            titleLabel.setText(title);
        }
    }

    /**
     * Takes effect only if set before show(), because show() attaches it to the dialog it creates.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Also assigns the field; show() then assigns the same object again.
     */
    private Dialog prepareDialog() {
        dialog = new Dialog(context);
        Window window = dialog.getWindow();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Must come before setContentView(), because Android rejects window feature requests once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_view);
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        // The window is sized to the layout's content. The transparent background replaces the
        // theme's window background, so only the layout's own backgrounds are drawn.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public enum AlertViewType {
        SUCCESS,
        ERROR,
        INFO,
        WARNING
    }

    public interface AlertActionListener {
        void actionSelected();
    }

    /**
     * The only value: show() stacks the buttons when orientation equals it, and a null orientation
     * leaves the layout unchanged.
     */
    public enum AlertViewOrientation {
        VERTICAL
    }

    public enum AlertViewActionColor {
        RED,
        BLUE;

        /**
         * BLUE maps to button_blue, and RED, the only other value, maps to button_red.
         */
        public int drawable() {
            return this == BLUE ? R.drawable.button_blue : R.drawable.button_red;
        }
    }

    /**
     * Holds one button's label, background colour and click callback; the colour defaults to BLUE
     * and the listener may be null.
     */
    public static class AlertViewAction {
        public final String title;
        private AlertViewActionColor color = AlertViewActionColor.BLUE;
        private AlertActionListener listener;

        public AlertViewAction(String title, AlertActionListener listener) {
            this.title = title;
            this.listener = listener;
        }

        /**
         * A null colour keeps the BLUE default.
         */
        public AlertViewAction(String title, AlertActionListener listener, AlertViewActionColor color) {
            this.title = title;
            this.listener = listener;
            if (color != null) {
                this.color = color;
            }
        }

        public void setColor(AlertViewActionColor color) {
            this.color = color;
        }

        /**
         * The factories without a listener give buttons that only close the alert.
         */
        public static AlertViewAction okAction(Context context) {
            String okLabel = context.getResources().getString(R.string.ok);
            return new AlertViewAction(okLabel, null);
        }

        public static AlertViewAction dismissAction(Context context) {
            String dismissLabel = context.getResources().getString(R.string.dismiss);
            return new AlertViewAction(dismissLabel, null);
        }

        public static AlertViewAction cancelAction(Context context) {
            String cancelLabel = context.getResources().getString(R.string.cancel);
            return new AlertViewAction(cancelLabel, null);
        }

        /**
         * Gives the same result as the two-argument constructor with a cancel label and this
         * listener; the listener runs after the dialog has been dismissed.
         */
        public static AlertViewAction cancelAction(Context context, AlertActionListener listener) {
            String cancelLabel = context.getResources().getString(R.string.cancel);
            AlertViewAction alertViewAction = new AlertViewAction(cancelLabel, null);
            alertViewAction.setListener(listener);
            return alertViewAction;
        }

        /**
         * Cancel label on a red background, with no listener.
         */
        public static AlertViewAction redCancelAction(Context context) {
            String cancelLabel = context.getResources().getString(R.string.cancel);
            return new AlertViewAction(cancelLabel, null, AlertViewActionColor.RED);
        }

        public void setListener(AlertActionListener listener) {
            this.listener = listener;
        }
    }
}
