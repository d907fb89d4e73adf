package com.seldetor.cloud.service.box;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.util.AppPreferences;
import com.localcloud.LocalCloudClient;
import com.localcloud.SignInActivity;

import java.io.IOException;

/**
 * Singleton holding the Box client. Signing in shows the service's sign-in screen for a result;
 * the activities hand that result (request code AUTHENTICATE_REQUEST) to onAuthenticated. Login
 * state is judged only by whether a token is stored.
 */
public class CBoxLogin extends CBaseLogin {
    /** Request code of the sign-in screen; FileManagerActivity and ViewPageActivity route it here. */
    public static final int AUTHENTICATE_REQUEST = 2017;

    private static CBoxLogin instance;
    private LocalCloudClient mClient;
    private String mToken;

    /**
     * Created lazily on first use.
     */
    public static CBoxLogin getInstance() {
        if (instance == null) {
            instance = new CBoxLogin();
        }
        return instance;
    }

    private CBoxLogin() {
        this.authenticating = false;
    }

    @Override
    public void startAuthentication(CLoginListener listener) {
        // Does nothing when a token is already stored.
        if (!isLogged()) {
            this.listener = listener;
            authenticating = true;
            if (listener != null)
                listener.onLoginPreparing();
            Activity activity = CManager.INSTANCE.getActivity();
            activity.startActivityForResult(SignInActivity.intent(activity, LocalCloudClient.BOX), AUTHENTICATE_REQUEST);
        }
    }

    /**
     * The sign-in screen's result. On success the access token and the refresh token are stored
     * and the client is built; on failure the stored Box info is cleared. The listener is then
     * told, once.
     */
    public void onAuthenticated(int resultCode, Intent data) {
        boolean isSuccess = resultCode == Activity.RESULT_OK && data != null
                && !TextUtils.isEmpty(data.getStringExtra(SignInActivity.EXTRA_TOKEN));
        if (isSuccess) {
            AppPreferences.INSTANCE.saveCloudTokenKey(CServiceType.BOX, data.getStringExtra(SignInActivity.EXTRA_TOKEN));
            AppPreferences.INSTANCE.saveCloudSecret(CServiceType.BOX, data.getStringExtra(SignInActivity.EXTRA_REFRESH_TOKEN));
            buildSession();
        } else {
            AppPreferences.INSTANCE.removeCloudInfo(CServiceType.BOX);
        }

        authenticating = false;
        if (listener != null) {
            listener.onLoginCompleted(isSuccess);
            listener = null;
        }
    }

    @Override
    public boolean isLogged() {
        return !TextUtils.isEmpty(AppPreferences.INSTANCE.getCloudTokenKey(CServiceType.BOX));
    }

    /**
     * Drops the client. The stored tokens are cleared by CManager.
     */
    @Override
    public void logout() {
        mClient = null;
        mToken = null;
    }

    /**
     * Builds the client from the stored token, again whenever the stored token changed. Reads
     * only the preferences, not the database.
     */
    @Override
    public synchronized void buildSession() {
        String token = AppPreferences.INSTANCE.getCloudTokenKey(CServiceType.BOX);
        if (!TextUtils.isEmpty(token) && (mClient == null || !token.equals(mToken))) {
            try {
                mClient = LocalCloudClient.box(token);
                mToken = token;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isAuthenticationSuccessful() {
        return isLogged();
    }

    @Override
    public boolean isAuthenticating() {
        return authenticating;
    }

    /**
     * Null when no token is stored.
     */
    public LocalCloudClient getClient() {
        buildSession();
        return isLogged() ? mClient : null;
    }
}
