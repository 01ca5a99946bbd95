/*
 * Shows a preview of the attachment the user is about to send, above the chat input. The view
 * inflates its layout, finds its parts and starts hidden. show() stores the attachment and
 * listener, reveals the document, video or image pane that matches the attachment type, and fades
 * the view in. removeAttachment() clears the stored attachment and media and tells the listener
 * once. hide() fades the view out, and the caller decides when to call it.
 */
package swipe.android.titanHst.views.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.ChatLocalAttachment;

public class ChatAttachmentView extends RelativeLayout {

    /**
     * Tag for the debug log written when show() gets a null attachment.
     */
    private static final String TAG = ChatAttachmentView.class.getSimpleName();
    private static final int MAX_HEIGHT = 300;

    private ImageView image;
    private ViewGroup videoLayout;
    private ViewGroup documentLayout;
    private VideoView videoView;
    private ImageView playImageIcon;

    /**
     * Set by show() and cleared to null by setup() and removeAttachment(); null means nothing is
     * attached.
     */
    private ChatLocalAttachment attachment;
    /**
     * Set by show() and nulled right after it is notified, so attachmentRemoved() fires at most
     * once per show() call.
     */
    private ChatAttachmentViewActionListener listener;

    public ChatAttachmentView(Context context) {
        super(context);
        setup();
    }


    public ChatAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }


    /**
     * Inflates the layout into this view itself, so the following findViewById calls search the
     * inflated children; the remove button is wired to removeAttachment().
     */
    private void setup() {
        inflate(getContext(), R.layout.view_chat_attachment, this);

        image = (ImageView) findViewById(R.id.image);
        ImageView btRemoveAttachment = (ImageView) findViewById(R.id.remove_button);

        btRemoveAttachment.setOnClickListener(v -> removeAttachment());

        documentLayout = findViewById(R.id.document_layout);
        videoLayout = findViewById(R.id.video_layout);
        videoView = findViewById(R.id.video);
        playImageIcon = findViewById(R.id.play_image);

        attachment = null;

        // Starts GONE so the preview takes no space until show() is called.
        setVisibility(GONE);
    }


    /**
     * Hides all three panes first so a pane left from an earlier attachment never stays visible.
     * The listener and attachment are stored even when the attachment is null, and in that case
     * the method returns without changing the view's own visibility.
     */
    public void show(final ChatLocalAttachment attachment, final ChatAttachmentViewActionListener listener) {

        image.setVisibility(GONE);
        documentLayout.setVisibility(GONE);
        videoLayout.setVisibility(GONE);

        this.listener = listener;
        this.attachment = attachment;

        if (this.attachment == null) {
            Log.d(TAG, "unable to show attachment. attachment is 'null'");
            return;
        }

        // DOCUMENT and VIDEO get their own panes; every other type falls to the default branch and
        // shows the preview bitmap.
        switch (this.attachment.type) {
            case DOCUMENT:
                documentLayout.setVisibility(VISIBLE);
                break;
            case VIDEO:
                videoLayout.setVisibility(VISIBLE);
                playImageIcon.setVisibility(VISIBLE);
                videoView.setVideoURI(this.attachment.uri);
                // Moves the video to the 100 ms mark before any playback starts.
                videoView.seekTo(100);
                // Loops the clip once it is prepared, so it keeps playing until it is tapped again
                // or removed.
                videoView.setOnPreparedListener(mp -> mp.setLooping(true));
                // Tapping the video toggles between play and pause
                videoView.setOnTouchListener((v, event) -> {
                    // Only ACTION_DOWN toggles playback and is consumed; the play icon is hidden
                    // while playing and shown while paused, and other touch actions return false.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        VideoView view = (VideoView) v;
                        if (!view.isPlaying()) {
                            view.start();
                            playImageIcon.setVisibility(GONE);
                        } else {
                            view.pause();
                            playImageIcon.setVisibility(VISIBLE);
                        }
                        return true;
                    }
                    return false;
                });
                break;
            default:
                image.setVisibility(VISIBLE);
                image.setImageBitmap(attachment.previewImage);
                break;
        }
        // Alpha is set to 0 before the view becomes VISIBLE, so the 300 ms animation fades in from
        // fully transparent instead of flashing at full opacity.
        setAlpha(0);

        // Raises this view above its siblings in the parent so the preview is not covered.
        bringToFront();
        setVisibility(VISIBLE);

        animate().setDuration(300).alpha(1);

        RotateAnimation rotate = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setDuration(1000);
    }


    /**
     * Stops and clears the video and clears the bitmap, then notifies the listener and drops it. A
     * second call does nothing to a listener until show() sets a new one. Visibility is not
     * changed here; hide() does that.
     */
    public void removeAttachment() {
        attachment = null;
        image.setImageBitmap(null);
        videoView.stopPlayback();
        videoView.setVideoURI(null);
        if (listener != null) {
            listener.attachmentRemoved();
            listener = null;
        }
    }


    /**
     * Stops only the video; the stored attachment and listener stay as they are.
     */
    public void stopAttachmentPlayback() {
        videoView.stopPlayback();
    }

    /**
     * Returns at once if the view is already GONE. Otherwise it fades to alpha 0 over 200 ms and
     * sets GONE only when the animation ends.
     */
    public void hide() {
        if (getVisibility() == GONE)
            return;

        animate().setDuration(200).alpha(0).withEndAction(() -> setVisibility(GONE));
    }

    /**
     * Callback the host gives to show(); it runs when the attachment is removed through the remove
     * button or removeAttachment().
     */
    public interface ChatAttachmentViewActionListener {
        void attachmentRemoved();
    }

}
