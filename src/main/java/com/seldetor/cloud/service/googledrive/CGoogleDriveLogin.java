package com.seldetor.cloud.service.googledrive;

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
 * Singleton holding the Google Drive client. Signing in shows the service's sign-in screen for a result;
 * the activities hand that result (request code GOOGLE_AUTH_REQUEST_CODE) to onAuthenticated. Login
 * state is judged only by whether a token is stored.
 */
public class CGoogleDriveLogin extends CBaseLogin {
    /** Request code of the sign-in screen; FileManagerActivity and ViewPageActivity route it here. */
    public static final int GOOGLE_AUTH_REQUEST_CODE = 2016;

    private static CGoogleDriveLogin instance;
    private LocalCloudClient mClient;
    private String mToken;

    /**
     * Created lazily on first use.
     */
    public static CGoogleDriveLogin getInstance() {
        if (instance == null) {
            instance = new CGoogleDriveLogin();
        }
        return instance;
    }

    private CGoogleDriveLogin() {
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
            activity.startActivityForResult(SignInActivity.intent(activity, LocalCloudClient.GOOGLE_DRIVE), GOOGLE_AUTH_REQUEST_CODE);
        }
    }

    /**
     * The sign-in screen's result. On success the access token and the refresh token are stored
     * and the client is built; on failure the stored Google Drive info is cleared. The listener is then
     * told, once.
     */
    public void onAuthenticated(int resultCode, Intent data) {
        boolean isSuccess = resultCode == Activity.RESULT_OK && data != null
                && !TextUtils.isEmpty(data.getStringExtra(SignInActivity.EXTRA_TOKEN));
        if (isSuccess) {
            AppPreferences.INSTANCE.saveCloudTokenKey(CServiceType.GOOGLEDRIVE, data.getStringExtra(SignInActivity.EXTRA_TOKEN));
            AppPreferences.INSTANCE.saveCloudSecret(CServiceType.GOOGLEDRIVE, data.getStringExtra(SignInActivity.EXTRA_REFRESH_TOKEN));
            buildSession();
        } else {
            AppPreferences.INSTANCE.removeCloudInfo(CServiceType.GOOGLEDRIVE);
        }

        authenticating = false;
        if (listener != null) {
            listener.onLoginCompleted(isSuccess);
            listener = null;
        }
    }

    @Override
    public boolean isLogged() {
        return !TextUtils.isEmpty(AppPreferences.INSTANCE.getCloudTokenKey(CServiceType.GOOGLEDRIVE));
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
        String token = AppPreferences.INSTANCE.getCloudTokenKey(CServiceType.GOOGLEDRIVE);
        if (!TextUtils.isEmpty(token) && (mClient == null || !token.equals(mToken))) {
            try {
                mClient = LocalCloudClient.googleDrive(token);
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
