/*
 * Keeps the one signed-in user for the app: the credentials store, the TitanUser loaded from disk
 * at construction, and a weak set of observers told when a refresh changes the user. Login clears
 * the old credentials, stores the new ones, then imports the user and saves it. refreshUser and
 * refreshUserProfile fetch user data from the hub API and share the isRefreshingUser flag, so a
 * call made while one is in flight returns without doing anything. The user is written as an
 * encrypted byte array through the credentials store, and reading falls back to an older
 * unencrypted file. Logout deletes user files and caches, optionally the credentials, and cancels
 * queued network requests, while other helpers encrypt and decrypt byte arrays in files under the
 * app's files directory.
 */
package swipe.android.titanHst.data;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.HubUserApi;
import swipe.android.titanHst.api.MembershipsApi;
import swipe.android.titanHst.api.OrgUnitAPI;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.model.auth.TitanAuthentication;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanSerializationUtils;
import swipe.android.titanHst.utils.TitanUtils;

@SuppressWarnings("unchecked")
public class UserManager {

    /**
     * Older format holding the TitanUser unencrypted; it is only read as a fallback in
     * getSavedUser and deleted on logout, never written here.
     */
    private static final String USER_FILENAME_V1 = "user";
    /**
     * These file names and the two folder names below are removed by logoutUser.
     */
    public static final String CONVERSATIONS_FILENAME = "conversations";
    public static final String BROADCASTS_FILENAME = "broadcasts";
    public static final String FILES_DOCUMENTS_CACHE_FILENAME = "files_documents_cache";

    public static final String FILES_CACHE_FOLDERNAME = "files_cache";
    public static final String CONVERSATION_MESSAGES_FOLDERNAME = "conversation_messages";

    private static final String TAG = "UserManager";
    /**
     * Holds an object stream with one encrypted byte array of the serialized user, written by
     * saveEncryptedUser and read by getSavedUser.
     */
    private static final String USER_FILENAME_V2 = "userv2";

    /**
     * Created lazily by getInstance.
     */
    private static UserManager instance;

    private UserImporter importer;
    private UserCredentialsStore credentialsStore;
    private TitanUser user;
    /**
     * Set true by logoutUser and cleared by loginUser and reloginUser; callers read it through
     * isUserIsLoggingOut.
     */
    private boolean userIsLoggingOut = false;
    /**
     * Shared by refreshUser and refreshUserProfile, so either one blocks the other until its reply
     * arrives.
     */
    private boolean isRefreshingUser;


    /**
     * Weak keys let an observer that is no longer referenced elsewhere drop out without
     * removeUserUpdateObserver; being a set, it holds each observer once.
     */
    private Collection<UserUpdateObserver> observers =
            Collections.newSetFromMap(new WeakHashMap<>());

    public void addUserUpdateObserver(UserUpdateObserver o) {
        if (!observers.contains(o)) {
            observers.add(o);
        }
    }

    public void removeUserUpdateObserver(UserUpdateObserver o) {
        if (observers.contains(o)) {
            observers.remove(o);
        }
    }

    /**
     * Called only after a successful refresh, once the user field holds the new data.
     */
    private void notifyObserversUserUpdated() {
        for(UserUpdateObserver o : observers) {
            o.userUpdated(user);
        }
    }

    /**
     * Reads the field without locking and takes the synchronized path only while no instance
     * exists.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            return getInstanceSynchronized();
        } else {
            return instance;
        }
    }

    public TitanUser getUser() {
        return user;
    }

    private synchronized static UserManager getInstanceSynchronized() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * The credentials store must exist before getSavedUser runs, because reading the saved user
     * decrypts it through that store; TitanApplication.getContext() must already be available.
     */
    private UserManager() {
        importer = new UserImporter();
        credentialsStore = new UserCredentialsStore(TitanApplication.getContext());
        user = getSavedUser();
    }

    /**
     * Depends only on stored credentials, not on whether a user object is loaded.
     */
    public boolean isAuthenticated() {
        return credentialsStore.getAuthentication() != null;
    }

    public UserCredentialsStore getCredentialStore() {
        return credentialsStore;
    }

    public TitanAuthentication getCredentials() {
        return credentialsStore.getAuthentication();
    }


    public void updateCredentials(JSONObject authInfo) {
        credentialsStore.updateCredentials(authInfo);

        // If authInfo leaves no authentication, this is a full logout that also deletes the
        // credentials.
        if (credentialsStore.getAuthentication() == null) {
            logoutUser(false);
        }
    }


