/*
 * Keeps the user's documents grouped into one set per org unit, fetched from each core in the
 * paging list, and mirrors them to an encrypted saved list and an on-disk file cache limited by a
 * megabyte setting. When an import finishes and every core succeeded, the sets are rebuilt and
 * saved, and cached files that no longer match a document are pruned. That pruning can then call
 * cacheFiles, which starts a CacheFilesTask to fill the cache up to the setting. When every core
 * fails, the saved sets are reloaded instead. Import, caching, loading and the lookup helpers all
 * share the documentSets list.
 */
package swipe.android.titanHst.data;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.DocumentsApi;
import swipe.android.titanHst.model.PagingStatus;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.user.TitanUserPreferences;
import swipe.android.titanHst.utils.CacheFilesTask;

public class DocumentsStore extends PagedDataStore<TitanDocumentSet> implements Serializable {

    public static final String TAG = "DocumentsStore";

    /**
     * This is the one list getItems hands out. Import clears and refills it in place, and the
     * saved-set loader appends to it, so a caller holding the reference sees later changes.
     */
    private List<TitanDocumentSet> documentSets = new ArrayList<>();

    /**
     * True after an import when any document in any set reports not ready; each rebuild resets it
     * to false first.
     */
    private boolean hasProcessingDocuments = false;
    private boolean isLoadingCachedDocumentSets = false;

    /**
     * Cache limit in base-10 megabytes, or null when file caching is off; seeded from user
     * preferences and replaced by each cacheFiles call.
     */
    private Double cacheSizeSetting = null;
    /**
     * The running file-caching task, if any; cacheFiles cancels it before deciding anything, and
     * the task's onComplete callback clears it.
     */
    private CacheFilesTask cacheFilesTask = null;

    /**
     * Divisor from bytes to megabytes, e.g. 2,500,000 bytes on disk reads as 2.5 MB.
     */
    public static final double ONE_MILLION = 1000000.0; //for base 10 files

    /**
     * Callbacks for file caching: one call per document written, then finishedFilesCache once the
     * set list has been saved after the task completes.
     */
    public interface DocumentsStoreCacheListener {
        void finishedFilesCache();
        void onProgressDocumentCached(TitanDocument cachedDoc);
    }

    public DocumentsStore(TitanUser user) {
        super(user);

        TitanUserPreferences userPreferences = user.getUserPreferences();
        if (userPreferences != null) {
            Integer pref = userPreferences.getAppFilesCacheSizeMegabytes();
            if (pref != null) {
                this.cacheSizeSetting = pref.doubleValue();
            }
        }

        Log.d(TAG, "DocumentsStore: cache size: " + cacheSizeSetting);
        // The reload of saved sets is only posted to this thread's looper, so the list starts
        // empty and fills once that posted work runs.
        this.loadCachedDocumentSets();
    }

    @Override
    protected void clearData() {
        // Only the in-memory sets are dropped; the saved list, the file cache and the cache
        // setting all stay.
        this.documentSets.clear();
    }

    // region GET Documents

