// Stand-in for ARCore's ArCoreApk. The JVM has no AR hardware, so it reports the device not
// capable unless a test sets another availability (setAvailability).
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableException;

public class ArCoreApk {
    public enum Availability {
        UNKNOWN_ERROR,
        UNKNOWN_CHECKING,
        UNKNOWN_TIMED_OUT,
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return this == UNKNOWN_CHECKING;
        }

        public boolean isSupported() {
            return this == SUPPORTED_NOT_INSTALLED || this == SUPPORTED_APK_TOO_OLD || this == SUPPORTED_INSTALLED;
        }
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();
    private static Availability availability = Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the availability checkAvailability reports. */
    public static void setAvailability(Availability value) {
        availability = value;
    }

    public Availability checkAvailability(Context context) {
        // Returns whatever setAvailability stored and ignores the context; ARCore queries the
        // device instead.
        return availability;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) throws UnavailableException {
        if (!availability.isSupported()) {
            throw new UnavailableDeviceNotCompatibleException("This device is not capable of running AR.");
        }
        if (availability != Availability.SUPPORTED_INSTALLED) {
            // Marks ARCore installed at once, whereas the real call starts an install flow that
            // the user must finish.
            availability = Availability.SUPPORTED_INSTALLED;
            return InstallStatus.INSTALL_REQUESTED;
        }
        return InstallStatus.INSTALLED;
    }
}
