/*
 * A dialog fragment that shows a status icon, an optional title and message, and up to six
 * buttons, each tied to an AlertViewAction whose listener runs after the dialog closes. The static
 * newInstance overloads create a fresh fragment and fill its fields directly. onCreateView then
 * inflates the layout, chooses how many buttons to show from the leading run of non-null actions,
 * fills in the icon, title and message, wires the click handlers and shows the fragment's own
 * dialog. The dialog field is shared by onCreateView, the click handlers, dismiss and isShowing,
 * and it is set to null after the first dismissal. setAllowLinks and setOnDismissListener only
 * take effect if called before the view is created.
 */
package swipe.android.titanHst.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import swipe.android.titanHst.R;

/**
 * Buttons map to fixed layout ids by slot: first to left_top_button, second to
 * right_bottom_button, and third to sixth to the bottom_… buttons in order.
 */
public class AlertViewDialogFragment extends DialogFragment {

	/**
	 * Selects the status image in onCreateView; a null type hides the image.
	 */
	private AlertViewType type;
	private String title;
	private String msg;
	private Context context;
	private AlertViewAction firstAction;
	private AlertViewAction secondAction;
	private AlertViewAction thirdAction;
	private AlertViewAction fourthAction;
	private AlertViewAction fifthAction;
	private AlertViewAction sixthAction;

	/**
	 * Kept after onCreateView so setTitle can update the visible label later.
	 */
	private TextView titleLabel;

	/**
	 * The fragment's own dialog, captured by prepareDialog; every dismissal path nulls it, so a
	 * second dismissal does nothing and isShowing reports false.
	 */
	private Dialog dialog = null;
	/**
	 * WARNING is drawn with the stop image, and the other three each use the image of the same
	 * name.
	 */
	public enum AlertViewType {
		SUCCESS,
		ERROR,
		INFO,
		WARNING
	}
	// whether URLs and phone numbers in the message become links
	private boolean allowLinks = false;

	/**
	 * Attached to the dialog only in onCreateView, and only when non-null at that moment.
	 */
	private DialogInterface.OnDismissListener dismissListener;

	/**
	 * VERTICAL is the only value; when it is set, the matching button branch resizes the button
	 * container and stacks it vertically.
	 */
	private AlertViewOrientation orientation = AlertViewOrientation.VERTICAL;

	private List<AlertViewAction> actions;

	public enum AlertViewOrientation {
		VERTICAL
	}

	public enum AlertViewActionColor {
		RED,
		BLUE;

		/**
		 * BLUE gives button_blue and every other value (RED) gives button_red.
		 */
		public int drawable() {
			if(this == AlertViewActionColor.BLUE) {
				return R.drawable.button_blue;
			} else {
				return R.drawable.button_red;
			}
		}
	}

	/**
	 * Describes one button: its text, an optional listener and a background color; a null listener
	 * makes the button only close the dialog.
	 */
	public static class AlertViewAction {
		// Title for the button
		public final String title;

		public AlertActionListener listener;

		/**
		 * Blue unless the three-argument constructor or setColor supplies another value.
		 */
		public AlertViewActionColor color = AlertViewActionColor.BLUE;

		public AlertViewAction(String title, AlertActionListener listener) {
			super();
			this.title = title;
			this.listener = listener;
		}

		public AlertViewAction(String title, AlertActionListener listener, AlertViewActionColor color) {
			super();
			this.title = title;
			this.listener = listener;
			// A null color leaves the blue default in place rather than storing null.
			if(color != null)
				this.color = color;
		}

		public void setColor(AlertViewActionColor color) { this.color = color; }

		/**
		 * Same cancel text as cancelAction, but with a red background and no listener, so tapping
		 * it just closes the dialog.
		 */
		public static AlertViewAction redCancelAction(Context context) {
			String title = context.getResources().getString(R.string.cancel);
			return new AlertViewAction(title, null, AlertViewActionColor.RED);
		}

		public static AlertViewAction cancelAction(Context context) {
			String title = context.getResources().getString(R.string.cancel);
			return new AlertViewAction(title, null);
		}

		/**
		 * Like the other factories, this reads its text from string resources, so the context must
		 * have resources available.
		 */
		public static AlertViewAction dismissAction(Context context) {
			String title = context.getResources().getString(R.string.dismiss);
			return new AlertViewAction(title, null);
		}