    /**
     * Sends one verify request per org unit to that unit's core API; each reply, whether it
     * succeeded or not, counts toward completion, and successful results replace the unit inside
     * the current user. The user field is expected to be non-null when replies arrive. With an
     * empty set no request is sent and the callback never runs.
     */
    public void verifyOrgUnits(Set<TitanOrgUnit> orgUnits, final Runnable callback) {
        final Set<TitanOrgUnit>updated = new HashSet<>();
        for (TitanOrgUnit org : orgUnits) {
            ApiCache.coreApi(org.core, OrgUnitAPI.class).verifyOrgUnit(org.id, (success, result) -> {
                updated.add(org);
                if (success) {
                    TitanOrgUnit nuOu = new TitanOrgUnit(result, org);
                    user.updateOrgUnit(nuOu);
                }

                // With three org units, the callback runs once, on the third reply, whichever
                // order they arrive in.
                if (updated.size() == orgUnits.size()) {
                    callback.run();
                }
            });
        }
    }


    /**
     * Removes the v1 and v2 user files, cached files and folders, and pending network work. With
     * retainCredentialStore true, the stored credentials survive.
     */
    public void logoutUser(boolean retainCredentialStore) {
        TitanApplication.getContext().deleteFile(USER_FILENAME_V1);
        TitanApplication.getContext().deleteFile(USER_FILENAME_V2);

        TitanApplication.getContext().deleteFile(BROADCASTS_FILENAME);
        TitanApplication.getContext().deleteFile(CONVERSATIONS_FILENAME);
        TitanApplication.getContext().deleteFile(FILES_DOCUMENTS_CACHE_FILENAME);
        deleteDir(new File(TitanApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + FILES_CACHE_FOLDERNAME));
        deleteDir(new File(TitanApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + CONVERSATION_MESSAGES_FOLDERNAME));

        // Setting user to null makes getUser return null until a login or refresh assigns a new
        // one.
        userIsLoggingOut = true;
        user = null;

        if (!retainCredentialStore) {
            credentialsStore.deleteCredentials();
        }

        // The filter accepts every request, so all queued ones are cancelled, and the response
        // cache is cleared so responses from this session are not served after logout.
        TitanApplication.requestQueue().cancelAll(request -> true);
        TitanApplication.requestQueue().getCache().clear();
    }

	/**
	 * Keeps the stored credentials and reloads the user from the hub after a session timeout.
	 */
	public void reloginUser(final UserResult callback) {
		userIsLoggingOut = false;

		TitanUtils.resetSessionTimeout(TitanApplication.getContext());
		TitanApplication.log("User session timed out, but the user has authenticated via Biometrics and will be logged back in." + " lastLoginUserId: " + TitanUtils.getLastActiveUserId(TitanApplication.getContext()));

		/* refreshUser() does nothing while isRefreshingUser is true,
		 * so we must reset that.
		 */
		isRefreshingUser = false;
		refreshUser(callback);
	}

    /**
     * If the incoming user id differs from the last active one, shared preferences are wiped
     * except for the region. Then the credentials are replaced and the importer builds the user,
     * which is saved and becomes the current user. The callback receives null when no credentials
     * result or the import fails.
     */
    public void loginUser(final JSONObject authInfo, final UserResult callback) {
		userIsLoggingOut = false;
		TitanUtils.resetSessionTimeout(TitanApplication.getContext());

		String lastActiveUserId = TitanUtils.getLastActiveUserId(TitanApplication.getContext());
		String newUserId = extractNewUserId(authInfo);
		// For example, last id "a" and new id "b" reset the preferences; if either id is null,
		// such as on a first login or unreadable authInfo, nothing is reset.
		if (lastActiveUserId != null && newUserId != null && !lastActiveUserId.equals(newUserId)) {
			TitanApplication.log("New user login. Resetting shared preferences. Previous user: " + lastActiveUserId + "    new user: " + newUserId);
			Context context = TitanApplication.getContext();
			// The region is read before the wipe and written back after it, so a preference reset
			// does not lose it.
			TitanRegion currentRegion = TitanUtils.getRegion(context);
			TitanUtils.deleteSharedPreferences(context);
			TitanUtils.setRegion(context, currentRegion);
		}

        // Clearing first means a login whose authInfo gives no authentication fails at the null
        // check below instead of keeping credentials from an earlier session.
        credentialsStore.deleteCredentials();
        updateCredentials(authInfo);

        if (getCredentials() == null) {
            callback.resultingUser(null);
            return;
        }

        // The lambda parameter shadows the field, which is why the assignment below uses
        // UserManager.this.user.
        importer.importUser(authInfo, user -> {
            if (user == null) {
                callback.resultingUser(null);
                return;
            }

            saveUser(user);
            UserManager.this.user = user;
            callback.resultingUser(user);
        });
    }

