/*
 * Holds the child views of one broadcast feed row, so an adapter can fill them on each bind
 * without searching the view tree again. The constructor looks up every field only when told that
 * the row has broadcast item views; otherwise every field stays null. onBindCommentsView reads
 * only commentsButton and returns early when it is null, so it can be called on holders of any row
 * kind.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;

import swipe.android.titanHst.R;

public class BroadcastMessageViewHolder extends RecyclerView.ViewHolder {
    public ImageView logo;
    RelativeLayout loadingLayout, messageLayout, attachmentLayout;
    TextView senderNameView, orgUnitView, subject, messageView, translateButton, dateView,
            readMore, commentsButton, currentTime, remainingTime, rescheduleButton;
    LinearLayout moreButton, bottomLayout, commentsLayout, cancelLayout, bottomFirstLayout,
            scheduleLayout, scheduleButtonLayout;
    FrameLayout emergencyIcon;
    RelativeLayout audioPlayer;
    public SeekBar audioProgress;
    public ProgressBar progressBar;
    public ProgressBar audioSpinner;
    Button playPauseButton;
    /**
     * meshIcon is read from the bottom_first_icon view, and translateButton below from
     * bottom_first_text_view. The list adapter uses that same view pair either as a mesh label or
     * as a translate button.
     */
    public ImageView meshIcon, playImage, cancelIcon, rescheduleIcon;
    ViewGroup fileLayout;
    TextView fileName, fileSize, scheduleText, intervalText, cancelButton;
    public ImageView imageAttachmentView;
    public PlayerView videoAttachmentView;

    BroadcastMessageViewHolder(View itemView, boolean hasBroadcastItemViews) {
        super(itemView);

        // Only broadcast rows are expected to contain these ids. A holder created with false keeps
        // all of these fields null, so callers must not touch them for other rows.
        if (hasBroadcastItemViews) {
            // Resolve the view objects for any views you plan to change at runtime.
            attachmentLayout = itemView.findViewById(R.id.attachmentLayout);
            loadingLayout = itemView.findViewById(R.id.loadingLayout);
            messageLayout = itemView.findViewById(R.id.messageLayout);
            logo = itemView.findViewById(R.id.logo);
            moreButton = itemView.findViewById(R.id.more_button_layout);
            senderNameView = itemView.findViewById(R.id.sender_name);
            dateView = itemView.findViewById(R.id.date);
            orgUnitView = itemView.findViewById(R.id.org_unit);
            translateButton = itemView.findViewById(R.id.bottom_first_text_view);
            rescheduleButton = itemView.findViewById(R.id.reschedule_button);
            subject = itemView.findViewById(R.id.subject);
            messageView = itemView.findViewById(R.id.message);
            readMore = itemView.findViewById(R.id.read_more);
            commentsButton = itemView.findViewById(R.id.comments_button);
            cancelButton = itemView.findViewById(R.id.cancel_button);
            bottomLayout = itemView.findViewById(R.id.bottom_layout);
            bottomFirstLayout = itemView.findViewById(R.id.bottom_first_layout);
            scheduleButtonLayout = itemView.findViewById(R.id.schedule_button_layout);
            commentsLayout = itemView.findViewById(R.id.comments_layout);
            cancelIcon = itemView.findViewById(R.id.cancel_icon);
            cancelLayout = itemView.findViewById(R.id.cancel_layout);
            meshIcon = itemView.findViewById(R.id.bottom_first_icon);
            rescheduleIcon = itemView.findViewById(R.id.reschedule_icon);
            emergencyIcon = itemView.findViewById(R.id.emergency_icon);
            imageAttachmentView = itemView.findViewById(R.id.attachment_image);
            videoAttachmentView = itemView.findViewById(R.id.attachment_video);
            currentTime = itemView.findViewById(R.id.currentTime);
            remainingTime = itemView.findViewById(R.id.remainingTime);
            playImage = itemView.findViewById(R.id.play_image);
            progressBar = itemView.findViewById(R.id.progress_bar);
            audioPlayer = itemView.findViewById(R.id.audio_player);
            // These three children are searched inside audioPlayer rather than the whole row. If
            // the layout had no audio_player view, audioPlayer would be null and these lookups
            // would throw a NullPointerException.
            audioProgress = audioPlayer.findViewById(R.id.audio_progress);
            audioSpinner = audioPlayer.findViewById(R.id.spinner);
            playPauseButton = audioPlayer.findViewById(R.id.play_pause);
            fileLayout = itemView.findViewById(R.id.file_layout);
            fileName = itemView.findViewById(R.id.file_name);
            fileSize = itemView.findViewById(R.id.file_size);
            scheduleLayout = itemView.findViewById(R.id.schedule_layout);
            scheduleText = itemView.findViewById(R.id.schedule_text);
            intervalText = itemView.findViewById(R.id.interval_text);
        }

    }

    /**
     * Builds the comments label from the count. A count of 1 gives "1 " plus the singular string,
     * and a count of 5 gives "5 " plus the plural string. Zero or a negative count keeps the bare
     * plural string with no number.
     */
    public void onBindCommentsView(Context context, int numComments) {
        // Returns early for holders built without broadcast views, where commentsButton was never
        // looked up.
        if (commentsButton == null) return;
        String commentsText = context.getResources().getString(R.string.comments);
        if (numComments == 1) {
            commentsText = "1 " + context.getResources().getString(R.string.comment);
        } else if (numComments > 1) {
            commentsText = numComments + " " + context.getResources().getString(R.string.comments);
        }
        commentsButton.setText(commentsText);
    }
}
