package swipe.android.titanHst;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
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

    /** Android keeps its last connectivity broadcast sticky: a receiver registered for it gets it at once. */
    public static void online() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Android's HttpURLConnection sends PATCH; the JVM's refuses it unless told that it exists. */
    public static void allowPatch() {
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] known = (String[]) methods.get(null);
            if (!java.util.Arrays.asList(known).contains("PATCH")) {
                String[] more = java.util.Arrays.copyOf(known, known.length + 1);
                more[known.length] = "PATCH";
                Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
                unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods), more);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