    @Override
    protected void doImport(boolean force, DataUpdateCompletion<TitanDocumentSet> completion) {
        // One request goes out per paging entry, and the sets are rebuilt only once every core has
        // answered. With no paging entries nothing is requested, and completion runs at once.
        boolean initiatedUpdates = false;
        // Counts the distinct cores that have answered; the rebuild waits until this matches the
        // number of paging entries.
        Set<TitanCore> callbackCores = new HashSet<>();
        final List<TitanDocument> allDocs = new ArrayList<>();
        Set<TitanCore> failed = new HashSet<>();

        Log.d(TAG,"doImport");

        for (PagingStatus page: this.paging) {
            initiatedUpdates = true;
            DocumentsApi api = ApiCache.coreApi(page.core, DocumentsApi.class);
            api.getAllDocuments((success, resp) -> {
                if (success && resp != null) {
                    // Only successful, non-null responses add documents, so a failed core
                    // contributes none and its org units drop out of the rebuilt sets.
                    allDocs.addAll(parseAllDocuments(resp));
                }

                callbackCores.add(page.core);

                if (!success) {
                    failed.add(page.core);
                }

                // E.g. with three paging entries, the third answer rebuilds every set from all the
                // documents gathered so far.
                if (callbackCores.size() == this.paging.size()) {
                    // our last callback
                    this.documentSets.clear();
                    for (TitanOrgUnit ou: getAllOrgUnits(allDocs)) {
                        List<TitanDocument> set = getDocumentsOfOrgunit(ou, allDocs);

                        // Documents within a set are ordered oldest first by creation date.
                        Collections.sort(set,
                                (TitanDocument d1, TitanDocument d2) -> d1.creationDate.compareTo(d2.creationDate)
                        );

                        this.documentSets.add(new TitanDocumentSet(ou, set));
                    }

                    this.hasProcessingDocuments = false;
                    for (TitanDocumentSet set : this.documentSets) {
                        for (TitanDocument doc : set.documents) {
                            if (!doc.isReady()) {
                                this.hasProcessingDocuments = true;
                            }
                        }
                    }

                    // Sets are ordered by org unit name, because getAllOrgUnits returns them in
                    // hash order.
                    Collections.sort(this.documentSets, (TitanDocumentSet ds1, TitanDocumentSet ds2) -> ds1.orgUnit.name.compareTo(ds2.orgUnit.name));

                  // With three cores: three failures reload the saved sets into the now-empty
                  // list, and zero failures save the sets and prune the file cache. One or two
                  // failures do neither, so only the partial sets stay in memory.
                  if (failed.size() == callbackCores.size()) {
                     loadCachedDocumentSets(); //load old in the case all of the cores failed
                    } else if (failed.isEmpty()) {
                     cacheDocumentSets(null); //caching document dtos
                     cleanCachedFiles(); //handles all saving is needed for NEW files as well.
                   }

                    // When every core failed, the reload is only posted, so this hands over the
                    // same list that the reload fills afterwards.
                    completion.dataUpdated(getItems());
                }
            });
        }

        // The list passed on is left as it was, possibly still holding sets loaded from the saved
        // store.
        if (!initiatedUpdates) {
            completion.dataUpdated(this.getItems());
        }
    }

    /**
     * The response maps org unit ids to arrays of documents; ids with no matching org unit for
     * this user, and values that are not arrays, are skipped.
     */
    private List<TitanDocument> parseAllDocuments(final JSONObject obj) {
        final List<TitanDocument> documents = new ArrayList<>();

        Iterator<String> keysIt = obj.keys();
        while (keysIt.hasNext()) {
            String orgunitId = keysIt.next();
            TitanOrgUnit ou = this.user.getOrgUnit(orgunitId);
            JSONArray dsArr = obj.optJSONArray(orgunitId);

            if (ou != null && dsArr != null) {
                final List<TitanDocument> allDocs = parseOrgUnitDocuments(ou, dsArr);
                documents.addAll(allDocs);
            }
        }

        return documents;
    }

    private List<TitanDocument> parseOrgUnitDocuments(final TitanOrgUnit ou, final JSONArray array) {
        List<TitanDocument> projects = new ArrayList<>();
        for (int i = 0; i<array.length(); i++) {
            try {
                // An element that fails to parse is logged and skipped; the rest of the array is
                // still read.
                projects.add(new TitanDocument(ou, array.getJSONObject(i)));
            } catch (JSONException e) {
                System.out.println("Failed to parse document: " + e.getMessage());
            }
        }

        return projects;
    }

    @Override
    public List<TitanDocumentSet> getItems() {
        return this.documentSets;
    }

    /**
     * Collapses the documents to distinct org units; the order here is unspecified and is fixed
     * later by the name sort in doImport.
     */
    private List<TitanOrgUnit> getAllOrgUnits(final List<TitanDocument> allDocs) {
        Set<TitanOrgUnit> ous = new HashSet<>();
        for (TitanDocument doc: allDocs) {
            ous.add(doc.orgUnit);
        }

        List<TitanOrgUnit> orgUnits = new ArrayList<>(ous);

        return orgUnits;
    }

    private List<TitanDocument> getDocumentsOfOrgunit(final TitanOrgUnit ou, final List<TitanDocument> allDocs) {
        List<TitanDocument> docs = new ArrayList<>();

        for (TitanDocument doc: allDocs) {
            // Equality with the document's own org unit decides membership, so each document lands
            // in exactly one set.
            if (ou.equals(doc.orgUnit)) {
                docs.add(doc);
            }
        }

        return docs;
    }

    /**
     * Empty ids give null. Otherwise only the first set whose org unit id matches is searched, and
     * a document missing from that set also gives null.
     */
    private TitanDocument getDocumentByOrgAndDocIds(final String orgId, final String docId) {
        if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(docId)) {
            return null;
        }

