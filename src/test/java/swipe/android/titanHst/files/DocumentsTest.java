/*
 * Robolectric tests of the documents screen reached under Me. They cover opening a PDF and a
 * video, renaming, uploading with recipients, offline access, polling of a document still being
 * processed, deleting while leaving, and the full-screen player. documents() signs in, grants
 * storage writing, starts MainActivity and walks Me to Documents, with Ui.shows checking each
 * screen on the way. Server reads or changes what the server holds as the signed-in user. Holding
 * the lock on StubServer.store() keeps the server from answering, so a test can act while a
 * request is still pending.
 */
package swipe.android.titanHst.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.ExoPlayerActivity;
import swipe.android.titanHst.activities.TitanPdfActivity;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.DocumentsStore;
import swipe.android.titanHst.fragments.DocumentsFragment;
import swipe.android.titanHst.fragments.EditDocumentFragment;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.DocumentRecipientsFragment;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.OfflineAccessFragment;
import swipe.android.titanHst.fragments.UploadDocumentFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.stubserver.StubServer;

/**
 * The tall screen lets more rows of the document list be laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class DocumentsTest {

    /**
     * Storage writing is granted before the activity starts, and each Ui.shows fails early if the
     * expected screen is not on top.
     */
    static MainActivity documents(String user, String password) {
        App.signIn(user, password);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = App.startMain();
        Ui.menu(main, R.id.me);
        Ui.shows(main, MeFragment.class);
        Ui.tap(main, "Documents and materials");
        Ui.shows(main, DocumentsFragment.class);
        return main;
    }

    /** The administrator's documents, with one more for North High, of this name and media, added on the server. */
    static MainActivity adminDocumentsWith(String name, String mediaId) throws Exception {
        // Signing in comes first because Server.send uses the signed-in user's token; documents()
        // then signs in again as the same user.
        App.signIn("admin@example.org", "Admin123!");
        // The caller's mediaId decides which media the added North High file points to.
        Server.send("POST", "/core/core1/api/v1/orgunits/ou-north/files", new JSONObject().put("name", name).put("mediaId", mediaId));
        return documents("admin@example.org", "Admin123!");
    }

    /** J24: the administrator opens the site's emergency plan, then renames it. */
    @Test
    public void adminOpensAndRenamesThePlan() throws Exception {
        MainActivity main = documents("admin@example.org", "Admin123!");
        Ui.tap(main, "Emergency plan.pdf");
        // The PDF viewer is started for a result only after an asynchronous step, so the test
        // waits for the intent before taking it.
        App.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent pdf = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        // The viewer is built from the captured intent, as if the system had launched it.
        TitanPdfActivity viewer = Robolectric.buildActivity(TitanPdfActivity.class, pdf).setup().get();
        App.waitFor(() -> viewer.getDocument() != null);
        // The viewer's document source points to a local file, whose bytes must start with the PDF
        // header.
        File file = new File(viewer.getDocument().getDocumentSource().getFileUri().getPath());
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF-1.4"));
        assertEquals(1, viewer.getDocument().getPageCount());
        viewer.finish();

        // Back from the viewer, the list is shown again before its Edit entry is tapped.
        main.onBackPressed();
        Ui.shows(main, DocumentsFragment.class);
        Ui.tap(main, "Edit");
        Ui.shows(main, EditDocumentFragment.class);
        // A name made only of spaces must hide the send item, so blank names are never offered.
        Ui.type(main, 0, "   ");
        assertFalse(Ui.offers(main, R.id.send_item));
        Ui.type(main, 0, "Evacuation plan");
        Ui.menu(main, R.id.send_item);
        Ui.shows(main, DocumentsFragment.class);
        // The renamed row appears only after the server answers; the first server file must then
        // carry the new name.
        App.waitFor(() -> Ui.text(main).contains("Evacuation plan"));
        assertTrue(Screen.text(main).contains(main.getString(R.string.edit_document_success)));
        JSONArray files = new JSONArray(Server.text("/core/core1/api/v1/orgunits/ou-north/files"));
        assertEquals("Evacuation plan", files.getJSONObject(0).getString("name"));
    }

    /** J25: the student plays the fire drill video from the documents. */
    @Test
    public void studentPlaysTheFireDrillVideo() {
        MainActivity main = documents("student@example.org", "Student123!");
        Ui.tap(main, "Fire drill.mp4");
        // Unlike the PDF, the player intent is taken at once, with no wait before it.
        Intent video = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        ShadowVideoView view = Shadows.shadowOf((VideoView) player.findViewById(R.id.video_view));
        // The video URI is the server base URL plus /media/files/ and the file's media id.
        assertEquals(System.getProperty("titan.serverUrl") + "/media/files/media-drill", view.getVideoURIString());

        // The device's media player has the file ready.
        view.getOnPreparedListener().onPrepared(null);
        App.settle();
        // After onPrepared the shadow video view reports START, so playback began by itself.
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
    }

    /** J24: the administrator uploads a PDF, picked in the file picker, for the staff of North High. */
    @Test
    public void adminUploadsADocumentForStaff() throws Exception {
        MainActivity main = documents("admin@example.org", "Admin123!");
        Ui.menu(main, R.id.upload_item);
        Ui.shows(main, UploadDocumentFragment.class);
        // Recipients are picked on their own screen, and done returns to the upload form with the
        // choice.
        Ui.tap(main, main.getString(R.string.select_recipients));
        Ui.shows(main, DocumentRecipientsFragment.class);
        Ui.tap(main, "Staff");
        Ui.menu(main, R.id.done_item);
        Ui.shows(main, UploadDocumentFragment.class);
        // The form lists the site and then "viewable by" with the chosen role, each on its own
        // line.
        assertTrue(Ui.text(main).contains("North High School\n" + main.getString(R.string.viewable_by) + ": Staff\n"));
        Ui.type(main, 0, "Drill schedule");

        // The file picker answers with the picked document's content URI; its provider serves the bytes.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fdrill.pdf");
        // The shadow content resolver serves these bytes for the picked URI, so the upload reads
        // them as the file.
        Shadows.shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("%PDF-1.4 drill".getBytes()));
        // Read permission is granted before the picker is opened.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Ui.tap(main, main.getString(R.string.select_file) + "...");
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The third entry of the source dialog is clicked, which starts the activity whose result
        // is answered next.
        options.performItemClick(null, 2, 2);
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        // RESULT_OK with the URI as data is delivered as if the picker returned that document.
        Shadows.shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        App.settle();
        // The form shows the picked file's name once the result has been handled.
        assertTrue(Ui.text(main).contains("drill.pdf"));

        Ui.menu(main, R.id.send_item);
        Ui.shows(main, DocumentsFragment.class);
        App.waitFor(() -> Ui.text(main).contains("Drill schedule"));
        assertTrue(Screen.text(main).contains(main.getString(R.string.upload_document_success)));
        JSONArray files = new JSONArray(Server.text("/core/core1/api/v1/orgunits/ou-north/files"));
        // The new upload is taken as the last file of the server's list.
        JSONObject uploaded = files.getJSONObject(files.length() - 1);
        assertEquals("Drill schedule", uploaded.getString("name"));
        // Only the staff role is expected, as an array with one object holding an id and a name.
        assertEquals("[{\"id\":\"role-staff\",\"name\":\"Staff\"}]", uploaded.getJSONArray("roles").toString());
        // The stored media bytes must equal those registered for the picked URI.
        assertEquals("%PDF-1.4 drill", new String(StubServer.store().mediaBytes(uploaded.getString("mediaId"))));
    }

    /** J24: the teacher keeps the files for offline access, then opens the campus map in full from the device. */
    @Test
    public void teacherKeepsFilesOfflineAndOpensTheMap() throws Exception {
        MainActivity main = documents("teacher@example.org", "Teacher123!");
        Ui.tap(main, main.getString(R.string.offline_access));
        Ui.shows(main, OfflineAccessFragment.class);
        Ui.toggle(main, main.getString(R.string.save_files_for_offline_access));
        Ui.menu(main, R.id.send_item);
        Ui.shows(main, DocumentsFragment.class);
        // Two visible checkmarks in the list mean two files were kept for offline access.
        App.waitFor(() -> checkmarks(main) == 2);
        assertTrue(Ui.text(main).contains(main.getString(R.string.offline_access) + "\n10 MB"));
        // The chosen size is saved on the server as the user's preference in megabytes.
        assertEquals(10, Server.get("/hub/v2/users/me").getJSONObject("user").getJSONObject("preferences").getInt("appFilesCacheSizeMegabytes"));

        Ui.tap(main, "Campus map.png");
        Ui.shows(main, FullImageFragment.class);
        // Download and share are offered once the image has loaded.
        App.waitFor(() -> Ui.offers(main, R.id.download));
    }

    /** J24: a document still processing is asked for again only while the documents are shown. */
    @Test
    public void processingDocumentIsNotPolledAfterLeaving() throws Exception {
        MainActivity main = adminDocumentsWith("Bus routes.pdf", "media-pending");
        BaseFragment shown = Ui.top(main);
        DocumentsStore store = main.getDataStore().getDocumentsStore();
        // The test waits for an idle moment in the polling: a processing document exists, no
        // refresh is running and the fragment can go back.
        App.waitFor(() -> store.hasProcessingDocuments() && !store.isRefreshing() && shown.shouldGoBack());
        // The server is busy after the user has left: a refresh started then is still running.
        synchronized (StubServer.store()) {
            // Back is pressed while the server is held, and the wait ensures the fragment is
            // detached.
            main.onBackPressed();
            App.waitFor(() -> shown.getContext() == null);
            // Advancing the main looper by six seconds runs any refresh that was scheduled, and
            // none may start after leaving.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertFalse("The documents were refreshed after the user had left them", store.isRefreshing());
        }
        JSONArray files = new JSONArray(Server.text("/core/core1/api/v1/orgunits/ou-north/files"));
        // The file this test added is deleted, so the next tests see the server's list as before.
        Server.send("DELETE", "/core/core1/api/v1/orgunits/ou-north/files/" + files.getJSONObject(files.length() - 1).getString("id"), null);
    }

    /** J24: the administrator deletes a document, then taps the tab to go back to its first screen before the server has answered. */
    @Test
    public void documentDeletedAfterLeavingTheDocuments() throws Exception {
        MainActivity main = adminDocumentsWith("Old notice.pdf", "media-plan");
        BaseFragment shown = Ui.top(main);
        // Parents are climbed from the name's view until the row that owns the delete control is
        // found.
        View row = Screen.withText(shown.getView(), "Old notice.pdf");
        while (row.findViewById(R.id.delete_layout) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.delete_layout).performClick();
        // The server is busy until the user has left the screen.
        synchronized (StubServer.store()) {
            // The delete is confirmed while the server is held, so its answer can only come after
            // the user has left.
            Screen.tapText(main, main.getString(R.string.delete));
            // Selecting the current tab again returns that tab to its first screen.
            main.getTablayout().getTabAt(main.getViewPager().getCurrentItem()).select();
            App.waitFor(() -> shown.getContext() == null);
        }
        // Once the lock is released, the delete finishes on the server.
        App.waitFor(() -> !Server.text("/core/core1/api/v1/orgunits/ou-north/files").contains("Old notice.pdf"));
        App.settle();
        // The late answer must not bring the documents screen back on top.
        assertFalse(Ui.top(main) instanceof DocumentsFragment);
    }

    /**
     * Only the RecyclerView's attached children are counted, so rows outside the laid-out area add
     * nothing.
     */
    private static int checkmarks(MainActivity main) {
        int shown = 0;
        RecyclerView list = Ui.top(main).getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View mark = list.getChildAt(i).findViewById(R.id.checkmark);
            shown += mark != null && mark.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    /** J25: a recording plays in the full-screen player, opened with its URL as the tMed chat opens it. */
    @Test
    public void recordingPlaysInTheFullScreenPlayer() {
        App.signIn("admin@example.org", "Admin123!");
        // The URL is passed under the VIDEO_URL_ARGUMENT extra, as the chat opens the player.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .putExtra("VIDEO_URL_ARGUMENT", System.getProperty("titan.serverUrl") + "/media/files/media-chime");
        ExoPlayerActivity activity = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
        Player player = ((PlayerView) activity.findViewById(R.id.video_view)).getPlayer();
        App.waitFor(player::isPlaying);
        // The recording's duration is expected as 100 milliseconds.
        assertEquals(100, player.getDuration());

        // At its end the player stops and goes back to the start, ready to play again.
        App.waitFor(() -> !player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY);
        // Position 0 confirms that the player rewound after the end.
        assertEquals(0, player.getCurrentPosition());
    }
}
