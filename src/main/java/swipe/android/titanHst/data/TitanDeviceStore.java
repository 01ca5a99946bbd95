/*
 * Wraps the devices API so screens can fetch, search, edit and assign user tags, asset tags,
 * beacons, gateways and alert buttons for one account, turning each JSON reply into model objects
 * handed to a callback. Single-item calls pass null to the callback on failure. List calls parse
 * the matching array and drop entries that fail to parse. refreshDevices chains five requests,
 * fills the shared TitanDevices holder and records which types may have another page.
 * loadMoreDevices then requests that page, appends it and notifies the listeners. The org unit
 * filter set is applied to list, refresh, load-more and alert button search requests, but not to
 * the other name searches.
 */
package swipe.android.titanHst.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.DevicesApi;
import swipe.android.titanHst.fragments.hardware.TitanDeviceType;
import swipe.android.titanHst.model.TitanAccount;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.model.hardware.TitanBeacon;
import swipe.android.titanHst.model.hardware.TitanBeaconSummary;
import swipe.android.titanHst.model.hardware.TitanDeviceCategory;
import swipe.android.titanHst.model.hardware.TitanDeviceLocation;
import swipe.android.titanHst.model.hardware.TitanDevices;
import swipe.android.titanHst.model.hardware.TitanGateway;
import swipe.android.titanHst.model.hardware.TitanGatewaySummary;
import swipe.android.titanHst.model.hardware.TitanNewDeviceConfiguration;
import swipe.android.titanHst.model.hardware.TitanUpdatedAssetTag;
import swipe.android.titanHst.model.hardware.TitanUserTag;
import swipe.android.titanHst.model.user.TitanUser;

public class TitanDeviceStore implements Serializable {
  private static final String TAG = "TitanDeviceStore";
  /**
   * Page size for refresh and load-more requests; a reply with fewer items than this is taken as
   * the last page of that type.
   */
  private static final int PAGE_SIZE = 1000;
  private static final int SEARCH_BATCH_SIZE = 100;
  /**
   * List and search screens request pages of the same size as refresh and load-more.
   */
  private static final int DISPLAY_BATCH_SIZE = PAGE_SIZE;

  private boolean hasLoaded = false;
  private TitanUser user;
  private TitanAccount account;

  /**
   * Observers told after each load-more reply and after alertButtonUpdated; refreshDevices reports
   * only to the delegate passed to it.
   */
  private List<DevicesUpdatedListener> devicesUpdatedListeners;
  /**
   * Org units that list, refresh, load-more and alert button search requests are limited to;
   * setDevicesOrgUnitFilters replaces the whole set.
   */
  private Set<TitanOrgUnit> devicesOrgUnitFilters = new HashSet<>();
  /**
   * Shared holder that refreshDevices overwrites per type and loadMoreDevices appends to;
   * listeners and delegates receive this same instance.
   */
  private TitanDevices devices;
  /**
   * Categories from the last successful loadAssetCategoriesForDisplay; null until one succeeds.
   */
  private List<TitanDeviceCategory> deviceCategories;
  /**
   * Next page to request per device type, where null means no further page; starts at 1 for every
   * type and is rewritten by refreshDevices and by each load-more reply.
   */
  private HashMap<TitanDeviceType, Integer> nextPageNumberMap;
  /**
   * Per-type flag that blocks a second load-more request while one is in flight; a missing entry
   * counts as not loading.
   */
  private HashMap<TitanDeviceType, Boolean> isLoadingMoreMap;
  private boolean isRefreshing = false;

