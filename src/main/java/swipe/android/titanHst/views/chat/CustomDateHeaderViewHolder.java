/*
 * Keeps the default date header binding and then makes the header text focusable, so focus and
 * screen readers can land on it.
 */
package swipe.android.titanHst.views.chat;

import android.view.View;

import java.util.Date;

import swipe.android.titanHst.utils.chat.messages.MessageHolders;

public class CustomDateHeaderViewHolder extends MessageHolders.DefaultDateHeaderViewHolder {

    public CustomDateHeaderViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(Date date) {
        super.onBind(date);
        // The text view may be absent, so it is checked before use.
        if (this.text != null) {
            this.text.setFocusable(true);
        }

    }
}