        for (TitanDocumentSet ds: this.documentSets) {
            if (ds.orgUnit.id.equals(orgId)) {
                return ds.getDocumentById(docId);
            }
        }

        return null;
    }

    // endregion

    public boolean hasProcessingDocuments() {
        return this.hasProcessingDocuments;
    }

    /**
     * Checks for a file at files_cache/<orgUnitId>/<docId> without reading it; a missing directory
     * or any exception counts as not cached.
     */
    public boolean isDocumentCached(final TitanDocument doc) {
        try {
            File baseCacheDir = UserManager.getInstance().getDirectory("files_cache");
            if (baseCacheDir == null ||!baseCacheDir.exists() || !baseCacheDir.isDirectory()) {
                return false;
            }

            File orgUnitDir = new File(baseCacheDir.getAbsolutePath() + File.separator + doc.orgUnit.id);
            if (!orgUnitDir.exists() || !orgUnitDir.isDirectory()) {
                return false;
            }

            File docFile = new File(orgUnitDir.getAbsolutePath() + File.separator + doc.id);
            return docFile.exists();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

     }

    /**
     * Caches the documents sets info (used in the list views) to the cache directory, as well as caches the document files.
     *
     * @param maxCachedSize_MB - the maximum size to cache (1mb is base 10 file size, so 1mb = 1,000,000)
     * @param listener - listens for when all files have been cached
     */
    public void cacheFiles(Integer maxCachedSize_MB, DocumentsStoreCacheListener listener) {
        Log.d(TAG, "cacheFiles: with setting: " + maxCachedSize_MB);

        try {
            // Any running task is cancelled first so a new one does not run beside it; an
            // exception from the cancel is only logged.
            if (cacheFilesTask != null) {
                Log.d(TAG, "cacheFiles: cacheFilesTask is being cancelled");
                cacheFilesTask.cancel(true);
                cacheFilesTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        //handle empty setting
        if (maxCachedSize_MB == null) {
            cacheSizeSetting = null;
            deleteCache();
            return;
        }

        Log.d(TAG, "cacheFiles: with (mb to cache): " + maxCachedSize_MB);
        cacheSizeSetting = maxCachedSize_MB.doubleValue();
        Double currentCacheSize = getCurrentCacheSize_MB();

        //if the target size has a setting smaller than what is currently saved on the device, we delete all the cached data to start again. There is no partial deletion of previously cached data
        if (currentCacheSize != null && currentCacheSize > cacheSizeSetting) {
            trimCachedData(maxCachedSize_MB, listener);
            return;
        } else if (currentCacheSize != null && currentCacheSize.equals(cacheSizeSetting)) {
            //if the target size is the same as what is currently saved, we do not need to do anything more
            return;
        }

        //case the documents have not finished refreshing from the server, so re-query it
        if (isRefreshing) {
            new Handler().postDelayed(() -> {
                cacheFiles(maxCachedSize_MB, listener);
            } , 1000);
            return;
        }

        List<TitanDocument> allDocs = getAllDocumentsFromSets();

        // Only the gap is requested: a 50 MB limit with 20 MB cached passes 30 MB to the task, and
        // with no measurable cache the full limit is used.
        double mb_to_cache = cacheSizeSetting;
        if (currentCacheSize != null) {
            mb_to_cache = mb_to_cache - currentCacheSize;
        }

        cacheFilesTask = new CacheFilesTask(allDocs, mb_to_cache, new CacheFilesTask.CacheFilesListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "onStart: CacheFilesTask");
            }

            @Override
            public void onError() {
                // onError only logs. The listener gets no call, and cacheFilesTask keeps its
                // reference until the next cacheFiles call cancels it.
                Log.d(TAG, "onError: CacheFilesTask");
            }

            @Override
            public void onProgress(TitanDocument cachedDoc) {
                if (listener != null) {
                    listener.onProgressDocumentCached(cachedDoc);
                }
            }

            @Override
            public void onComplete(List<TitanDocument> cachedDocs) {
                Log.d(TAG, "onComplete: CacheFilesTask");

                // The listener's finishedFilesCache comes from cacheDocumentSets, so it fires
                // after the set list is saved, not when the task itself ends.
                cacheDocumentSets(listener);
                cacheFilesTask = null;
            }
        });

        cacheFilesTask.execute();
    }

    /**
     * Flattens the sets in list order, so the task sees documents grouped by org unit name and
     * oldest first inside each group.
     */
    private List<TitanDocument> getAllDocumentsFromSets() {
        List<TitanDocument> allDocs = new ArrayList<>();

        for (TitanDocumentSet set : this.documentSets) {
            allDocs.addAll(set.documents);
        }

        return allDocs;
    }

    private void trimCachedData(Integer maxCachedSize_MB, DocumentsStoreCacheListener listener) {

        //delete current cache, then recall cacheFiles(), causing it to rebuild. A complete delete is required because we do not know what files to delete.
        deleteCache();

        // The retry uses a Handler on the calling thread's looper, so cacheFiles runs there five
        // seconds later with the same limit and listener.
        new Handler().postDelayed(() -> {
            cacheFiles(maxCachedSize_MB, listener);
        }, 5000);
    }

    private Double getCurrentCacheSize_MB() {

        try {
            File baseCacheDir = UserManager.getInstance().getDirectory("files_cache");
            if (baseCacheDir == null) {
                return null;
            }

            // Measured over the whole files directory, all org unit folders included; any
            // exception yields null, which callers read as no cache.
            long size = FileUtils.sizeOf(baseCacheDir);

            return (size / ONE_MILLION);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * trigger this AFTER caching files in order to ensure new files to not get purged
     * @param documentsStoreCacheListener notified once the document sets have been saved
     */
    private void cacheDocumentSets(DocumentsStoreCacheListener documentsStoreCacheListener) {
        Log.d(TAG, "cacheDocumentSets");
        // The saved list is emptied at once, so with no sets it stays empty and the method returns
        // without calling the listener.
        UserManager.getInstance().encryptAndSaveData(new byte[0], "files_documents_cache"); //clear the existing data

        if (documentSets.size() == 0) {
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Building and saving the JSON is posted to the main looper; sets whose toJSON returns
        // null are left out.
        mainHandler.post(() -> {

            try {

                JSONArray jsonPage = new JSONArray();

                //iterate over a snapshot of the sets
                for (TitanDocumentSet set : new CopyOnWriteArrayList<>(this.documentSets)) {
                    JSONObject obj = set.toJSON();
                    if (obj != null) {
                        jsonPage.put(obj);
                    }
                }

                byte[] bytes = jsonPage.toString().getBytes(StandardCharsets.UTF_8);
                UserManager.getInstance().encryptAndSaveData(bytes, "files_documents_cache");

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The listener is notified even when building or saving the JSON threw.
            if (documentsStoreCacheListener != null) {
                documentsStoreCacheListener.finishedFilesCache();
            }
        });
    }

    /**
     * Appends the decoded sets to the current list without clearing it; the loading flag stays
     * true from the call until the posted work has run.
     */
    private void loadCachedDocumentSets() {
        Log.d(TAG, "loadCachedDocumentSets");
        this.isLoadingCachedDocumentSets = true;

        Handler mainHandler = new Handler();
        mainHandler.post(() -> {
            byte[] bytes;
            try {
                // If reading, decrypting or parsing the whole store throws, nothing is added; a
                // single bad entry is skipped while the others still load.
                bytes = UserManager.getInstance().getAndDecryptData("files_documents_cache");

                String cacheDataString = new String(bytes, StandardCharsets.UTF_8);
                JSONArray jsonDocData = new JSONArray(cacheDataString);
                JSONObject documentInfo;
                TitanDocumentSet documentSet;

                for (int i = 0; i < jsonDocData.length(); i++) {
                    try {
                        documentInfo = jsonDocData.getJSONObject(i);
                        documentSet = new TitanDocumentSet(this.user, documentInfo);
                        this.documentSets.add(documentSet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.isLoadingCachedDocumentSets = false;
        });
    }

    private void deleteCache() {
        try {
            Log.d(TAG, "deleteCache");
            // The saved set list is emptied before the directory check, so it is cleared even when
            // there are no cached files.
            UserManager.getInstance().encryptAndSaveData(new byte[0], "files_documents_cache"); //save it as empty

            File baseAppFilesDir = UserManager.getInstance().getDirectory("files_cache");
            if (baseAppFilesDir == null || !baseAppFilesDir.exists()) {
                return;
            }

            FileUtils.deleteDirectory(baseAppFilesDir);
            Log.d(TAG, "deleteCache: success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the saved cache for deleted backend data, or re caching if saved data can be accrued if the settings have changed.
     */
    private void cleanCachedFiles() {
        // The cache is laid out as files_cache/<orgUnitId>/<docId>; with no usable cache directory
        // this goes straight to checkIfCachingIsNeeded with no deletions.
        Log.d(TAG, "cleanCachedFiles");

        File baseCacheDir = UserManager.getInstance().getDirectory("files_cache");
        if (baseCacheDir == null ||!baseCacheDir.exists() || !baseCacheDir.isDirectory()) {
            checkIfCachingIsNeeded(null);
            return;
        }

        File[] ouFolders;
        File[] docFiles;
        List<File> deletedBackendData = new ArrayList<>();

        ouFolders = baseCacheDir.listFiles();
        if (ouFolders == null) {
            checkIfCachingIsNeeded(null);
            return;
        }

        String ouFolderName;
        String docFileName;

        for (File ou: ouFolders) {
            ouFolderName = ou.getName();

            // A top-level entry that is a plain file, or names an org unit the user lacks, is
            // removed whole.
            if (ou.isDirectory() && this.user.getOrgUnit(ouFolderName) != null) {
                docFiles = ou.listFiles();

                if (docFiles != null) {
                    for (File doc : docFiles) {
                        docFileName = doc.getName();

                        // A file survives only if the current sets hold a document with that org
                        // unit and id, so documents removed on the server lose their cached files.
                        if (doc.isDirectory() || getDocumentByOrgAndDocIds(ouFolderName, docFileName) == null) { //delete all directories that are inside the orgunit dir, otherwise we are looking for a doc ID inside the dir folder
                            deletedBackendData.add(doc);
                        }
                    }
                }
            } else {
                deletedBackendData.add(ou);
            }
        }

        for (File deleteData : deletedBackendData) {
            Log.d(TAG, "cleanCachedFiles: Delete this cached file/directory: " + deleteData.getName());
            // deleteQuietly swallows failures, and the list is still passed on as if every entry
            // had gone.
            FileUtils.deleteQuietly(deleteData);
        }

        // A non-empty deletion list forces a cacheFiles call even when the remaining size already
        // meets the limit.
        checkIfCachingIsNeeded(deletedBackendData);

    }

    private void checkIfCachingIsNeeded(List<File> deletedBackendData) {

        //no file caching below Android N
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        double currentSaved = 0;

        if (getCurrentCacheSize_MB() == null) {
            currentSaved = 0;
        } else {
            currentSaved = getCurrentCacheSize_MB();
        }

        Integer setting = null;

        if (cacheSizeSetting == null) {
            setting = null;
        } else {
            // The limit is truncated for the comparison and for the cacheFiles call, e.g. 50.0
            // becomes 50.
            setting = cacheSizeSetting.intValue();
        }

        // E.g. 12.5 MB saved against a limit of 50 calls cacheFiles(50, null). 12.5 MB saved with
        // caching off calls cacheFiles(null, null), which deletes it. Nothing saved with caching
        // off does nothing.
        if ( (deletedBackendData != null && deletedBackendData.size() > 0) || (setting != null && currentSaved < setting) ) {
            Log.d(TAG, "cleanCachedFiles: We need to cache new data in response to us deleting files or not having enough saved data. current saved (" + currentSaved + "), setting(" + setting + ")");
            cacheFiles(setting, null);
        } else if (currentSaved > 0 && setting == null) {
            Log.d(TAG, "cleanCachedFiles: We need to delete the existing cache since the setting is disabled. current saved (" + currentSaved + "), setting(" + setting + ")");
            cacheFiles(null, null);
        } else {
            Log.d(TAG, "cleanCachedFiles: We do not need to save anymore data. current saved (" + currentSaved + "), setting(" + setting + ")");
        }
    }

    /**
     * All the important checking must be handled before using this method to search for cached data.
     */
    public static byte[] getCachedFileData(TitanDocument doc) {

        // Static and independent of store state: returns null when the base directory, org unit
        // folder or file is missing, and otherwise whatever the decrypting read gives.
        byte[] data = null;

        Log.d(TAG, "getCachedFileData");

        File baseCacheDir = UserManager.getInstance().getDirectory("files_cache");
        if (baseCacheDir == null || !baseCacheDir.exists() || !baseCacheDir.isDirectory()) {
            return data;
        }

        File orgunit = new File(baseCacheDir.getAbsolutePath() + File.separator + doc.orgUnit.id);
        if (!orgunit.exists() || !orgunit.isDirectory()) {
            return data;
        }

        File docFile = new File(orgunit.getAbsolutePath() + File.separator + doc.id);
        if (!docFile.exists()) {
            return data;
        }

        data = UserManager.getInstance().getAndDecryptDataFromFile(docFile);
        return data;
    }
}
