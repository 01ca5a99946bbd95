/*
 * Shows a popup of translation choices for one chat message, broadcast comment or highlighted
 * broadcast message, and passes the chosen language and action to a listener. Each constructor
 * stores one of the three targets and leaves the other two null, so the listener can tell which
 * one was acted on through the getters. Both show methods build a TranslationsPopupAdapter and
 * share showPopupWindow, which inflates the list, places the window near the anchor and records
 * the nearby message bubble. The adapter calls back selectedLanguage or selectedCancel, which
 * close the window.
 */
package swipe.android.titanHst.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.TranslationsPopupAdapter;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastComment;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.utils.chat.commons.models.IMessage;

public class TranslationHelper implements TranslationsPopupAdapter.LanguageSelectionListener {

    public enum TranslationAction {
        TRANSLATE_SINGLE,
        TRANSLATE_ALL,
        ORIGINAL;
    }

    public interface TranslationHelperListener {
        void translationHelperOptionSelected(TranslationHelper translationHelper, TitanLanguage language, TranslationAction action);
        void translationMenuDismissed();
    }

    private TranslationHelperListener listener;

    /**
     * Exactly one of these three targets is non-null, depending on the constructor used.
     */
    private TitanBroadcastComment comment;
    private TitanBroadcastMessage broadcastMessage;
    private IMessage message;
    private PopupWindow popupWindow = null;
    /**
     * The bubble view that is a sibling of the anchor; it is dimmed once a language is chosen and
     * stays null if the parent has no such view.
     */
    private View messageBubble;


    /**
     * Constructor for using the helper to adjust broadcast comment
     */
    public TranslationHelper(TitanBroadcastComment comment, TranslationHelperListener callback) {
        this.comment = comment;
        listener = callback;
    }

    /**
     * Constructor for using the helper to adjust broadcast highlighted message
     */
    public TranslationHelper(TitanBroadcastMessage broadcastMessage, TranslationHelperListener callback) {
        this.broadcastMessage = broadcastMessage;
        listener = callback;
    }

    /**
     * Constructor for using the helper to adjust chat message
     */
    public TranslationHelper(IMessage message, TranslationHelperListener callback) {
        this.message = message;
        listener = callback;
    }

    public void showChatTranslationMenu(@NonNull View anchor, @Nullable TitanLanguage currentSelectedLanguage, @Nullable TitanLanguage notCurrentTranslatedLanguage) {
        boolean originalMessageOnly = false;
        // Only the original can be offered when a language is selected but no other translation
        // exists, e.g. (French, null) gives true, while (null, Spanish) or (French, Spanish) give
        // false.
        if (currentSelectedLanguage != null && notCurrentTranslatedLanguage == null) {
            originalMessageOnly = true;
        }

        showPopupWindow(anchor, new TranslationsPopupAdapter(anchor.getContext(), currentSelectedLanguage, originalMessageOnly, this));
    }

    public void showBroadcastTranslationMenu(@NonNull View anchor, @Nullable TitanLanguage language) {
        showPopupWindow(anchor, new TranslationsPopupAdapter(anchor.getContext(), language, this));
    }

    private void showPopupWindow(@NonNull View anchor, @NonNull TranslationsPopupAdapter adapter) {
        // The anchor's context is cast to Activity without a check, so it must be an Activity; any
        // other context throws ClassCastException here.
        if (((Activity) anchor.getContext()).isFinishing()) {
            return;
        }

        View view = LayoutInflater.from(anchor.getContext()).inflate(R.layout.item_popupwindow_translations_recycler, null);
        popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        if (TitanUtils.isAccessibilityTalkBackEnabled()) {
            popupWindow.setOutsideTouchable(false);
        } else {
            popupWindow.setOutsideTouchable(true);
        }
        //Notify the listener and clear the reference after closing
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // No null check, so a non-null listener is needed whenever the popup can close.
                listener.translationMenuDismissed();
                popupWindow = null;
            }
        });

        //Initiate front end
        messageBubble = ((View) anchor.getParent()).findViewById(R.id.bubble);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int top = location[1];
        DisplayMetrics displayMetrics = anchor.getContext().getResources().getDisplayMetrics();
        // The lower third of the screen starts at two thirds of its height; for a 2400 px tall
        // display that is 1600 px.
        int maximumHeight = displayMetrics.heightPixels * 2 / 3;

        RecyclerView translationsRecyclerView = view.findViewById(R.id.recycler_view_translations);
        translationsRecyclerView.setAdapter(adapter);
        translationsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        //show the popup window, shifted upwards when the anchor is in the lower third of the screen
        if((adapter.getShowOnlyOriginalMessagePrompt() != null ? !adapter.getShowOnlyOriginalMessagePrompt() : true) && top > maximumHeight) {
            int finalOffset = (displayMetrics.heightPixels / 3) * -1;
            popupWindow.showAsDropDown(anchor, 0, finalOffset, Gravity.TOP | Gravity.RIGHT);
        } else {
            popupWindow.showAsDropDown(anchor, 0, 0, Gravity.TOP | Gravity.RIGHT);
        }
    }

    @Override
    public void selectedLanguage(TitanLanguage language, TranslationAction translationAction) {
        // The listener is told before the window closes; the dismissal then calls
        // translationMenuDismissed through the dismiss listener.
        listener.translationHelperOptionSelected(this, language, translationAction);
        if(messageBubble != null) {
            // Dims the bubble to 40% opacity to show a translation was chosen.
            messageBubble.setAlpha((float) 0.4);
        }
        // Called only while a popup is open; popupWindow would be null otherwise.
        popupWindow.dismiss();
        popupWindow = null;
    }

    @Override
    public void selectedCancel() {
        // Closes without reporting a choice, so only translationMenuDismissed reaches the
        // listener.
        popupWindow.dismiss();
        popupWindow = null;
    }

    public void dismissPopupWindow() {
        // Unlike the two callbacks above, this checks for null and so can be called whether or not
        // the popup is open.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public IMessage getMessage() {
        return message;
    }

    public TitanBroadcastComment getBroadcastComment() {
        return comment;
    }

    public TitanBroadcastMessage getBroadcastMessage() {
        return broadcastMessage;
    }

}