		public static AlertViewAction okAction(Context context) {
			String title = context.getResources().getString(R.string.ok);
			return new AlertViewAction(title, null);
		}

		public void setListener(AlertActionListener listener) {
			this.listener = listener;
		}



	}

	/**
	 * Called by the click handlers after the dialog has been dismissed, on the thread that handles
	 * the click.
	 */
	public interface AlertActionListener {
		/**
		 * A method to implement to process user selection in the alert view.
		 */
		public void actionSelected();
	}

	// OK dialog
	public static AlertViewDialogFragment newInstance(Context context, AlertViewType type, String title, String msg, AlertViewAction okButton) {
		// The single button goes into the second slot with firstAction left null, so onCreateView
		// reaches its last branch: the button appears on right_bottom_button while the left and
		// third buttons are hidden.
		AlertViewDialogFragment f = new AlertViewDialogFragment();	    
		f.msg = msg;
		f.title = title;
		f.type = type;
		f.context = context;
		f.firstAction = null;
		f.secondAction = okButton;
		return f;
	}
	// Cancel/ok dialog
	public static AlertViewDialogFragment newInstance(Context context, AlertViewType type, String title, String msg, AlertViewAction cancelButton, AlertViewAction okButton) {
		AlertViewDialogFragment f = new AlertViewDialogFragment();	    
		f.msg = msg;
		f.title = title;
		f.type = type;
		f.context = context;
		// Cancel goes on left_top_button and OK on right_bottom_button, through the two-button
		// branch.
		f.firstAction = cancelButton;
		f.secondAction = okButton;	
		return f;
	}

	// Cancel/ok dialog
	public static AlertViewDialogFragment newInstance(Context context, AlertViewType type, String title, String msg, AlertViewAction cancelButton, AlertViewAction okButton, AlertViewOrientation orientation) {
		AlertViewDialogFragment f = new AlertViewDialogFragment();	    
		f.msg = msg;
		f.title = title;
		f.type = type;
		f.context = context;
		f.firstAction = cancelButton;
		f.secondAction = okButton;
		// If orientation is null, the buttons are still shown but the container keeps its layout
		// height and direction.
		f.orientation = orientation;
		return f;
	}

	public static AlertViewDialogFragment newInstance(Context context, AlertViewType type, String title, String msg, AlertViewAction topButton, AlertViewAction middleButton, AlertViewAction bottomButton, AlertViewOrientation orientation) {
		AlertViewDialogFragment f = new AlertViewDialogFragment();	    
		f.msg = msg;
		f.title = title;
		f.type = type;
		f.context = context;
		f.firstAction = topButton;
		f.secondAction = middleButton;
		// Top, middle and bottom land on left_top_button, right_bottom_button and
		// bottom_bottom_button, through the three-button branch.
		f.thirdAction = bottomButton;
		f.orientation = orientation;
		return f;
	}

	public static AlertViewDialogFragment newInstance(Context context, AlertViewType type, String title, String msg, AlertViewAction topButton, AlertViewAction middleButton, AlertViewAction bottomButton) {
		AlertViewDialogFragment f = new AlertViewDialogFragment();
		f.msg = msg;
		f.title = title;
		f.type = type;
		f.context = context;
		f.firstAction = topButton;
		f.secondAction = middleButton;
		f.thirdAction = bottomButton;
		// Same as the overload above, with the orientation fixed to VERTICAL.
		f.orientation = AlertViewOrientation.VERTICAL;
		return f;
	}

	public static AlertViewDialogFragment newInstance(Context context, AlertViewType type, String title, String msg, AlertViewAction firstAction, AlertViewAction secondAction, AlertViewAction thirdAction, AlertViewAction fourthAction) {
		AlertViewDialogFragment f = new AlertViewDialogFragment();
		f.msg = msg;
		f.title = title;
		f.type = type;
		f.context = context;
		f.firstAction = firstAction;
		f.secondAction = secondAction;
		f.thirdAction = thirdAction;
		f.fourthAction = fourthAction;
		// Four buttons; the fourth uses bottom_bottom_bottom_button.
		f.orientation = AlertViewOrientation.VERTICAL;
		return f;
	}

