package com.seldetor.cloud.service.base;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.util.AppPreferences;
import com.localcloud.LocalCloudClient;
import com.localcloud.SignInActivity;

import java.io.IOException;

/**
 * Sign-in of a service that holds an OAuth token (Box, Google Drive). Signing in shows the
 * service's sign-in screen for a result; the activities hand that result (the subclass's request
 * code) to onAuthenticated. Login state is judged only by whether a token is stored.
 */
public abstract class CTokenLogin extends CBaseLogin {
    private final CServiceType type;
    private final String service;
    private final int requestCode;
    private LocalCloudClient mClient;
    private String mToken;

    /**
     * service names the account for the sign-in screen (LocalCloudClient.BOX...).
     */
    protected CTokenLogin(CServiceType type, String service, int requestCode) {
        this.type = type;
        this.service = service;
        this.requestCode = requestCode;
        this.authenticating = false;
    }

    /**
     * The service's client for a token.
     */
    protected abstract LocalCloudClient createClient(String token) throws IOException;

    @Override
    public void startAuthentication(CLoginListener listener) {
        // Does nothing when a token is already stored.
        if (!isLogged()) {
            this.listener = listener;
            authenticating = true;
            if (listener != null)
                listener.onLoginPreparing();
            Activity activity = CManager.INSTANCE.getActivity();
            activity.startActivityForResult(SignInActivity.intent(activity, service), requestCode);
        }
    }

    /**
     * The sign-in screen's result. On success the access token and the refresh token are stored
     * and the client is built; on failure the stored info of the service is cleared. The listener
     * is then told, once.
     */
    public void onAuthenticated(int resultCode, Intent data) {
        boolean isSuccess = resultCode == Activity.RESULT_OK && data != null
                && !TextUtils.isEmpty(data.getStringExtra(SignInActivity.EXTRA_TOKEN));
        if (isSuccess) {
            AppPreferences.INSTANCE.saveCloudTokenKey(type, data.getStringExtra(SignInActivity.EXTRA_TOKEN));
            AppPreferences.INSTANCE.saveCloudSecret(type, data.getStringExtra(SignInActivity.EXTRA_REFRESH_TOKEN));
            buildSession();
        } else {
            AppPreferences.INSTANCE.removeCloudInfo(type);
        }

        authenticating = false;
        if (listener != null) {
            listener.onLoginCompleted(isSuccess);
            listener = null;
        }
    }

    @Override
    public boolean isLogged() {
        return !TextUtils.isEmpty(AppPreferences.INSTANCE.getCloudTokenKey(type));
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
        String token = AppPreferences.INSTANCE.getCloudTokenKey(type);
        if (!TextUtils.isEmpty(token) && (mClient == null || !token.equals(mToken))) {
            try {
                mClient = createClient(token);
                mToken = token;
            } catch (IOException e) {
                mClient = null;
                mToken = null;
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
