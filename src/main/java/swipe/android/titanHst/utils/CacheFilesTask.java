/*
 * Caches documents on the device within a megabyte budget. doInBackground starts a chain at index
 * 0: each step skips videos, asks the documents API for the file size, and, when the file is under
 * 10 MB and fits the remaining budget, downloads it into the encrypted 'files_cache' directory
 * through a DownloadFilesTask. Each callback then starts the next index with the reduced budget.
 * The chain hands the cached documents to the listener's onComplete when documents run out, the
 * budget drops to 1 MB or less, or the task is cancelled, and calls onError when a size request
 * fails.
 */
package swipe.android.titanHst.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.DocumentsApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanDocumentType;

/**
 * This Async class purpose is to download the given documents while being under the limit
 * of the remaining cache size.
 * <p>
 * Steps:
 * 1. for each document
 * 2. if the doc is less than 10MB and we have room in the quota
 * 3. download the document
 * 4. subtract the size of the document from the size of the current quota.
 * 5. return the list of downloaded documents
 */
public class CacheFilesTask extends AsyncTask<String, Integer, Void> {
    private static final String TAG = CacheFilesTask.class.getSimpleName();

    /**
     * Files whose reported size is 10 MB or more are never downloaded, whatever budget remains.
     */
    public static final double MAXIMUM_CACHE_FILE_SIZE_MB = 10.0;

    /**
     * Divisor that turns byte counts into decimal megabytes, so 2,500,000 bytes counts as 2.5 MB.
     */
    public static final double ONE_MILLION = 1000000.0;

    /**
     * Grows only when a download finishes successfully; handed to onComplete when the chain ends.
     */
    private List<TitanDocument> cachedDocuments = new ArrayList<>();
    /**
     * Budget in megabytes from the caller; it only seeds the chain, which carries the shrinking
     * budget as a parameter and never writes back to this field.
     */
    private Double remainingCacheSize;
    /**
     * Holds the current download so onCancelled can stop it; each downloadFile call replaces it.
     */
    private DownloadFilesTask downloadFilesTask = null;

    private CacheFilesListener listener;
    private List<TitanDocument> allDocuments;

    public CacheFilesTask(List<TitanDocument> allDocuments, Double remainingCacheSize, CacheFilesListener listener) {
        this.remainingCacheSize = remainingCacheSize;
        this.allDocuments = allDocuments;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... strings) {
        if (listener != null) {
            listener.onStart();
        }

        Log.d(TAG, "doInBackground: Start background cache of files (start with index '0')");
        // Starts the chain with the full budget; each step calls the next from its callback, so
        // the listener's onComplete or onError marks the end of caching.
        cacheNextDocument(0, remainingCacheSize);

        return null;
    }