	public static AlertViewDialogFragment newInstance(Context context, AlertViewType type, String title, String msg, AlertViewAction firstAction, AlertViewAction secondAction, AlertViewAction thirdAction, AlertViewAction fourthAction, AlertViewAction fifthAction) {
		AlertViewDialogFragment f = new AlertViewDialogFragment();
		f.msg = msg;
		f.title = title;
		f.type = type;
		f.context = context;
		f.firstAction = firstAction;
		f.secondAction = secondAction;
		f.thirdAction = thirdAction;
		f.fourthAction = fourthAction;
		f.fifthAction = fifthAction;
		f.orientation = AlertViewOrientation.VERTICAL;
		return f;
	}

	public static AlertViewDialogFragment newInstance(Context context, AlertViewType type, String title, String msg, AlertViewAction firstAction, AlertViewAction secondAction, AlertViewAction thirdAction, AlertViewAction fourthAction, AlertViewAction fifthAction, AlertViewAction sixthAction) {
		AlertViewDialogFragment f = new AlertViewDialogFragment();
		f.msg = msg;
		f.title = title;
		f.type = type;
		f.context = context;
		f.firstAction = firstAction;
		f.secondAction = secondAction;
		f.thirdAction = thirdAction;
		f.fourthAction = fourthAction;
		f.fifthAction = fifthAction;
		// Six buttons, the most this fragment can show.
		f.sixthAction = sixthAction;
		f.orientation = AlertViewOrientation.VERTICAL;
		return f;
	}

