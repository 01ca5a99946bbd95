/*
 * Hands out shared API objects so callers do not construct them repeatedly. Six fixed instances
 * are created once when the class loads and returned by plain getters. CoreApi subclasses are
 * created lazily by reflection and kept per class and core URL. HubApi subclasses are created
 * lazily per class. The two maps are static, so every caller in the process shares the same
 * instances.
 */
package swipe.android.titanHst.api;

import java.util.HashMap;
import java.util.Map;

import swipe.android.titanHst.model.TitanCore;

public class ApiCache {
    private static final MediaApi mediaApi = new MediaApi();
    private static final DevicesApi devicesApi = new DevicesApi();
    private static final IotApi iotApi = new IotApi();
    private static final LocationApi locationApi = new LocationApi();
    private static final TMedServiceApi tMedServiceApi = new TMedServiceApi();
    private static final UserChatAPI userChatApi = new UserChatAPI();

    private static Map<String, HubApi> hubApiCache = new HashMap<>();
    private static Map<String, CoreApi> coreApiCache = new HashMap<>();

    public static <T extends CoreApi> T coreApi(TitanCore core, Class<T> apiClass) {
        // Class.toString prefixes "class ", so AlertsApi for a core whose url is U is stored under
        // "class swipe.android.titanHst.api.AlertsApi+U". Two TitanCore objects with equal urls
        // therefore share one instance.
        final String key = apiClass.toString() + "+" + core.url;
        final CoreApi existing = coreApiCache.get(key);
        if (existing != null) {
            return (T) existing;
        }

        CoreApi created;
        try {
            // The subclass needs a public constructor taking a TitanCore, because getConstructor
            // only finds public ones. Any failure here, including an exception thrown by the
            // constructor, is rethrown as a RuntimeException and nothing is cached.
            created = apiClass.getConstructor(TitanCore.class).newInstance(core);
            coreApiCache.put(key, created);
            return (T) created;
        } catch (Exception e) {
            System.out.println("Missing required constructor!");
            throw new RuntimeException(e);
        }
    }

    public static <T extends HubApi> T hubApi(Class<T> apiClass) {
        // Hub APIs are keyed by class alone, so each class gets exactly one shared instance.
        final String key = apiClass.toString();
        final HubApi existing = hubApiCache.get(key);
        if (existing != null) {
            return (T) existing;
        }

        HubApi created;
        try {
            // The subclass needs a public no-argument constructor.
            created = apiClass.getConstructor().newInstance();
            hubApiCache.put(key, created);
            return (T) created;
        } catch (Exception e) {
            System.out.println("Missing no-arg constructor!");
            throw new RuntimeException(e);
        }
    }

    /**
     * Each of these getters returns the same instance that was created when the class loaded.
     */
    public static IotApi getIotApi() {
        return iotApi;
    }

    public static LocationApi getLocationApi() {
        return locationApi;
    }

    public static TMedServiceApi getTMedServiceApi() {
        return tMedServiceApi;
    }

    public static DevicesApi getDevicesApi() {
        return devicesApi;
    }

    public static MediaApi mediaApi() {
        return mediaApi;
    }

    public static UserChatAPI userChatApi() {
        return userChatApi;
    }
}
