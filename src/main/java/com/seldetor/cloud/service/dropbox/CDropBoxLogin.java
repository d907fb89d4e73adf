/*
 * Keeps the app's single Dropbox session as a lazily created singleton and drives the link flow
 * around it. startAuthentication builds the API object and, if the session is not linked, starts
 * the SDK sign-in. After the user returns, isAuthenticationSuccessful must be called to finish the
 * flow, save the token pair and notify the waiting listener. buildSession must run before
 * isLogged, logout or getApi is used, as those read mApi without a null check.
 */
package com.seldetor.cloud.service.dropbox;

import android.content.Context;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.util.AppPreferences;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class CDropBoxLogin extends CBaseLogin {
    private static CDropBoxLogin instance;
    private DropboxAPI<AndroidAuthSession> mApi;

    private CDropBoxLogin(Context context) {
        this.authenticating = false;
    }

    public static CDropBoxLogin getInstance() {
        // Not synchronized; the constructor ignores the context it is passed.
        if (instance == null) {
            instance = new CDropBoxLogin(CManager.INSTANCE.getContext());
        }
        return instance;
    }

    @Override
    public void startAuthentication(CLoginListener listener) {
        // The API must exist before isLogged reads its session.
        buildSession();
        if (!isLogged()) {
            this.listener = listener;
            authenticating = true;
            this.listener.onLoginPreparing();
            buildSession();
            mApi.getSession().startAuthentication(CManager.INSTANCE.getContext());
        }
    }

    @Override
    public boolean isLogged() {
        return mApi.getSession().isLinked();
    }

    @Override
    public void logout() {
        mApi.getSession().unlink();
    }

    @Override
    public void buildSession() {
        // Built only once, so keys stored later do not change an existing session.
        if (mApi == null) {
            mApi = new DropboxAPI<>(getSession());
        }
    }

    public DropboxAPI<AndroidAuthSession> getApi() {
        return mApi;
    }

    @Override
    public boolean isAuthenticationSuccessful() {
        boolean result = false;
        // True only after the user completed sign-in in the SDK's activity; otherwise the flow
        // ends with result false.
        if (mApi.getSession().authenticationSuccessful()) {
            // MANDATORY call to complete auth.
            // Sets the access token on the session
            mApi.getSession().finishAuthentication();

            AccessTokenPair tokens = mApi.getSession().getAccessTokenPair();

            storeKeys(tokens.key, tokens.secret);

            result = true;
        }
        authenticating = false;
        // The listener is notified once and then dropped, so a second call reports to nobody.
        if (listener != null) {
            listener.onLoginCompleted(result);
            listener = null;
        }
        return result;
    }

    @Override
    public boolean isAuthenticating() {
        return authenticating;
    }

    /**
     * Reads the stored access token pair, or null if none is stored.
     */
    private String[] getKeys() {
        String key = AppPreferences.INSTANCE.getCloudTokenKey(CManager.CServiceType.DROPBOX);
        String secret = AppPreferences.INSTANCE.getCloudSecret(CManager.CServiceType.DROPBOX);
        // Both parts must be present; a key without its secret counts as no stored login.
        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Persists the access token pair.
     */
    private void storeKeys(String key, String secret) {
        AppPreferences.INSTANCE.saveCloudTokenKey(CManager.CServiceType.DROPBOX, key);
        AppPreferences.INSTANCE.saveCloudSecret(CManager.CServiceType.DROPBOX, secret);
    }

    private AndroidAuthSession getSession() {
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        AndroidAuthSession session;
        String[] stored = getKeys();
        // With stored keys the session starts linked, which lets isLogged be true on later
        // launches without signing in again.
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, Session.AccessType.DROPBOX, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, Session.AccessType.DROPBOX);
        }
        return session;
    }
}
