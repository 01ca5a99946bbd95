package swipe.android.titanHst;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import swipe.android.titanHst.utils.meshNetwork.MeshBLEService;

/** The host's part that Android does and Robolectric leaves to its caller. */
public final class Host {

    private Host() {
    }

    /** Android creates a bound service and hands its binder to whoever binds it. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MeshBLEService.class);
        MeshBLEService mesh = Robolectric.buildService(MeshBLEService.class, intent).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MeshBLEService.class), mesh.onBind(intent));
    }
}
