package swipe.android.titanHst.area2;

import android.Manifest;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.google.android.gms.location.LocationServices;

import swipe.android.titanHst.App;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Area2ProbeTest {
    @Test
    public void probe() {
        App.signIn("teacher@example.org", "Teacher123!");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = App.startMain();
        ViewGroup pager = (ViewGroup) Screen.find(main, "view_pager");
        System.out.println("PAGER " + pager + " children " + (pager == null ? -1 : pager.getChildCount()));
        for (View v = pager; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) System.out.println("UP " + v + " h=" + v.getHeight() + " lp=" + (v.getLayoutParams()==null?null:v.getLayoutParams().height));
        GridView grid = (GridView) pager.getChildAt(0);
        System.out.println("GRID count " + grid.getAdapter().getCount() + " kids " + grid.getChildCount() + " h " + grid.getHeight() + " " + pager.getHeight());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Location here = new Location("fused");
        here.setLatitude(40.0); here.setLongitude(-75.0); here.setAccuracy(5);
        here.setTime(org.robolectric.shadows.ShadowSystem.currentTimeMillis());
        LocationServices.setLastLocation(here);
        App.settle();
        System.out.println("LOC " + main.getLastKnownLocation());
        Screen.tap(main, "send_alert_button");
        App.settle(); App.settle();
        System.out.println(Screen.text(main));
    }
}
