package swipe.android.titanHst.utils.chat.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Chat list: a RecyclerView laid out bottom up, so the adapter's first (newest) message is at the
 * bottom. Scrolling near the oldest message asks the adapter's load-more listener for more.
 */
public class MessagesList extends RecyclerView {

    /** How close to the oldest message, in rows, more are asked for. */
    private static final int LOAD_MORE_THRESHOLD = 5;

    private LoadMoreScrollListener loadMoreScrollListener;

    public MessagesList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(MessagesListAdapter<?> adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        setLayoutManager(layoutManager);
        adapter.setLayoutManager(layoutManager);

        if (loadMoreScrollListener != null) {
            removeOnScrollListener(loadMoreScrollListener);
        }
        loadMoreScrollListener = new LoadMoreScrollListener(layoutManager, adapter);
        addOnScrollListener(loadMoreScrollListener);

        super.setAdapter(adapter);
    }

    /**
     * Asks once per growth of the list: after a request, the next one waits until the list has
     * more rows than it had then. A list that shrinks (cleared) starts over from page 0.
     */
    private static class LoadMoreScrollListener extends OnScrollListener {

        private final LinearLayoutManager layoutManager;
        private final MessagesListAdapter<?> adapter;
        private int page = 0;
        private int previousTotal = 0;
        private boolean loading = false;

        LoadMoreScrollListener(LinearLayoutManager layoutManager, MessagesListAdapter<?> adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            int total = layoutManager.getItemCount();
            if (total < previousTotal) {
                page = 0;
                loading = false;
            } else if (loading && total > previousTotal) {
                loading = false;
            }
            if (!loading && total > 0
                    && layoutManager.findLastVisibleItemPosition() + LOAD_MORE_THRESHOLD >= total) {
                page++;
                loading = true;
                previousTotal = total;
                adapter.loadMore(page, total);
            }
        }
    }
}