	public static AlertViewDialogFragment newInstance(Context context, AlertViewType type, String title, String msg, List<AlertViewAction> actions, AlertViewOrientation orientation) {
		AlertViewDialogFragment f = new AlertViewDialogFragment();
		f.msg = msg;
		f.title = title;
		f.type = type;
		f.context = context;
		f.firstAction = null;
		f.secondAction = null;
		f.thirdAction = null;
		f.actions = actions;
		f.orientation = orientation;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState) {
	    // Inflated without attaching to container; the returned view becomes the dialog's content.
	    View v = inflater.inflate(R.layout.alert_view, container, false);

	    // view setup
	    dialog = prepareDialog();
	    // The dialog from prepareDialog must exist here; a dismiss listener set after this point
	    // is never attached.
	    if(dismissListener != null) {
	    	dialog.setOnDismissListener(dismissListener);
	    }
	    LinearLayout buttonContainer = (LinearLayout) v.findViewById(R.id.dialog_button_layout);
	    ImageView statusImage = (ImageView) v.findViewById(R.id.titan_dialog_status_image);
	    TextView titleLabel = (TextView) v.findViewById(R.id.titan_dialog_title);
	    TextView msgLabel = (TextView) v.findViewById(R.id.titan_dialog_body_text);
	    Button okButton = (Button) v.findViewById(R.id.right_bottom_button);
	    Button cancelButton = (Button) v.findViewById(R.id.left_top_button);
	    Button thirdButton = (Button) v.findViewById(R.id.bottom_bottom_button);
	    Button fourthButton = (Button) v.findViewById(R.id.bottom_bottom_bottom_button);
	    Button fifthButton = (Button) v.findViewById(R.id.bottom_bottom_bottom_bottom_button);
	    Button sixthButton = (Button) v.findViewById(R.id.bottom_bottom_bottom_bottom_bottom_button);
	    
		// Branches are tried from six buttons down, and each needs every slot up to its count to
		// be non-null. For example, with first, second and fourth set but third null, the
		// two-button branch runs and the fourth action is never shown.
		if(firstAction != null && secondAction != null && thirdAction != null && fourthAction != null && fifthAction != null && sixthAction != null) {
			cancelButton.setText(firstAction.title);
			okButton.setText(secondAction.title);
			thirdButton.setText(thirdAction.title);
			fourthButton.setText(fourthAction.title);
			fifthButton.setText(fifthAction.title);
			sixthButton.setText(sixthAction.title);
			cancelButton.setVisibility(View.VISIBLE);
			thirdButton.setVisibility(View.VISIBLE);
			fourthButton.setVisibility(View.VISIBLE);
			fifthButton.setVisibility(View.VISIBLE);
			sixthButton.setVisibility(View.VISIBLE);
			cancelButton.setBackgroundResource(firstAction.color.drawable());
			okButton.setBackgroundResource(secondAction.color.drawable());
			thirdButton.setBackgroundResource(thirdAction.color.drawable());
			fourthButton.setBackgroundResource(fourthAction.color.drawable());
			fifthButton.setBackgroundResource(fifthAction.color.drawable());
			sixthButton.setBackgroundResource(sixthAction.color.drawable());
			if(orientation == AlertViewOrientation.VERTICAL) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buttonContainer.getLayoutParams();
				// Converts 300 dp to pixels, rounding to nearest: at density 2.0, 300 × 2.0 + 0.5
				// = 600.5, which becomes 600 px. Each branch allows 50 dp per button.
				params.height = (int) (300 * context.getResources().getDisplayMetrics().density + 0.5f);
				buttonContainer.setLayoutParams(params);
				buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				buttonContainer.setOrientation(LinearLayout.VERTICAL);
			}
		} else if(firstAction != null && secondAction != null && thirdAction != null && fourthAction != null && fifthAction != null) {
			cancelButton.setText(firstAction.title);
			okButton.setText(secondAction.title);
			thirdButton.setText(thirdAction.title);
			fourthButton.setText(fourthAction.title);
			fifthButton.setText(fifthAction.title);
			cancelButton.setVisibility(View.VISIBLE);
			thirdButton.setVisibility(View.VISIBLE);
			fourthButton.setVisibility(View.VISIBLE);
			fifthButton.setVisibility(View.VISIBLE);
			cancelButton.setBackgroundResource(firstAction.color.drawable());
			okButton.setBackgroundResource(secondAction.color.drawable());
			thirdButton.setBackgroundResource(thirdAction.color.drawable());
			fourthButton.setBackgroundResource(fourthAction.color.drawable());
			fifthButton.setBackgroundResource(fifthAction.color.drawable());
			if(orientation == AlertViewOrientation.VERTICAL) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buttonContainer.getLayoutParams();
				// 250 dp for five stacked buttons.
				params.height = (int) (250 * context.getResources().getDisplayMetrics().density + 0.5f);
				buttonContainer.setLayoutParams(params);
				buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				buttonContainer.setOrientation(LinearLayout.VERTICAL);
			}
		} else if(firstAction != null && secondAction != null && thirdAction != null && fourthAction != null) {
			cancelButton.setText(firstAction.title);
			okButton.setText(secondAction.title);
			thirdButton.setText(thirdAction.title);
			fourthButton.setText(fourthAction.title);
			cancelButton.setVisibility(View.VISIBLE);
			thirdButton.setVisibility(View.VISIBLE);
			fourthButton.setVisibility(View.VISIBLE);
			cancelButton.setBackgroundResource(firstAction.color.drawable());
			okButton.setBackgroundResource(secondAction.color.drawable());
			thirdButton.setBackgroundResource(thirdAction.color.drawable());
			fourthButton.setBackgroundResource(fourthAction.color.drawable());
			if(orientation == AlertViewOrientation.VERTICAL) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buttonContainer.getLayoutParams();
				// 200 dp for four stacked buttons.
				params.height = (int) (200 * context.getResources().getDisplayMetrics().density + 0.5f);
				buttonContainer.setLayoutParams(params);
				buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				buttonContainer.setOrientation(LinearLayout.VERTICAL);
			}
		} else if(firstAction != null && secondAction != null && thirdAction != null){
			cancelButton.setText(firstAction.title);
			okButton.setText(secondAction.title);
			thirdButton.setText(thirdAction.title);
			cancelButton.setVisibility(View.VISIBLE);
			thirdButton.setVisibility(View.VISIBLE);
			cancelButton.setBackgroundResource(firstAction.color.drawable());
			okButton.setBackgroundResource(secondAction.color.drawable());
			thirdButton.setBackgroundResource(thirdAction.color.drawable());
			if(orientation == AlertViewOrientation.VERTICAL) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buttonContainer.getLayoutParams();
				// 150 dp for three stacked buttons.
				params.height = (int) (150 * context.getResources().getDisplayMetrics().density + 0.5f);
				buttonContainer.setLayoutParams(params);
				buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				buttonContainer.setOrientation(LinearLayout.VERTICAL);
			}

		}else if(firstAction != null && secondAction != null){
			cancelButton.setText(firstAction.title);
			okButton.setText(secondAction.title);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setBackgroundResource(firstAction.color.drawable());
			okButton.setBackgroundResource(secondAction.color.drawable());
			// Only the third button is hidden explicitly; the fourth to sixth keep whatever
			// visibility the layout gives them.
			thirdButton.setVisibility(View.GONE);
			if(orientation == AlertViewOrientation.VERTICAL) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buttonContainer.getLayoutParams();
				params.height = (int) (100 * context.getResources().getDisplayMetrics().density + 0.5f);
				buttonContainer.setLayoutParams(params);
				buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				buttonContainer.setOrientation(LinearLayout.VERTICAL);
			}
		} else if (secondAction != null) {
			okButton.setText(secondAction.title);
			cancelButton.setVisibility(View.GONE);
			thirdButton.setVisibility(View.GONE);
			okButton.setBackgroundResource(secondAction.color.drawable());
		}
		
		if(type == AlertViewType.SUCCESS) {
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

		// A title that is null, empty or only whitespace hides the label. The label is stored
		// either way so setTitle can reach it.
		if (title == null || title.trim().length() == 0) {
			titleLabel.setVisibility(View.GONE);
			this.titleLabel = titleLabel;
		} else {
			titleLabel.setText(title);
			this.titleLabel = titleLabel;
		}
			
		// Only null hides the message; an empty string leaves an empty but visible label.
		if(msg == null) {
            msgLabel.setVisibility(View.GONE);
        } else {
            msgLabel.setText(msg);
			// Turns web URLs and phone numbers in the message into tappable links.
			if(allowLinks)
				Linkify.addLinks(msgLabel, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
		}


		// Each handler dismisses first and then runs its action's listener, so a listener that
		// opens another dialog does so after this one has closed. Clearing the field makes a later
		// dismiss() call do nothing.
		cancelButton.setOnClickListener(view -> {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if(firstAction != null && firstAction.listener != null)
				firstAction.listener.actionSelected();
		});
		okButton.setOnClickListener(view -> {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if(secondAction != null && secondAction.listener != null)
				secondAction.listener.actionSelected();
		});
		thirdButton.setOnClickListener(view -> {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if(thirdAction != null && thirdAction.listener != null)
				thirdAction.listener.actionSelected();
		});
		fourthButton.setOnClickListener(view -> {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if(fourthAction != null && fourthAction.listener != null)
				fourthAction.listener.actionSelected();
		});
		fifthButton.setOnClickListener(view -> {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if(fifthAction != null && fifthAction.listener != null)
				fifthAction.listener.actionSelected();
		});
		sixthButton.setOnClickListener(view -> {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if(sixthAction != null && sixthAction.listener != null)
				sixthAction.listener.actionSelected();
		});

		// Overrides the true set in prepareDialog, so the back button does not close the alert and
		// only a button tap does.
		dialog.setCancelable(false);
		try{
			// If showing fails, the exception is printed and the fragment's dismiss closes the
			// captured dialog.
			dialog.show();
		} catch(Exception e) {
			System.out.println("Unable to show dialog.");
			e.printStackTrace();
			dismiss();
		}

		// Clears any window title text; the title bar itself was already removed in prepareDialog.
		getDialog().setTitle("");

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sizes the dialog window to wrap its content on every resume; skipped if there is no
		// dialog or window.
		if (getDialog() != null && getDialog().getWindow() != null) {
			ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);		
		}
	}// onResume

	@Override
	public void onDestroy() {
		// Drops the stored action list before the fragment is destroyed.
		actions = null;
		super.onDestroy();
	}

	public boolean isShowing() {
		// False before onCreateView runs and after any dismissal, because the field is null in
		// both cases.
		if(dialog != null) {
			return dialog.isShowing();
		} else {
			return false;
		}
	}

	public void setAllowLinks(boolean allowLinks) {
		this.allowLinks = allowLinks;
	}

	@Override
	public void dismiss() {
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public void setTitle(String title) {
			// Before the view exists, this only stores the title used by onCreateView. Afterwards
			// it also updates the label, but it does not change the label's visibility, so a title
			// hidden at creation stays hidden.
			this.title = title;
			if(this.titleLabel != null) {
				titleLabel.setText(title);
			}
	}

	/**
	 * Must be called before onCreateView to be attached.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * Uses the dialog the fragment already created; requestWindowFeature has to run before the
	 * dialog's content view is set, which is why it happens during onCreateView.
	 */
	private Dialog prepareDialog() {
		dialog = getDialog();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public static final String TAG = "AlertViewDialogFragment";
}
