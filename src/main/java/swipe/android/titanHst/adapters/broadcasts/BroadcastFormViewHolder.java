/*
 * Holds the views for one row of the broadcast form list, binding only those that the layout for
 * the row's numeric view type contains, so every other field stays null. The four configure
 * methods switch the attachment row between its empty, document, image and video states by
 * showing, hiding and clearing those views. They read only fields bound for view type 9, so they
 * need a holder created with that type. Because holders are recycled, any view a configure method
 * does not touch keeps whatever state an earlier call left on it.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import swipe.android.titanHst.R;
import swipe.android.titanHst.views.AudioWaveformView;

public class BroadcastFormViewHolder extends RecyclerView.ViewHolder {

    /**
     * Each field is set only by the constructor cases whose layout has that view, and stays null
     * for every other view type, so code using a field must know the holder's type.
     */
    TextView titleText;
    EditText messageText;
    TabLayout recipientTabs;
    CheckBox selectionCheckbox;
    ImageView removeButton;
    ImageView iconImage;
    TextView infoText;
    Button recordButton;
    Button playPauseButton;
    TextView currentTime;
    TextView remainingTime;
    AudioWaveformView waveformView;
    TextView recordInstructions;
    ViewGroup attachmentLayout;
    ViewGroup fileLayout;
    TextView fileName;
    TextView fileSize;
    ImageView removeImageButton;
    ImageView removeVideoButton;
    ImageView removeFileButton;
    ImageView playButton;
    RelativeLayout audioPlayer;
    SeekBar audioProgress;
    ProgressBar audioSpinner;
    RelativeLayout attachmentTextLayout;
    VideoView videoView;
    ImageView attachmentImage;
    View recipientTabOverlay;

    /**
     * A view type not listed matches no case and leaves every field null. Several types share
     * fields: 5 and 11 both read header_text into titleText, and 6 and 19 both read edit_text into
     * messageText.
     */
    BroadcastFormViewHolder(View itemView, int viewType) {
        super(itemView);

        // Only the views present in the layout of the given view type are bound.
        switch (viewType) {
            case 12:
                recipientTabs = itemView.findViewById(R.id.tabs);
                recipientTabOverlay = itemView.findViewById(R.id.vOverlay);
                break;
            case 6:
                messageText = itemView.findViewById(R.id.edit_text);
                break;
            case 22:
                titleText = itemView.findViewById(R.id.title_text);
                infoText = itemView.findViewById(R.id.roles_text);
                removeButton = itemView.findViewById(R.id.remove_button);

                // INVISIBLE, unlike GONE, hides the button but keeps the space it takes in the
                // layout.
                removeButton.setVisibility(View.INVISIBLE);
                break;
            case 3:
                titleText = itemView.findViewById(R.id.title_text);
                selectionCheckbox = itemView.findViewById(R.id.checkbox);
                // With clicking turned off, a tap on the checkbox does not toggle it, so its
                // checked state changes only through code.
                selectionCheckbox.setClickable(false);
                iconImage = itemView.findViewById(R.id.iconImage);
                break;
            case 5:
            case 11:
                titleText = itemView.findViewById(R.id.header_text);
                break;
            case 1:
                recordButton = itemView.findViewById(R.id.record);
                playPauseButton = itemView.findViewById(R.id.play_pause);
                waveformView = itemView.findViewById(R.id.waveform);
                recordInstructions = itemView.findViewById(R.id.instructions);
                break;
            case 13:
                // Type 13 reuses titleText for the character count view, so the count is set
                // through titleText.
                titleText = itemView.findViewById(R.id.character_count_text);
                break;
            case 20:
                audioPlayer = itemView.findViewById(R.id.audio_player);
                audioProgress = itemView.findViewById(R.id.audio_progress);
                audioSpinner = itemView.findViewById(R.id.spinner);
                playPauseButton = itemView.findViewById(R.id.play_pause);
                currentTime = itemView.findViewById(R.id.currentTime);
                remainingTime = itemView.findViewById(R.id.remainingTime);
                break;
            case 9:
                titleText = itemView.findViewById(R.id.title_text);
                attachmentImage = itemView.findViewById(R.id.image);
                attachmentLayout = itemView.findViewById(R.id.image_layout);
                attachmentTextLayout = itemView.findViewById(R.id.text_layout);

                removeImageButton = itemView.findViewById(R.id.remove_image_button);
                removeVideoButton = itemView.findViewById(R.id.remove_video_button);
                removeFileButton = itemView.findViewById(R.id.remove_file);
                videoView = itemView.findViewById(R.id.video);
                playButton = itemView.findViewById(R.id.play_button);

                fileLayout = itemView.findViewById(R.id.file_layout);
                fileName = itemView.findViewById(R.id.file_name);
                fileSize = itemView.findViewById(R.id.file_size);
                break;
            case 10:
                // Type 10 binds the edit_text view to titleText, not to messageText as types 6 and
                // 19 do.
                titleText = itemView.findViewById(R.id.edit_text);
                break;
            case 7:
            case 14:
                titleText = itemView.findViewById(R.id.title_text);
                break;
            case 19:
                messageText = itemView.findViewById(R.id.edit_text);
                break;
        }
    }

    /**
     * Drops any loaded video and bitmap and shows the text layout in place of the image layout.
     * Hides every remove button and the file layout, and blanks the file name and size so a
     * recycled holder shows nothing from an earlier attachment. The given listener becomes the
     * click handler for the whole row.
     */
    public void configureForEmptyAttachment(View.OnClickListener attachmentClick) {

        videoView.setVideoURI(null);
        itemView.setOnClickListener(attachmentClick);
        attachmentImage.setImageBitmap(null);
        attachmentTextLayout.setVisibility(View.VISIBLE);
        attachmentLayout.setVisibility(View.GONE);
        removeFileButton.setVisibility(View.GONE);
        removeImageButton.setVisibility(View.GONE);
        removeVideoButton.setVisibility(View.GONE);
        fileLayout.setVisibility(View.GONE);
        fileName.setText("");
        fileSize.setText("");
    }

    /**
     * Shows the file layout and its remove button, and hides the image layout and the image and
     * video remove buttons. The row's click handler is removed. The video view is hidden, its
     * prepared listener is dropped and its URI is cleared, so no video keeps loading behind the
     * file view. File name and size are left unchanged.
     */
    public void configureForDocumentAttachment() {

        removeFileButton.setVisibility(View.VISIBLE);
        fileLayout.setVisibility(View.VISIBLE);
        attachmentLayout.setVisibility(View.GONE);
        removeImageButton.setVisibility(View.GONE);
        removeVideoButton.setVisibility(View.GONE);
        itemView.setOnClickListener(null);
        videoView.setVisibility(View.GONE);
        videoView.setOnPreparedListener(null);
        videoView.setVideoURI(null);
        playButton.setVisibility(View.GONE);
    }

    /**
     * Shows the image and its remove button and tears down the video view as the document case
     * does. Unlike that case, it leaves the image layout's visibility unchanged and blanks the
     * file name and size.
     */
    public void configureForImageAttachment() {

        attachmentImage.setVisibility(View.VISIBLE);
        removeImageButton.setVisibility(View.VISIBLE);
        removeVideoButton.setVisibility(View.GONE);
        removeFileButton.setVisibility(View.GONE);
        itemView.setOnClickListener(null);
        videoView.setVisibility(View.GONE);
        videoView.setOnPreparedListener(null);
        videoView.setVideoURI(null);
        playButton.setVisibility(View.GONE);
        fileLayout.setVisibility(View.GONE);
        fileName.setText("");
        fileSize.setText("");
    }

    /**
     * Shows the video view, its play button and its remove button, and hides the image and the
     * other remove buttons. The row's click handler, the image layout and the video URI keep
     * whatever earlier calls set.
     */
    public void configureForVideoAttachment() {
        removeImageButton.setVisibility(View.GONE);
        removeFileButton.setVisibility(View.GONE);
        attachmentImage.setVisibility(View.GONE);
        removeVideoButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        fileLayout.setVisibility(View.GONE);
        fileName.setText("");
        fileSize.setText("");
    }
}
