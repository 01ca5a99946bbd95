/*
 * Gives access to the access and refresh tokens held by any credential type.
 */
package swipe.android.titanHst.model.auth;

public interface TitanAuthentication {
    String getAccessToken();
    String getRefreshToken();
}