  /**
   * TitanBeacon is built from the reply together with the current user; on failure the callback
   * gets null instead of a beacon.
   */
  public void loadBeacon(String id, BeaconLoadedCompletion completion) {
    ApiCache.getDevicesApi().getBeacon(id, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanBeacon(jsonObject, user) : null);
    });
  }

  public void loadGateway(String id, GatewayLoadedCompletion completion) {
    ApiCache.getDevicesApi().getGateway(id, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanGateway(jsonObject) : null);
    });
  }

  public void loadAsset(String id, AssetLoadedCompletion completion) {
    ApiCache.getDevicesApi().getAsset(id, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanAssetTag(jsonObject) : null);
    });
  }

  /**
   * Fetches one display page filtered by the current org units; the callback gets a possibly empty
   * list on success and null on failure, so callers can tell the two apart.
   */
  public void loadBeaconsForDisplay(final int page, final BeaconsLoadedCompletion completion) {
    ApiCache.getDevicesApi().getBeacons(account.id, DISPLAY_BATCH_SIZE, page, devicesOrgUnitFilters,
        (isSuccess, jsonObject) -> {
          if (isSuccess) {
            completion.loaded(parseBeacons(jsonObject));
          } else {
            completion.loaded(null);
          }
        });
  }

  /**
   * Name search always asks for page 0 and does not pass the org unit filters.
   */
  public void searchBeacons(String assetName, final BeaconsLoadedCompletion completion) {
    ApiCache.getDevicesApi().getBeaconsByName(account.id, DISPLAY_BATCH_SIZE, 0, assetName,
        (isSuccess, jsonObject) -> {

          if (isSuccess) {
            completion.loaded(parseBeacons(jsonObject));
          } else {
            completion.loaded(null);
          }
        });
  }

  /**
   * A missing beacons array yields an empty list rather than null, and any entry that throws while
   * being built is logged and skipped, so the result can be shorter than the array.
   */
  private List<TitanBeaconSummary> parseBeacons(JSONObject json) {
    List<TitanBeaconSummary> beacons = new ArrayList<>();

    JSONArray beaconsJson = json.optJSONArray("beacons");
    if (beaconsJson == null) {
      return beacons;
    }

    for (int i = 0; i < beaconsJson.length(); i++) {
      try {
        JSONObject beaconJson = beaconsJson.getJSONObject(i);
        beacons.add(new TitanBeaconSummary(beaconJson));
      } catch (Exception ex) {
        System.out.println("Failed to parse beacon: " + ex.getMessage());
      }
    }

    return beacons;
  }

  /**
   * Stores the parsed list in deviceCategories before calling back, so getDeviceCategories can
   * return it later; a failed request leaves the earlier list in place.
   */
  public void loadAssetCategoriesForDisplay(final AssetCategoriesLoadedCompletion completion) {
    ApiCache.getDevicesApi().getAssetCategories(account.id, (isSuccess, jsonObject) -> {
      if (isSuccess) {
        this.deviceCategories = parseCategories(jsonObject);
        completion.loaded(deviceCategories);
      } else {
        completion.loaded(null);
      }
    });
  }

  public void loadAssetsForDisplay(final int page, final AssetsLoadedCompletion completion) {
    ApiCache.getDevicesApi().getAssets(account.id, DISPLAY_BATCH_SIZE, page, devicesOrgUnitFilters,
        (isSuccess, jsonObject) -> {
          if (isSuccess) {
            completion.loaded(parseAssets(jsonObject));
          } else {
            completion.loaded(null);
          }
        });
  }

  public void searchAssets(String assetName, final AssetsLoadedCompletion completion) {
    ApiCache.getDevicesApi().getAssetsByName(account.id, DISPLAY_BATCH_SIZE, 0, assetName,
        (isSuccess, jsonObject) -> {
          if (isSuccess) {
            completion.loaded(parseAssets(jsonObject));
          } else {
            completion.loaded(null);
          }
        });
  }

  /**
   * Reports only success or failure; the reply body is ignored and deviceCategories is not
   * reloaded.
   */
  public void addAssetCategory(String name, final CategoryAddedCompletion completion) {
    ApiCache.getDevicesApi().addAssetCategory(account.id, name, (isSuccess, jsonObject) -> {
      completion.completed(isSuccess);
    });
  }

  /**
   * Same skip-on-error parsing as parseBeacons, reading the assets key.
   */
  private List<TitanAssetTag> parseAssets(JSONObject json) {
    List<TitanAssetTag> assets = new ArrayList<>();

    JSONArray assetsJson = json.optJSONArray("assets");
    if (assetsJson == null) {
      return assets;
    }

    for (int i = 0; i < assetsJson.length(); i++) {
      try {
        JSONObject assetJson = assetsJson.getJSONObject(i);
        assets.add(new TitanAssetTag(assetJson));
      } catch (Exception ex) {
        System.out.println("Failed to parse asset: " + ex.getMessage());
      }
    }

    return assets;
  }

  /**
   * Same skip-on-error parsing, reading the categories key.
   */
  private List<TitanDeviceCategory> parseCategories(JSONObject json) {
    List<TitanDeviceCategory> categories = new ArrayList<>();

    JSONArray categoriesJson = json.optJSONArray("categories");
    if (categoriesJson == null) {
      return categories;
    }

    for (int i = 0; i < categoriesJson.length(); i++) {
      try {
        JSONObject categoryJson = categoriesJson.getJSONObject(i);
        categories.add(new TitanDeviceCategory(categoryJson));
      } catch (Exception ex) {
        System.out.println("Failed to parse category: " + ex.getMessage());
      }
    }

    return categories;
  }

  public void loadUserTagsForDisplay(final int page, final UserTagsLoadedCompletion completion) {
    ApiCache.getDevicesApi().getUserTags(account.id, DISPLAY_BATCH_SIZE, page, devicesOrgUnitFilters,
        (isSuccess, jsonObject) -> {
          if (isSuccess) {
            completion.loaded(parseUserTags(jsonObject));
          } else {
            completion.loaded(null);
          }
        });
  }

  public void searchUserTags(String tagName, final UserTagsLoadedCompletion completion) {
    ApiCache.getDevicesApi().getUserTagsByName(account.id, DISPLAY_BATCH_SIZE, 0, tagName,
        (isSuccess, jsonObject) -> {
          if (isSuccess) {
            completion.loaded(parseUserTags(jsonObject));
          } else {
            completion.loaded(null);
          }
        });
  }

  /**
   * Same skip-on-error parsing, reading the userTags key.
   */
  private List<TitanUserTag> parseUserTags(JSONObject json) {
    List<TitanUserTag> tags = new ArrayList<>();

    JSONArray tagsJson = json.optJSONArray("userTags");
    if (tagsJson == null) {
      return tags;
    }

    for (int i = 0; i < tagsJson.length(); i++) {
      try {
        JSONObject tagJson = tagsJson.getJSONObject(i);
        tags.add(new TitanUserTag(tagJson));
      } catch (Exception ex) {
        System.out.println("Failed to parse user tag: " + ex.getMessage());
      }
    }

    return tags;
  }

  /**
   * The callback gets the tag as returned in the reply, or null on failure; the list held in
   * devices is not changed here.
   */
  public void assignUserTagRegistration(String userTagId, String owner, String assignedOrgUnitId, final UserTagLoadedCompletion completion) {
    ApiCache.getDevicesApi().assignUserTag(userTagId, owner, assignedOrgUnitId, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanUserTag(jsonObject) : null);
    });
  }

  public void unassignUserTagRegistration(String userTagId, final UserTagLoadedCompletion completion) {
    ApiCache.getDevicesApi().unassignUserTag(userTagId, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanUserTag(jsonObject) : null);
    });
  }

  public void loadGatewaysForDisplay(final int page, final GatewaysLoadedCompletion completion) {
    ApiCache.getDevicesApi().getGateways(account.id, DISPLAY_BATCH_SIZE, page, devicesOrgUnitFilters,
        (isSuccess, jsonObject) -> {
          if (isSuccess) {
            completion.loaded(parseGateways(jsonObject));
          } else {
            completion.loaded(null);
          }
        });
  }

  public void searchGateways(String gatewayName, final GatewaysLoadedCompletion completion) {
    ApiCache.getDevicesApi().getGatewaysByName(account.id, DISPLAY_BATCH_SIZE, 0, gatewayName,
        (isSuccess, jsonObject) -> {
          if (isSuccess) {
            completion.loaded(parseGateways(jsonObject));
          } else {
            completion.loaded(null);
          }
        });
  }

  private List<TitanGatewaySummary> parseGateways(JSONObject json) {
    List<TitanGatewaySummary> gateways = new ArrayList<>();

    JSONArray gatewaysJson = json.optJSONArray("gateways");
    if (gatewaysJson == null) {
      return gateways;
    }

    for (int i = 0; i < gatewaysJson.length(); i++) {
      try {
        JSONObject gatewayJson = gatewaysJson.getJSONObject(i);
        gateways.add(new TitanGatewaySummary(gatewayJson));
      } catch (Exception ex) {
        System.out.println("Failed to parse gateway: " + ex.getMessage());
      }
    }

    return gateways;
  }

  /**
   * Unlike the other name searches, this one also passes the org unit filters; the name goes in
   * the argument that refreshDevices and loadMoreDevices leave null.
   */
  public void searchAlertButtons(String buttonName, final AlertButtonsLoadedCompletion completion) {
    ApiCache.getDevicesApi().getAlertButtons(account.id, DISPLAY_BATCH_SIZE, 0, buttonName, devicesOrgUnitFilters, (isSuccess, jsonObject) -> {
      if (isSuccess) {
        completion.loaded(parseAlertButtons(jsonObject));
      } else {
        completion.loaded(null);
      }
    });
  }

  /**
   * Alert buttons are read from the panicButtons key, with the same skip-on-error rule as the
   * other parsers.
   */
  private List<TitanAlertButton> parseAlertButtons(JSONObject json) {
    List<TitanAlertButton> gateways = new ArrayList<>();

    JSONArray gatewaysJson = json.optJSONArray("panicButtons");
    if (gatewaysJson == null) {
      return gateways;
    }

    for (int i = 0; i < gatewaysJson.length(); i++) {
      try {
        JSONObject gatewayJson = gatewaysJson.getJSONObject(i);
        gateways.add(new TitanAlertButton(gatewayJson));
      } catch (Exception ex) {
        System.out.println("Failed to parse gateway: " + ex.getMessage());
      }
    }

    return gateways;
  }

  public void editAssetConfiguration(String assetId, TitanUpdatedAssetTag newConfiguration, AssetLoadedCompletion completion) {
    ApiCache.getDevicesApi().editAssetConfiguration(assetId, newConfiguration, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanAssetTag(jsonObject) : null);
    });
  }

  public void editBeaconConfiguration(String beaconId, TitanNewDeviceConfiguration newConfiguration, BeaconLoadedCompletion completion) {
    ApiCache.getDevicesApi().editBeaconConfiguration(beaconId, newConfiguration, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanBeacon(jsonObject, user) : null);
    });
  }

  /**
   * Builds a new configuration from the summary's current one, sets only the location on it, then
   * sends it through the same edit request as editBeaconConfiguration.
   */
  public void editBeaconLocation(TitanBeaconSummary beacon, TitanDeviceLocation location, BeaconLoadedCompletion completion) {
    final TitanNewDeviceConfiguration newConfiguration = new TitanNewDeviceConfiguration(beacon.getConfiguration());
    newConfiguration.setLocation(location);

    ApiCache.getDevicesApi().editBeaconConfiguration(beacon.getId(), newConfiguration, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanBeacon(jsonObject, user) : null);
    });
  }

  public void editGatewayConfiguration(String gatewayId, TitanNewDeviceConfiguration newConfiguration, GatewayLoadedCompletion completion) {
    ApiCache.getDevicesApi().editGatewayConfiguration(gatewayId, newConfiguration, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanGateway(jsonObject) : null);
    });
  }

  /**
   * Same approach as editBeaconLocation: only the location is set on a configuration built from
   * the gateway's current one.
   */
  public void editGatewayLocation(TitanGatewaySummary gateway, TitanDeviceLocation location, GatewayLoadedCompletion completion) {
    final TitanNewDeviceConfiguration newConfiguration = new TitanNewDeviceConfiguration(gateway.getConfiguration());
    newConfiguration.setLocation(location);

    ApiCache.getDevicesApi().editGatewayConfiguration(gateway.getId(), newConfiguration, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanGateway(jsonObject) : null);
    });
  }

  /**
   * The callback gets the alert button from the reply, or null on failure; to update the stored
   * list, callers pass the result to alertButtonUpdated.
   */
  public void assignAlertButtonRegistration(String alertButtonId, String owner, String assignedOrgUnitId, final AlertButtonLoadedCompletion completion) {
    ApiCache.getDevicesApi().assignAlertButton(alertButtonId, owner, assignedOrgUnitId, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanAlertButton(jsonObject) : null);
    });
  }

  public void unassignAlertButtonRegistration(String alertButtonId, final AlertButtonLoadedCompletion completion) {
    ApiCache.getDevicesApi().unassignAlertButton(alertButtonId, (isSuccess, jsonObject) -> {
      completion.loaded(isSuccess ? new TitanAlertButton(jsonObject) : null);
    });
  }

  /**
   * Page numbers start at 1 for every type, so load-more works before any refresh; refreshDevices
   * later rewrites them.
   */
  public TitanDeviceStore(TitanUser user, TitanAccount account) {
    this.user = user;
    this.account = account;

    this.devicesUpdatedListeners = new ArrayList<>();
    this.devices = new TitanDevices();
    nextPageNumberMap = new HashMap<>();
    isLoadingMoreMap = new HashMap<>();
    initializePageNumbersMap();
  }


  /**
   * Every listener receives the same shared devices object.
   */
  private void notifyDevicesUpdatedObservers() {
    for (DevicesUpdatedListener l : devicesUpdatedListeners) {
      l.devicesUpdated(devices);
    }
  }

  /**
   * Replacing the filters starts a full refresh so the held devices match the new org units;
   * deviceSelected is passed as false.
   */
  public void setDevicesOrgUnitFilters(Set<TitanOrgUnit> devicesOrgUnitFilters, DevicesUpdatedListener delegate) {
    this.devicesOrgUnitFilters = devicesOrgUnitFilters;
    refreshDevices(false, delegate);
  }

  /**
   * The five requests run strictly in sequence, each started from the previous reply, so the
   * delegate is called once, after all have answered. A failed request keeps that type's earlier
   * list, and the chain continues regardless.
   */
  public void refreshDevices(boolean deviceSelected, final DevicesUpdatedListener delegate) {
    isRefreshing = true;

    DevicesApi api = ApiCache.getDevicesApi();
    // Each type restarts at page 0 with PAGE_SIZE items.
    api.getUserTags(account.id, PAGE_SIZE, 0, devicesOrgUnitFilters, (isSuccessOne, jsonObjectOne) -> {
      if (isSuccessOne) {
        List<TitanUserTag> userTags = parseUserTags(jsonObjectOne);
        devices.setUserTags(userTags);
      }

      api.getAssets(account.id, PAGE_SIZE, 0, devicesOrgUnitFilters, (isSuccessTwo, jsonObjectTwo) -> {
        if (isSuccessTwo) {
          List<TitanAssetTag> assets = parseAssets(jsonObjectTwo);
          devices.setAssets(assets);
        }


        api.getBeacons(account.id, PAGE_SIZE, 0, devicesOrgUnitFilters, (isSuccessThree, jsonObjectThree) -> {
          if (isSuccessThree) {
            List<TitanBeaconSummary> beacons = parseBeacons(jsonObjectThree);
            devices.setBeacons(beacons);
          }

          api.getGateways(account.id, PAGE_SIZE, 0, devicesOrgUnitFilters, (isSuccessFour, jsonObjectFour) -> {
            if (isSuccessFour) {
              List<TitanGatewaySummary> gateways = parseGateways(jsonObjectFour);
              devices.setGateways(gateways);
            }

            // The null argument is the name filter, so alert buttons are listed without a name
            // restriction.
            api.getAlertButtons(account.id, PAGE_SIZE, 0, null, devicesOrgUnitFilters, (isSuccessFive, jsonObjectFive) -> {
              if (isSuccessFive) {
                List<TitanAlertButton> alertButtons = parseAlertButtons(jsonObjectFive);
                devices.setAlertButtons(alertButtons);
              }

              // A full first page means more may follow, so the next page is 1. For example, 1000
              // assets gives 1 and 640 gives null. Sizes are read from devices, so after a failed
              // request the earlier list decides.
              Integer nextUserTagPage = devices.userTags.size() < PAGE_SIZE ? null : 1;
              Integer nextAssetPage = devices.assets.size() < PAGE_SIZE ? null : 1;
              Integer nextBeaconPage = devices.beacons.size() < PAGE_SIZE ? null : 1;
              Integer nextGatewayPage = devices.gateways.size() < PAGE_SIZE ? null : 1;
              Integer nextAlertButtonPage = devices.alertButtons.size() < PAGE_SIZE ? null : 1;

              nextPageNumberMap.put(TitanDeviceType.USER_TAG, nextUserTagPage);
              nextPageNumberMap.put(TitanDeviceType.ASSET_TAG, nextAssetPage);
              nextPageNumberMap.put(TitanDeviceType.BEACON, nextBeaconPage);
              nextPageNumberMap.put(TitanDeviceType.GATEWAY, nextGatewayPage);
              nextPageNumberMap.put(TitanDeviceType.ALERT_BUTTON, nextAlertButtonPage);

              // Only the delegate hears about the refresh; devicesUpdatedListeners are not
              // notified here.
              delegate.devicesUpdated(devices);
              isRefreshing = false;
            });
          });
        });
      });
    });
  }

  public void loadMoreAssets(DevicesLoadedCompletion completion) {
    loadMoreDevices(TitanDeviceType.ASSET_TAG, completion);
  }

  public void loadMoreBeacons(DevicesLoadedCompletion completion) {
    loadMoreDevices(TitanDeviceType.BEACON, completion);
  }

  public void loadMoreGateways(DevicesLoadedCompletion completion) {
    loadMoreDevices(TitanDeviceType.GATEWAY, completion);
  }

  public void loadMoreAlertButtons(DevicesLoadedCompletion completion) {
    loadMoreDevices(TitanDeviceType.ALERT_BUTTON, completion);
  }

  /**
   * Calls back with null at once if this type is already loading. Otherwise it marks the type
   * busy, requests its stored next page, appends what arrives to devices and stores the following
   * page number.
   */
  public void loadMoreDevices(TitanDeviceType deviceType, DevicesLoadedCompletion completion) {
    Boolean isLoadingMore = isLoadingMoreMap.get(deviceType);
    if (isLoadingMore != null && isLoadingMore) {
      completion.loaded(null);
      return;
    }

    DevicesApi api = ApiCache.getDevicesApi();
    final int loadingNextPage = PAGE_SIZE;
    isLoadingMoreMap.put(deviceType, true);
    // Read before the request, so the stored page is computed from the page that was actually
    // asked for.
    Integer nextPageNumber = nextPageNumberMap.get(deviceType);

    // Each branch differs only in its endpoint, parser and the append method used on devices.
    switch (deviceType) {
      case ASSET_TAG:
        api.getAssets(account.id, loadingNextPage, nextPageNumber, devicesOrgUnitFilters, (isSuccess, jsonObject) -> {
          if (isSuccess) {
            List<TitanAssetTag> assets = parseAssets(jsonObject);
            devices.addAssets(assets);

            // A full page moves on by one: requesting page 2 and getting 1000 assets stores 3,
            // while getting 200 stores null.
            Integer futureNextAssetPage = assets.size() < PAGE_SIZE ? null : nextPageNumber + 1;

            nextPageNumberMap.put(deviceType, futureNextAssetPage);
            completion.loaded(assets);
          } else {
            completion.loaded(null);
          }

          // Cleared on success and failure alike so a later call can try again; listeners are
          // notified even when the request failed.
          isLoadingMoreMap.put(deviceType, false);
          notifyDevicesUpdatedObservers();
        });
        break;

      case BEACON:
        api.getBeacons(account.id, loadingNextPage, nextPageNumber, devicesOrgUnitFilters, (isSuccess, jsonObject) -> {
          if (isSuccess) {
            List<TitanBeaconSummary> beacons = parseBeacons(jsonObject);
            devices.addBeacons(beacons);
            Integer futureNextBeaconPage = beacons.size() < PAGE_SIZE ? null : nextPageNumber + 1;

            nextPageNumberMap.put(deviceType, futureNextBeaconPage);
            completion.loaded(beacons);
          } else {
            completion.loaded(null);
          }

          isLoadingMoreMap.put(deviceType, false);
          notifyDevicesUpdatedObservers();
        });
        break;

      case GATEWAY:
        api.getGateways(account.id, loadingNextPage, nextPageNumber, devicesOrgUnitFilters, (isSuccess, jsonObject) -> {
          if (isSuccess) {
            List<TitanGatewaySummary> gateways = parseGateways(jsonObject);
            devices.addGateways(gateways);
            Integer futureNextGatewaysPage = gateways.size() < PAGE_SIZE ? null : nextPageNumber + 1;

            nextPageNumberMap.put(deviceType, futureNextGatewaysPage);
            completion.loaded(gateways);
          } else {
            completion.loaded(null);
          }

          isLoadingMoreMap.put(deviceType, false);
          notifyDevicesUpdatedObservers();
        });
        break;

      case ALERT_BUTTON:

        // Uses the same null name filter as refreshDevices, so paging continues the list that
        // refresh began.
        api.getAlertButtons(account.id, loadingNextPage, nextPageNumber, null, devicesOrgUnitFilters, (isSuccess, jsonObject) -> {
          if (isSuccess) {
            List<TitanAlertButton> alertButtons = parseAlertButtons(jsonObject);
            devices.addAlertButtons(alertButtons);
            Integer futureNextGatewaysPage = alertButtons.size() < PAGE_SIZE ? null : nextPageNumber + 1;

            nextPageNumberMap.put(deviceType, futureNextGatewaysPage);
            completion.loaded(alertButtons);
          } else {
            completion.loaded(null);
          }

          isLoadingMoreMap.put(deviceType, false);
          notifyDevicesUpdatedObservers();
        });
        break;
    }
  }

  /**
   * Every device type starts at page 1.
   */
  private void initializePageNumbersMap() {
    for (TitanDeviceType deviceType : TitanDeviceType.values()) {
      nextPageNumberMap.put(deviceType, 1);
    }
  }

  /**
   * Receives the newly appended page, or null on failure or when a load for that type is already
   * running.
   */
  public interface DevicesLoadedCompletion<T> {
    void loaded(List<T> values);
  }

  /**
   * The single-item callbacks below receive null when the request fails.
   */
  public interface BeaconLoadedCompletion {
    void loaded(TitanBeacon beacon);
  }

  public interface GatewayLoadedCompletion {
    void loaded(TitanGateway gateway);
  }

  public interface AssetLoadedCompletion {
    void loaded(TitanAssetTag asset);
  }

  public interface UserTagLoadedCompletion {
    void loaded(TitanUserTag userTag);
  }

  public interface AlertButtonLoadedCompletion {
    void loaded(TitanAlertButton alertButton);
  }

  public interface BeaconsLoadedCompletion {
    void loaded(List<TitanBeaconSummary> beacons);
  }

  public interface AlertButtonsLoadedCompletion {
    void loaded(List<TitanAlertButton> alertButtons);
  }

  public interface GatewaysLoadedCompletion {
    void loaded(List<TitanGatewaySummary> gateways);
  }

  public interface AssetCategoriesLoadedCompletion {
    void loaded(List<TitanDeviceCategory> categories);
  }

  public interface AssetsLoadedCompletion {
    void loaded(List<TitanAssetTag> assets);
  }

  public interface UserTagsLoadedCompletion {
    void loaded(List<TitanUserTag> userTags);
  }

  /**
   * Only the success flag is reported; nothing is parsed.
   */
  public interface CategoryAddedCompletion {
    void completed(boolean success);
  }

  /**
   * Receives the shared devices holder itself.
   */
  public interface DevicesUpdatedListener {
    void devicesUpdated(TitanDevices devices);
  }

  /**
   * Finds the stored button with indexOf, so matching follows TitanAlertButton's equals, and
   * replaces it. If none matches, the list is unchanged but listeners are still notified.
   */
  public void alertButtonUpdated(TitanAlertButton newAlertButtonObject) {
    if (devices == null || devices.alertButtons == null) {
      return;
    }

    int alertButtonIndex = devices.alertButtons.indexOf(newAlertButtonObject);
    if (alertButtonIndex >= 0) {
      devices.alertButtons.set(alertButtonIndex, newAlertButtonObject);
    }

    notifyDevicesUpdatedObservers();
  }

  public TitanAccount getAccount() {
    return account;
  }

  /**
   * Null until categories have loaded successfully.
   */
  public List<TitanDeviceCategory> getDeviceCategories() {
    return deviceCategories;
  }

}