    protected void onPostExecute(Boolean success) {

        if (listener != null) {
            if (!success) {
                listener.onError();
            } else {
                listener.onComplete(cachedDocuments);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d(TAG, "onCancelled...");

        // Cancelling also cancels the download in progress; the chain then stops at its next step
        // because cacheNextDocument checks isCancelled.
        try {
            if (downloadFilesTask != null) {
                Log.d(TAG, "onCancelled: Cancel the downloadFilesTask");
                downloadFilesTask.cancel(true);
                downloadFilesTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One step of the chain: every path ends by calling this with index + 1, calling onComplete,
     * or calling onError, and onError stops the chain without reporting documents already cached.
     */
    private void cacheNextDocument(int index, Double remainingCacheSize) {
        // was the total cache size reached?
        // was the last document downloaded?
        // was the task cancelled?
        if (index >= allDocuments.size() || remainingCacheSize <= 1 || isCancelled()) {
            if (listener != null) {
                listener.onComplete(cachedDocuments);
            }
            return;
        }

        TitanDocument document = allDocuments.get(index);

        // Videos are never cached; they are skipped without a size request and without an
        // onProgress call.
        if (document.type == TitanDocumentType.VIDEO) {
            cacheNextDocument(index + 1, remainingCacheSize);
            return;
        }

        // Get file size of doc
        ApiCache.coreApi(document.orgUnit.core, DocumentsApi.class).getDocumentFileSize(document, (success, result) -> {
            // A failed size request or an exception while handling the response calls onError and
            // ends the whole chain; later documents are not tried.
            if (success) {
                try {
                    // The response's fileSize is treated as bytes; for example 4,200,000 becomes
                    // 4.2 MB.
                    double fileSizeInMegabytes = ((double) result.getLong("fileSize")) / ONE_MILLION;

                    Log.d(TAG, "\ndoc: " + document.id + "" +
                            "\nFile size(MB): " + fileSizeInMegabytes + "" +
                            "\nremainingCacheSize: " + remainingCacheSize);

                    // Both checks are strict: with a 6.0 MB budget a 4.2 MB file is downloaded but
                    // a 6.0 MB file is skipped, and a 12 MB file is skipped at any budget.
                    if (fileSizeInMegabytes < MAXIMUM_CACHE_FILE_SIZE_MB && remainingCacheSize > fileSizeInMegabytes) {
                        downloadFile(document, (finished, sizeMb) -> {
                            // if download was a success. use it. update remainingCacheSize
                            // if download failed. continue as if nothing happened.
                            double tempRemainingCacheSize = remainingCacheSize;
                            if (finished) {
                                // The budget shrinks by the size measured on disk after the
                                // download, not by the size the API reported.
                                tempRemainingCacheSize = remainingCacheSize - sizeMb;
                                cachedDocuments.add(document);
                            }
                            Log.d(TAG, "\t\t\tdownload doc: " + document.id + " was a success:" + finished);

                            if (listener != null) {
                                // Called for every attempted download, successful or not, but
                                // never for skipped documents.
                                listener.onProgress(document);
                            }

                            cacheNextDocument(index + 1, tempRemainingCacheSize);
                        });
                    } else {
                        // not downloading this file. continue with next.
                        cacheNextDocument(index + 1, remainingCacheSize);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError();
                    }
                }
            } else if (listener != null) {
                listener.onError();
            }
        });
    }

    /**
     * Writes the document into a file that UserManager creates under 'files_cache'; a missing
     * directory or a file that cannot be created reports failure with 0.0 MB, so the caller moves
     * on to the next document.
     */
    private void downloadFile(TitanDocument document, DownloadFileListener listener) {
        String url = document.url;
        String encryptedFileDirPath = null;
        //verify 'files_cache' directory in encrypted data directory
        if (UserManager.getInstance().verifyDirExists("files_cache")) {
            encryptedFileDirPath = "files_cache";
        } else {
            Log.d(TAG, "downloadFile: FAIL! directory 'FILES_CACHE_FOLDERNAME' does not exist.");
            listener.finished(false, 0.0);
            return;
        }

        File generatedFile = UserManager.getInstance().generateFileForEncryptedData(encryptedFileDirPath, document);
        if (generatedFile == null) {
            Log.d(TAG, "downloadFile: FAIL! File 'generatedFile' could not be created.");
            listener.finished(false, 0.0);
            return;
        }

        // Every DownloadFilesTask callback is reposted to the main looper, so listener.finished
        // and the next chain step run on the main thread.
        downloadFilesTask = new DownloadFilesTask(generatedFile, url, new DownloadFilesTask.DownloadProgress() {
            @Override
            public void onStart() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d(TAG, "downloadFile. onStart: ");
                });
            }

            @Override
            public void onComplete(File passedFile) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        Log.d(TAG, "downloadFile. onComplete. ");
                        // Size of the written file; 3,145,728 bytes gives about 3.15 MB.
                        double fileSizeInMegabytes = ((double) FileUtils.sizeOf(passedFile)) / ONE_MILLION;

                        listener.finished(true, fileSizeInMegabytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onError() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d(TAG, "downloadFile. onError.");
                    listener.finished(false, 0.0);
                });
            }

            @Override
            public void onProgress(float progress, float total) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The percentage is an integer from 0 to 100, so only 0 and 100 pass the
                    // modulo check and only the start and end of each download are logged.
                    int percentage = (int) (((progress * 100 / total)));
                    if (percentage % 100 == 0) {
                        Log.d(TAG, "downloadFile. onProgress: " + percentage);
                    }
                });
            }
        });
        downloadFilesTask.execute();
    }

    /**
     * onStart runs on the background thread from doInBackground; onComplete can run there too when
     * the chain stops at its first step, otherwise callbacks come from the API and download
     * callbacks.
     */
    public interface CacheFilesListener {
        void onStart();

        void onProgress(TitanDocument document);

        void onComplete(List<TitanDocument> cachedDocuments);

        void onError();
    }

    private interface DownloadFileListener {
        void finished(boolean success, double fileSize);
    }
}
