package swipe.android.titanHst.area7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.widget.VideoView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.TitanPdfActivity;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.fragments.DocumentsFragment;
import swipe.android.titanHst.fragments.EditDocumentFragment;
import swipe.android.titanHst.fragments.MeFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class DocumentsTest {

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

    /** J24: the administrator opens the site's emergency plan, then renames it. */
    @Test
    public void adminOpensAndRenamesThePlan() throws Exception {
        MainActivity main = documents("admin@example.org", "Admin123!");
        Ui.tap(main, "Emergency plan.pdf");
        App.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent pdf = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        TitanPdfActivity viewer = Robolectric.buildActivity(TitanPdfActivity.class, pdf).setup().get();
        App.waitFor(() -> viewer.getDocument() != null);
        File file = new File(viewer.getDocument().getDocumentSource().getFileUri().getPath());
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF-1.4"));
        assertEquals(1, viewer.getDocument().getPageCount());
        viewer.finish();

        main.onBackPressed();
        Ui.shows(main, DocumentsFragment.class);
        Ui.tap(main, "Edit");
        Ui.shows(main, EditDocumentFragment.class);
        Ui.type(main, 0, "Evacuation plan");
        Ui.menu(main, R.id.send_item);
        Ui.shows(main, DocumentsFragment.class);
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
        Intent video = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        ShadowVideoView view = Shadows.shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(System.getProperty("titan.serverUrl") + "/media/files/media-drill", view.getVideoURIString());

        // The device's media player has the file ready.
        view.getOnPreparedListener().onPrepared(null);
        App.settle();
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
    }
}
