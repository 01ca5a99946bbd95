/*
 * Backs a RecyclerView of remote video-call participants, one row per participant keyed by sid,
 * showing an avatar, initials, mute and camera-off indicators and, in video mode, the
 * participant's first video track. Callers add, update, select and remove participants, and the
 * adapter keeps three lookups in step with its item list: sid to position, item to bound holder,
 * and holder to the track it renders. Binding fills the holder lookup and recycling empties it, so
 * indicator updates and border changes reach only rows that are on screen. Going above four
 * participants switches every row to audio mode, and dropping back to four or fewer restores
 * video.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.twilio.video.AudioTrack;
import com.twilio.video.AudioTrackPublication;
import com.twilio.video.Participant;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoTrackPublication;
import com.twilio.video.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.RendererCommon;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanVideoParticipant;

public class VideoConferenceParticipantsAdapter extends RecyclerView.Adapter<VideoConferenceParticipantsAdapter.VideoConferenceParticipantViewHolder>{
    /**
     * Position in this list is the adapter position, and participantItemMap stores those positions
     * by sid, so any insert or removal here must be followed by a matching map update.
     */
    private List<VideoConferenceParticipantItem> items;
    private VideoConferenceParticipantsAdapterListener listener;
    private VideoConferenceParticipantItem selectedItem = null;
    /**
     * Item count above which rows stop showing video; for example, adding a fifth participant
     * gives 5 > 4 and switches to audio mode.
     */
    private static final int MAX_VIDEO_USERS = 4;
    private Context context;
    /**
     * Participant sid to index in items; rebuilt by reindexParticipants after removals shift later
     * positions.
     */
    private Map<String, Integer> participantItemMap = new HashMap();
    /**
     * Holds only holders that are currently bound; entries are added in onBindViewHolder and
     * dropped on recycle or removal.
     */
    private Map<VideoConferenceParticipantItem, VideoConferenceParticipantViewHolder> viewHolderMap = new HashMap();
    /**
     * Remembers the track each holder's VideoView was last added to, so rebinding the holder to
     * another participant can detach it from the old track first.
     */
    private Map<VideoConferenceParticipantViewHolder, VideoTrack> videoTrackMap = new HashMap();
    private boolean isInVideoMode = true;

    public VideoConferenceParticipantsAdapter(VideoConferenceParticipantsAdapterListener listener, Context context) {
        this.listener = listener;
        this.items = new ArrayList<>();
        this.context = context;
    }

    public interface VideoConferenceParticipantsAdapterListener {
        void selectedParticipant(Participant participant);
    }

    /**
     * Items compare and hash by participant sid, so two wrappers for the same participant hit the
     * same viewHolderMap entry; an item whose participant is null equals nothing.
     */
    private class VideoConferenceParticipantItem {
        final RemoteParticipant participant;
        final int viewType = ViewType.SELECTABLE;

        VideoConferenceParticipantItem(RemoteParticipant participant) {
            this.participant = participant;
        }

        @Override
        public int hashCode() {
            if (participant != null) {
                return participant.getSid().hashCode();
            } else {
                return -1;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof VideoConferenceParticipantItem)) {
                return false;
            }

            RemoteParticipant _participant = ((VideoConferenceParticipantItem) obj).participant;

            if (_participant != null && participant != null) {
                return _participant.getSid().equals(participant.getSid());
            }

            return false;
        }
    }

    /**
     * A duplicate sid is ignored. The new item's index is size - 1 because it is appended.
     * Crossing the limit needs a full refresh so that every bound row rebinds and hides its video,
     * not just the inserted one.
     */
    public void addParticipant(RemoteParticipant participant) {
        if (participantItemMap.containsKey(participant.getSid())) {
            return;
        }
        items.add(new VideoConferenceParticipantItem(participant));
        participantItemMap.put(participant.getSid(), items.size() - 1);
        if (isInVideoMode && items.size() > MAX_VIDEO_USERS) {
            isInVideoMode = false;
            notifyDataSetChanged();
        } else {
            notifyItemInserted(items.size() - 1);
        }
    }

    public void removeAllParticipants() {
        selectedItem = null;
        for (VideoConferenceParticipantViewHolder holder : viewHolderMap.values()) {
            // Each holder's view is detached from its track before items is cleared, because
            // removeVideoViewAsRenderer finds tracks through the participants in items.
            removeVideoViewAsRenderer(holder.videoView);
            holder.videoView.release();
        }
        videoTrackMap.clear();
        items.clear();
        viewHolderMap.clear();
        participantItemMap.clear();
        // Runs after selectedItem is nulled, so the early return does not fire and the listener
        // receives null.
        setSelectedHolder(null);
        notifyDataSetChanged();
    }

    public void removeParticipant(Participant participant) {
        // Does nothing for an unknown sid or a stale index, though the disconnected-participant
        // sweep and reindex below still run.
        Integer indexToRemove = participantItemMap.get(participant.getSid());
        if (indexToRemove != null && items.size() > indexToRemove) {
            VideoConferenceParticipantItem viewItemToRemove = items.get(indexToRemove);

            if (selectedItem != null && selectedItem.equals(viewItemToRemove)) {
                // Clears the selection and tells the listener null before the row disappears.
                setSelectedHolder(null);
            }

            VideoConferenceParticipantViewHolder viewHolder = viewHolderMap.get(viewItemToRemove);
            if (viewHolder != null) {
                // Detaching must happen while the item is still in items, since the lookup scans
                // only tracks of listed participants.
                removeVideoViewAsRenderer(viewHolder.videoView);
                viewHolder.videoView.release();
            }

            viewHolderMap.remove(viewItemToRemove);
            items.remove((int) indexToRemove);
            participantItemMap.remove(participant.getSid());

            if (!isInVideoMode && items.size() <= MAX_VIDEO_USERS) {
                // We're transitioning back to video mode.
                isInVideoMode = true;
                notifyDataSetChanged();
            } else {
                // Without the mode change only the one row animates out; the index is the position
                // it held before removal.
                notifyItemRemoved((int) indexToRemove);
            }
        }

        // Drop any participants that are no longer connected.
        List<VideoConferenceParticipantItem> itemsToRemove = new ArrayList<>();
        for (VideoConferenceParticipantItem item : items) {
            if (item.participant != null && !item.participant.isConnected())
                itemsToRemove.add(item);
        }
        if (itemsToRemove.size() > 0) {
            // These items are removed without going through their holders, so any of them still
            // bound are left for the full refresh and recycling.
            items.removeAll(itemsToRemove);
            if (!isInVideoMode && items.size() <= MAX_VIDEO_USERS) {
                isInVideoMode = true;
            }
            notifyDataSetChanged();
        }

        // Needed after any removal: with A, B, C at 0, 1, 2, removing A leaves B and C at 0 and 1
        // while the map still says 1 and 2.
        reindexParticipants();
    }

    /**
     * Rebuilds the sid-to-position map so it matches the current list after removals.
     */
    private void reindexParticipants() {
        participantItemMap.clear();
        for (int i = 0; i < items.size(); i++) {
            RemoteParticipant itemParticipant = items.get(i).participant;
            if (itemParticipant != null) {
                participantItemMap.put(itemParticipant.getSid(), i);
            }
        }
    }

    /**
     * Used to sync selection from outside the list; re-selecting the current item is skipped, so
     * the listener is not called again for it.
     */
    public void setSelectedParticipant(Participant _participant) {
        if (_participant != null && participantItemMap != null) {
            Integer itemIndex = participantItemMap.get(_participant.getSid());
            if (itemIndex != null && items.size() > itemIndex) {
                VideoConferenceParticipantItem itemToSelect = items.get((int)itemIndex);

                if (selectedItem == null || !selectedItem.equals(itemToSelect)) {
                    setSelectedHolder(itemToSelect);
                }
            }
        }
    }

    static class VideoConferenceParticipantViewHolder extends RecyclerView.ViewHolder {
        View border;
        VideoView videoView;
        ImageView audioDisabled;
        RelativeLayout videoDisabled;
        ProgressBar progressBar;
        TextView avatar_name;
        TextView avatar_initials;
        ImageView video_disabled_icon;

        VideoConferenceParticipantViewHolder(View itemView) {
            super(itemView);
            this.border = itemView.findViewById(R.id.border);
            avatar_name = itemView.findViewById(R.id.avatar_name);
            avatar_initials = itemView.findViewById(R.id.avatar_initials);
            videoView = itemView.findViewById(R.id.video_view_item);
            this.audioDisabled = itemView.findViewById(R.id.audio_disabled);
            this.videoDisabled = itemView.findViewById(R.id.video_disabled);
            this.video_disabled_icon = itemView.findViewById(R.id.video_disabled_icon);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onViewRecycled(VideoConferenceParticipantViewHolder holder) {
        VideoConferenceParticipantItem participantItem = null;
        for (Map.Entry<VideoConferenceParticipantItem, VideoConferenceParticipantViewHolder> entry : viewHolderMap.entrySet()) {
            if (entry.getValue() == holder) {
                participantItem = entry.getKey();
            }
        }

        if (participantItem != null) {
            removeVideoViewAsRenderer(holder.videoView);
            viewHolderMap.get(participantItem).videoView.release();
            viewHolderMap.remove(participantItem);
        }
    }

    /**
     * Refreshes the audio and video indicators of the participant's row, if it is bound.
     * @param participant Participant
     */
    public void updateParticipant(Participant participant) {
        if (participant == null)
            return;

        Integer participantItemIndex = participantItemMap.get(participant.getSid());
        if (participantItemIndex == null || participantItemIndex >= items.size())
            return;
        VideoConferenceParticipantItem participantItem = items.get((int) participantItemIndex);
        VideoConferenceParticipantViewHolder holder = viewHolderMap.get(participantItem);
        if (holder == null)
            return;

        // Gone means enabled; a participant with no publication or no subscribed track shows the
        // disabled icon.
        holder.audioDisabled.setVisibility(isParticipantsAudioEnabled(participantItem.participant) ? View.GONE : View.VISIBLE);
        holder.video_disabled_icon.setVisibility(isParticipantsVideoEnabled(participantItem.participant) ? View.GONE : View.VISIBLE);

        // In audio mode the video area is hidden, so the camera-off overlay is left alone.
        if (isInVideoMode) {
            holder.videoDisabled.setVisibility(isParticipantsVideoEnabled(participantItem.participant) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item reports SELECTABLE, so that is the only view type that reaches
        // onCreateViewHolder.
        return items.get(position).viewType;
    }

    @Override
    public VideoConferenceParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout = 0;

        switch (viewType) {
            case ViewType.SELECTABLE:
                layout = R.layout.item_video_participant;
                break;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new VideoConferenceParticipantViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VideoConferenceParticipantViewHolder holder, int position) {
        VideoConferenceParticipantItem item = items.get(position);

        // Set the border
        if (context != null) {
            // The border is set on every bind because holders are reused and may still carry
            // another row's highlight.
            if (item.equals(selectedItem)) {
                holder.border.setBackground(context.getResources().getDrawable(R.drawable.primary_rounded_corners));
            } else {
                holder.border.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners_white));
            }
        }

        holder.audioDisabled.setVisibility(isParticipantsAudioEnabled(item.participant) ? View.GONE : View.VISIBLE);
        holder.video_disabled_icon.setVisibility(isParticipantsVideoEnabled(item.participant) ? View.GONE : View.VISIBLE);
        holder.avatar_name.setText(new TitanVideoParticipant(item.participant).name);

        String initials = getInitials(item.participant);
        holder.avatar_initials.setText(initials.toUpperCase());

        // Replacing the empty string puts a space around every character, turning "JD" into " J D
        // ", so the description reads letter by letter.
        String dashedText = initials.replace("", " ");
        holder.avatar_initials.setContentDescription(dashedText);

        holder.itemView.setOnClickListener((view) -> {
            setSelectedHolder(item);
        });

        // Registered before the mode check so that indicator updates and selection also reach rows
        // bound in audio mode.
        viewHolderMap.put(item, holder);

        // Add Video Track
        VideoTrack item_track = getParticipantVideoTrack(item.participant);

        // Audio mode has video tracks, but we don't want to display them.
        if (!isInVideoMode) {
            if (item_track != null) {
                // In audio mode the view is released and pulled off the track, so no frames render
                // into the hidden view.
                holder.videoView.release();
                item_track.removeRenderer(holder.videoView);
            }
            holder.videoView.setVisibility(View.GONE);
            return;
        } else {
            holder.videoView.setVisibility(View.VISIBLE);
            holder.videoDisabled.setVisibility(isParticipantsVideoEnabled(item.participant) ? View.GONE : View.VISIBLE);
        }

        if (item_track != null) {
            boolean foundView = false;
            // If this view already renders the track, nothing changes; re-adding it would register
            // a second renderer.
            for (VideoRenderer renderer : item_track.getRenderers()) {
                if (renderer == holder.videoView) {
                    foundView = true;
                    break;
                }
            }

            if (!foundView) {
                // Before the view is added to the new track it is detached from any listed
                // participant's track and from the track recorded for this holder, which may
                // belong to a participant no longer in items, so one view never takes frames from
                // two tracks.
                removeVideoViewAsRenderer(holder.videoView);
                holder.videoView.release();
                if (videoTrackMap.containsKey(holder)) {
                    videoTrackMap.get(holder).removeRenderer(holder.videoView);
                }

                item_track.addRenderer(holder.videoView);
                videoTrackMap.put(holder, item_track);
                holder.videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                holder.videoView.setMirror(false);
            }
        }
    }

    /**
     * Takes the first code point of the first two space-separated words, so "Blue Sky" gives "BS".
     * A one-word name repeats its first char, "Ana" giving "AA", and an empty name gives "". Extra
     * words beyond two are ignored.
     */
    private String getInitials(Participant participant){
        TitanVideoParticipant item = new TitanVideoParticipant(participant);

        String initial1 = "";
        String initial2 = "";
        String[] parts = item.name.split(" ");
        if (parts.length >= 2) {
            String firstPart = parts[0];
            String secondPart = parts[1];
            if (firstPart.length() > 0) {
                initial1 = new StringBuilder().appendCodePoint(firstPart.codePointAt(firstPart.offsetByCodePoints(0, 0))).toString();
            }
            if (secondPart.length() > 0) {
                initial2 = new StringBuilder().appendCodePoint(secondPart.codePointAt(secondPart.offsetByCodePoints(0, 0))).toString();
            }
        } else if (item.name.length() > 0) {
            initial1 = String.valueOf(item.name.charAt(0));
            initial2 = String.valueOf(item.name.charAt(0));
        }

        return (initial1 + initial2);
    }

    /**
     * Detaches the given view from whichever participant track currently renders to it.
     * @param videoView Twilio's VideoView
     */
    private void removeVideoViewAsRenderer(VideoView videoView) {
        // Stops at the first match, on the basis that a view renders at most one track at a time.
        for (VideoConferenceParticipantItem item : items) {
            VideoTrack videoTrack = getParticipantVideoTrack(item.participant);
            if (videoTrack == null)
                continue;
            for (VideoRenderer renderer : videoTrack.getRenderers()) {
                if (renderer == videoView) {
                    videoTrack.removeRenderer(videoView);
                    return;
                }
            }
        }
    }

    /**
     * Only the first video publication is used; its track can be null, so callers check the result
     * before using it.
     */
    private VideoTrack getParticipantVideoTrack(RemoteParticipant participant) {
        if (participant == null
                || participant.getVideoTracks().size() == 0) {
            return null;
        }

        VideoTrackPublication videoTrackPublication =
                participant.getVideoTracks().get(0);
        return videoTrackPublication.getVideoTrack();
    }

    /**
     * Updates borders directly on bound holders instead of notifying, and always tells the
     * listener the new choice, with null when clearing. Rows not bound pick up the right border
     * from onBindViewHolder.
     */
    private void setSelectedHolder(VideoConferenceParticipantItem item) {
        /* Ignore the touch if already selected. */
        if (item != null && item.equals(selectedItem)) {
            return;
        }

        VideoConferenceParticipantItem oldItem = selectedItem;

        // Looked up before selectedItem changes; a null item finds no holder, so only the old
        // border is reset.
        VideoConferenceParticipantViewHolder holder = viewHolderMap.get(item);
        selectedItem = item;

        if (holder != null) {
            if (context != null)
                holder.border.setBackground(context.getResources().getDrawable(R.drawable.primary_rounded_corners));
        }

        if (oldItem != null) {
            VideoConferenceParticipantViewHolder previous = viewHolderMap.get(oldItem);
            if (previous != null) {
                if (context != null)
                    previous.border.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners_white));
            }
        }

        if (listener != null) {
            if (item != null && item.participant != null) {
                listener.selectedParticipant(item.participant);
            } else {
                listener.selectedParticipant(null);
            }
        }
    }

    /**
     * Reports false when there is no participant, no audio publication or no subscribed track, so
     * those rows show the muted icon.
     */
    private boolean isParticipantsAudioEnabled(RemoteParticipant participant) {
        if (participant == null
                || participant.getAudioTracks().size() == 0) {
            return false;
        }

        AudioTrackPublication audioTrackPublication =
                participant.getAudioTracks().get(0);
        AudioTrack result = audioTrackPublication.getAudioTrack();

        return (result != null ? result.isEnabled() : false);
    }

    /**
     * Same rule as for audio, using the first video publication.
     */
    private boolean isParticipantsVideoEnabled(RemoteParticipant participant) {
        if (participant == null
                || participant.getVideoTracks().size() == 0) {
            return false;
        }

        VideoTrackPublication videoTrackPublication =
                participant.getVideoTracks().get(0);
        VideoTrack result = videoTrackPublication.getVideoTrack();

        return (result != null ? result.isEnabled() : false);
    }
}
