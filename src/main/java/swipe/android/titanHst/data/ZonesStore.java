/*
 * Keeps an in-memory list of a user's zones, fetched per account through the location API and
 * indexed by zone id and by org-unit id. refresh posts an import onto a background HandlerThread
 * shared by every store of the same runtime class. doImport requests each account's zones, and
 * only the response that completes the set replaces all three collections and reports the list.
 * The queued task then blocks on a semaphore until that completion releases it, so imports on one
 * thread run one at a time, and callers receive results on the main looper.
 */
package swipe.android.titanHst.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.LocationApi;
import swipe.android.titanHst.model.TitanAccount;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.user.TitanUser;

public class ZonesStore implements Serializable{

	/**
	 * Keyed by runtime class name, so all instances of one class share a single thread and queue,
	 * while each subclass gets its own.
	 */
	private static Map<String,DataThread> threads = new HashMap<>();

	/**
	 * Set when an import is queued and cleared in its completion; while set, refresh does not
	 * start another import and only reports the current items.
	 */
	protected boolean isRefreshing = false;
	private boolean hasLoaded = false;

	private TitanUser user;
	private List<TitanZone> zones = new ArrayList<>();
	private Map<String, TitanZone> zoneMap = new HashMap<>();
	private Map<String, List<TitanZone>> orgUnitZoneMap = new HashMap<>();

	public ZonesStore(TitanUser user) {
		this.user = user;
	}

	protected void doImport(final DataUpdateCompletion<TitanZone> completion) {

		// Every callback counts its account, even on failure, so the final step runs once all
		// accounts have answered; failed accounts simply add no zones.
		final List<TitanAccount> responded = new ArrayList<>();
		final List<TitanZone> loadingZones = new ArrayList<>();

		final LocationApi locationApi = ApiCache.getLocationApi();
		// With no accounts no callback would ever fire, so the data is cleared and completion is
		// called at once; otherwise the queued task would wait on the semaphore forever.
		if (user.getAccounts().size() == 0) {
			clearData();
			completion.dataUpdated(getItems());
			return;
		}
		for (final TitanAccount account : user.getAccounts()) {
			locationApi.getZones(account,(success, response) -> {
                if (success && response != null)
                    loadingZones.addAll(parseZones(response));

                responded.add(account);
                if (responded.size() != user.getAccounts().size())
                	return;

				zones.clear();
				zones.addAll(loadingZones);
				zoneMap.clear();
				orgUnitZoneMap.clear();

				for (TitanZone zone : zones) {
					zoneMap.put(zone.getId(), zone);

					String orgUnitId = zone.getOrgUnitId();
					List<TitanZone> orgUnitZones = orgUnitZoneMap.get(orgUnitId);
					// Zones are grouped by org-unit id; a zone equal to one already in the list
					// replaces it instead of being added twice.
					if (!orgUnitZoneMap.containsKey(orgUnitId) || orgUnitZones == null) {
						orgUnitZones = new ArrayList<>();
						orgUnitZones.add(zone);
						orgUnitZoneMap.put(orgUnitId, orgUnitZones);
					} else {
						if (orgUnitZones.contains(zone)) {
							int existingZoneIndex = orgUnitZones.indexOf(zone);
							orgUnitZones.set(existingZoneIndex, zone);
						} else {
							orgUnitZones.add(zone);
						}
						orgUnitZoneMap.put(orgUnitId, orgUnitZones);
					}
				}

				completion.dataUpdated(getItems());
			});
		}
	}

	protected void clearData() {
		zones.clear();
		zoneMap.clear();
		orgUnitZoneMap.clear();
	}

	private List<TitanZone> parseZones(JSONObject response) {
		List<TitanZone> zones = new ArrayList<>();

		// A missing or non-array "zones" gives an empty list, and each element is parsed on its
		// own so one bad entry is logged and skipped.
		JSONArray zonesArr = response.optJSONArray("zones");
		if (zonesArr == null) return zones;

		for (int i = 0; i < zonesArr.length(); i++) {
			try {
				JSONObject zoneJson = zonesArr.getJSONObject(i);
				TitanZone zone = new TitanZone(zoneJson);
				zones.add(zone);
			} catch (Exception e) {
				System.out.println("Failed to parse zone: " + e.getMessage());
			}
		}
		return zones;
	}

	public List<TitanZone> getItems() {
		// A copy, so callers cannot change the stored list.
		return new ArrayList<>(zones);
	}

	public TitanZone getZone(String zoneId) {return zoneMap.get(zoneId);}

	public List<TitanZone> getZonesOfOrgUnit(String orgUnitId) {
		// Returns null for an unknown org unit, otherwise the stored list itself.
		return orgUnitZoneMap.get(orgUnitId);
	}

	public interface DataUpdateCompletion<T> {
		void dataUpdated(List<T> data);
	}

	public void refresh(final DataUpdateCompletion<TitanZone> completion) {
		importOnQueue(completion);
	}

	protected void importOnQueue(final DataUpdateCompletion<TitanZone> completion) {
		final DataThread dataThread = getOrCreateThread();
		// A null handler marks a thread not yet started; it is started on the first import.
		if (dataThread.handler == null) {
			dataThread.handlerThread.start();
			dataThread.handler = new Handler(dataThread.handlerThread.getLooper());
		}

		boolean startImport = !isRefreshing;
		if (startImport)
			isRefreshing = true;
		
		if (startImport) {
			dataThread.handler.post(() -> {
                doImport((List<TitanZone> data) -> {
                    isRefreshing = false;
                    if (completion != null) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> completion.dataUpdated(data));
                    }

                    hasLoaded = true;
                    // The permit may be released before the queued task reaches acquire, as with
                    // zero accounts; the semaphore keeps it, so acquire then returns immediately.
                    dataThread.semaphore.release();
                });
                // Block this queue until the import has finished
                dataThread.semaphore.acquireUninterruptibly();
            });
		} else if (completion != null) {
			// Posted behind any running import, which blocks the queue, so this completion sees
			// the data that import produced.
			dataThread.handler.post(() -> {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> completion.dataUpdated(getItems()));
            });
		}
	}
	
	private DataThread getOrCreateThread() {
		String key = getClass().getName();
		DataThread dataThread = threads.get(key);
		if (dataThread == null) {
			dataThread = new DataThread(key);
			threads.put(key, dataThread);
		}
		return dataThread;
	}
	
	private static class DataThread {
		private HandlerThread handlerThread;
		private Handler handler;
		/**
		 * Starts with no permits, so acquire waits until the import's completion releases one.
		 */
		private Semaphore semaphore = new Semaphore(0);
		
		DataThread(String name) {
			this.handlerThread = new HandlerThread(name, Process.THREAD_PRIORITY_DEFAULT);
		}
	}
}