	/**
	 * Returns null if "user" or its "id" is missing or any JSON access fails.
	 */
	private String extractNewUserId(JSONObject authInfo) {
		try {
			JSONObject jsonUser = authInfo.getJSONObject("user");
			return jsonUser.getString("id");
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isUserIsLoggingOut() {
        return userIsLoggingOut;
    }


    public interface UserUpdateObserver {
        void userUpdated(TitanUser user);
    }

    public interface UserResult {
        void resultingUser(TitanUser user);
    }


    /**
     * Each membership method passes straight to the hub MembershipsApi; the listener receives the
     * outcome.
     */
    public void joinOrgUnit(String orgUnitId, MembershipsApi.MembershipOperationListener listener) {
        ApiCache.hubApi(MembershipsApi.class).addMembership(orgUnitId, listener);
    }

    public void removeAllOrgUnitMemberships(String orgUnitId, MembershipsApi.MembershipOperationListener listener) {
        ApiCache.hubApi(MembershipsApi.class).removeAllMemberships(orgUnitId, listener);
    }

    public void removeOrgUnitMembership(String orgUnitId, MembershipsApi.MembershipOperationListener listener) {
        ApiCache.hubApi(MembershipsApi.class).removeMembership(orgUnitId, listener);
    }


    /**
     * Refresh the state of our user without importing the user's organization data.
     */
    public void refreshUserProfile(final UserResult callback) {
        // Returns without calling the callback when a refresh is in flight or no user is loaded,
        // so callers then get no reply.
        if (isRefreshingUser || user == null) return;

        isRefreshingUser = true;

        // Merges the result into the existing user with update instead of rebuilding it through
        // the importer; on failure the callback gets the unchanged user and observers are not
        // told.
        ApiCache.hubApi(HubUserApi.class).getUserData((success, result) -> {
            if (success && result != null) {
                isRefreshingUser = false;
                user.update(result);
                saveUser(user);
                callback.resultingUser(user);
                notifyObserversUserUpdated();
            } else {
                isRefreshingUser = false;
                callback.resultingUser(user);
            }
        });
    }

    /**
     * Load data for our user.
     */
    public void refreshUser(final UserResult callback) {
        // Unlike refreshUserProfile this works with no current user, because the importer builds a
        // fresh one.
        if (isRefreshingUser) return;

        isRefreshingUser = true;

        ApiCache.hubApi(HubUserApi.class).getUserData((success, result) -> {
            if (success && result != null) {
                // The flag is cleared only when the importer finishes, so the whole import counts
                // as part of the refresh. A failed fetch or import gives the callback null but
                // leaves the current user in place.
                importer.importUser(result, user -> {
                    isRefreshingUser = false;
                    if (user == null) {
                        callback.resultingUser(null);
                        return;
                    }

                    saveUser(user);
                    UserManager.this.user = user;
                    callback.resultingUser(user);
                    notifyObserversUserUpdated();
                });
            } else {
                isRefreshingUser = false;
                callback.resultingUser(null);
            }
        });
    }


    /**
     * The following methods are for user data persistence.
     */

    private TitanUser getSavedUser() {
        // Any failure here, such as a missing file or a decrypt error, moves on to the v1 file.
        try (FileInputStream fis = TitanApplication.getContext().openFileInput(USER_FILENAME_V2);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            byte[] encRcvd = (byte[]) ois.readObject();
            byte[] rcvd = getCredentialStore().decrypt(encRcvd);
            return (TitanUser) TitanSerializationUtils.deserialize(rcvd);

        } catch (Exception e) {
            TitanApplication.logWithoutUser("Error reading userv2: " + e.getMessage());

            // fall back to the unencrypted v1 file
            try (FileInputStream fisV1 = TitanApplication.getContext().openFileInput(USER_FILENAME_V1);
                 ObjectInputStream oisV1 = new ObjectInputStream(fisV1)) {
                return (TitanUser) oisV1.readObject();
            } catch (Exception e1) {
                TitanApplication.logWithoutUser("Error reading userv1: " + e1.getMessage());
            }
        }

        // Reached when neither file can be read, for example on a fresh install or after logout.
        return null;
    }

    private void saveUser(TitanUser u) {
        // Handler() with no argument uses the calling thread's Looper, so the caller's thread must
        // have one; the write runs later on that thread.
        new Handler().post(() -> {
            try {
                // MODE_PRIVATE replaces any existing file content.
                FileOutputStream fos = TitanApplication.getContext().openFileOutput(USER_FILENAME_V2, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                byte[] toSend = TitanSerializationUtils.serialize(u);
                saveEncryptedUser(oos, toSend);
            } catch (Exception e) {
                TitanApplication.logWithoutUser("Error saving user: "+e.getMessage());
            }
        });
    }

    /**
     * Writes the encrypted bytes as a single object, matching the readObject in getSavedUser.
     */
    private void saveEncryptedUser(ObjectOutputStream oos, byte[] toSend) throws Exception {
        oos.writeObject(getCredentialStore().encrypt(toSend));
        oos.close();
    }


    /**
     * Writes raw encrypted bytes with no object stream, so the file must be read back with
     * getAndDecryptData. Errors are logged and the caller is not told.
     */
    public void encryptAndSaveData(byte[] data, String filename) {
        FileOutputStream fos = null;
        try {
            fos = TitanApplication.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] encrypt = getCredentialStore().encrypt(data);
            fos.write(encrypt);
        } catch (Exception e) {
            TitanApplication.logWithoutUser("Error saving "+filename+": "+e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception ignored){}
            }
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks before decrypting it; returns null on any error,
     * including a missing file.
     */
    public byte[] getAndDecryptData(String filename) {
        try (FileInputStream fis = TitanApplication.getContext().openFileInput(filename)) {

            ByteArrayOutputStream fileContentOutputStream = new ByteArrayOutputStream();

            // read bytes from the input stream and write them to the internal buffer
            byte[] buffer = new byte[1024];
            int bytesRead;
            while((bytesRead = fis.read(buffer)) != -1) {
                fileContentOutputStream.write(buffer, 0, bytesRead);
            }

            // this byte array contains input stream's content
            byte[] fileContentByteArray = fileContentOutputStream.toByteArray();
            return getCredentialStore().decrypt(fileContentByteArray);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** return a File for the document, creating its folder if needed (no data is written at this stage) **/
    public File generateFileForEncryptedData(String directory, TitanDocument doc) {
        try {
            // For directory "files_cache", org unit id "42" and document id "7" the file is
            // filesDir/files_cache/42/7; null comes back if the folder cannot be created.
            File folder = new File(TitanApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + directory + File.separator + doc.orgUnit.id);
            if (!folder.exists()) {
                boolean created = folder.mkdirs();
                if (!created) return null;
            }

            return new File(folder.getAbsolutePath() + File.separator + doc.id);
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Uses the same object-stream format as the user file, which getAndDecryptDataFromDirectory
     * reads. FileOutputStream does not create folders, so the directory must already exist, as
     * verifyDirExists ensures. Errors are printed only.
     */
    public void encryptAndSaveDataToDirectory(byte[] data, String directory, String filename) {
        try {
            File file = new File(TitanApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + directory + File.separator + filename);
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);


            byte[] encrypt = getCredentialStore().encrypt(data);
            oos.writeObject(encrypt);
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the file's bytes as they are read from disk, or null when the file is missing or a
     * read fails.
     */
    public byte[] getAndDecryptDataFromFile(File file) {

        FileInputStream fis = null;

        // Save File as Byte Array
        byte[] bArray = new byte[(int) file.length()];
        try {
            fis = new FileInputStream(file);
            fis.read(bArray);
            fis.close();
        } catch (FileNotFoundException e) {
            System.out.println("File not found: " + e.toString());
            return null;
        } catch (IOException e) {
            System.out.println("Exception reading file: " + e.toString());
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        return bArray;
    }

    /**
     * Reads the single encrypted byte-array object that encryptAndSaveDataToDirectory writes; any
     * error gives null.
     */
    public byte[] getAndDecryptDataFromDirectory(String directory, String filename) {
        try {
            File file = new File(TitanApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + directory + File.separator + filename);
            try (FileInputStream fis = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                byte[] encRcvd = (byte[]) ois.readObject();

                return getCredentialStore().decrypt(encRcvd);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * True when the folder already exists or was just created.
     */
    public boolean verifyDirExists(String directory) {
        try {
            File folder = new File(TitanApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + directory);
            if (!folder.exists()) {
                return folder.mkdirs();
            }

            return true;

        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike verifyDirExists, this never creates the folder and returns null when it is absent.
     */
    public File getDirectory(String directory) {
        try {
            File folder = new File(TitanApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + directory);
            if (folder.exists()) {
                return folder;
            }
            else{
                return null;
            }
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Deletes the folder and its contents recursively; errors are printed so that logout carries
     * on.
     */
    private void deleteDir(File dir) {
        try {
            FileUtils.deleteDirectory(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file by name from the app's files directory.
     */
    public void deleteFile(String filename) {
        try {
            TitanApplication.getContext().deleteFile(filename);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
