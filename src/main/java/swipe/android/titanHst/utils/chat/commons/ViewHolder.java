package swipe.android.titanHst.utils.chat.commons;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of the chat list that shows one item: a message or a date header.
 */
public abstract class ViewHolder<DATA> extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBind(DATA data);
}
