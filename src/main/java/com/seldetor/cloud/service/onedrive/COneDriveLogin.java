/*
 * Lazily created singleton that holds the Live SDK auth client, session and connect client for
 * OneDrive. Login state is judged only by a stored access token in preferences, not by a live
 * session. startAuthentication runs the interactive login. buildSession and buildSessionAsyn
 * rebuild a session through initialize when a token exists but there is no client yet. getClient
 * calls the blocking buildSession first, so API calls get a ready client when one can be built.
 * Each success stores the new access token, and a failed interactive login removes the stored
 * OneDrive info. isBuildSession stops a second initialize from starting while one is running.
 */
package com.seldetor.cloud.service.onedrive;

import android.content.Context;
import android.text.TextUtils;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.service.base.CBaseLogin;
import com.seldetor.util.AppPreferences;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class COneDriveLogin extends CBaseLogin {
    
    private static COneDriveLogin instance;
    private boolean isBuildSession = false;
    
    /**
     * Lazy and not synchronized; the instance uses the context held by CManager at first call.
     */
    public static COneDriveLogin getInstance() {
        if (instance == null) {
            instance = new COneDriveLogin(CManager.INSTANCE.getContext());
        }
        return instance;
    }

    private static final String[] SCOPES = {"wl.signin", "wl.basic", "wl.skydrive_update"};
    private LiveAuthClient mAuthClient;
    private LiveConnectClient mConnectClient;
    private LiveConnectSession mSession;
    
    private COneDriveLogin(Context context) {
        super();
        this.authenticating = false;
        mAuthClient = new LiveAuthClient(context, "YOUR_ONEDRIVE_CLIENT_ID");
        
        mConnectClient = null;
        mSession = null;
    }
    
    @Override
    public void startAuthentication(CLoginListener listener) {
        // Does nothing, not even listener callbacks, when a token is already stored.
        if (!isLogged()) {
            this.listener = listener;
            authenticating = true;
            if (listener != null)
                listener.onLoginPreparing();
            // logout nulls mAuthClient once it completes, so it is recreated here before login.
            if (mAuthClient == null)
                mAuthClient = new LiveAuthClient(CManager.INSTANCE.getContext(), "YOUR_ONEDRIVE_CLIENT_ID");
            mAuthClient.login(CManager.INSTANCE.getActivity(), Arrays.asList(SCOPES), new LiveAuthListener() {
                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                	onLoginCompeleted(false, null, exception.getMessage());
                }

                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                	// Only LiveStatus.CONNECTED counts as success.
                	onLoginCompeleted(status == LiveStatus.CONNECTED, session, "Status: " + status);
                }
            });
        }
    }
    
    @Override
    public boolean isLogged() {
    	return !TextUtils.isEmpty(AppPreferences.INSTANCE.getCloudTokenKey(CServiceType.ONEDRIVE));
    }
    
    @Override
    public void logout() {
        // The connect client and session are cleared at once, but mAuthClient only after the SDK
        // reports completion. The stored token is not touched here, so isLogged still reads
        // whatever preferences hold.
        mAuthClient.logout(new LiveAuthListener() {
            
            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
            	
            }
            
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                mAuthClient = null; 
            }
        });
        
        mConnectClient = null;
        mSession = null;
        
    }
    
    @Override
	public synchronized void buildSession() {
        if (isLogged() && !isBuildSession && mConnectClient == null) {
        	isBuildSession = true;
        	// Both callbacks count the latch down, so await returns once the SDK reports either
        	// way.
        	final CountDownLatch countDown = new CountDownLatch(1);
            mAuthClient.initialize(Arrays.asList(SCOPES), new LiveAuthListener() {
                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                	// TODO xem xet neu refresh token bi loi thi xu ly ra sao
            		if (countDown != null)
                        countDown.countDown();
                    isBuildSession = false;
                }

                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    if (status == LiveStatus.CONNECTED) {
                        mSession = session;
                        mConnectClient = new LiveConnectClient(session);
                        AppPreferences.INSTANCE.saveCloudTokenKey(CServiceType.ONEDRIVE, mSession.getAccessToken());
                    }
                        
                    if (countDown != null)
                        countDown.countDown();
                    isBuildSession = false;
                }
            });
            
            try {
                countDown.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag, so the caller can still see the interruption after
                // this method returns.
                Thread.currentThread().interrupt();
            }
        }
	}
    
    @Override
    public void buildSessionAsyn() {
    	if (isLogged() && !isBuildSession && mConnectClient == null) {
        	isBuildSession = true;
            mAuthClient.initialize(Arrays.asList(SCOPES), new LiveAuthListener() {
                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                	// TODO xem xet neu refresh token bi loi thi xu ly ra sao
                    isBuildSession = false;
                }

                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    if (status == LiveStatus.CONNECTED) {
                        mSession = session;
                        mConnectClient = new LiveConnectClient(session);
                        AppPreferences.INSTANCE.saveCloudTokenKey(CServiceType.ONEDRIVE, mSession.getAccessToken());
                    }
                    isBuildSession = false;
                }
            });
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
     * Shared end of interactive login: on success it keeps the session and saves its access token;
     * on failure it clears the stored OneDrive info. It then resets authenticating and notifies
     * the listener.
     */
    public void onLoginCompeleted(boolean isSuccess, LiveConnectSession session, String message) {
    	if (isSuccess) {
            mSession = session;
            mConnectClient = new LiveConnectClient(session);
            AppPreferences.INSTANCE.saveCloudTokenKey(CServiceType.ONEDRIVE, mSession.getAccessToken());
        } else {
        	AppPreferences.INSTANCE.removeCloudInfo(CServiceType.ONEDRIVE);
        }
    	
        authenticating = false;
        if (listener != null)
        	listener.onLoginCompleted(isSuccess);
    }
    
    /**
     * Returns null when no token is stored or the session could not be built. COneDriveAPI then
     * fails inside its try blocks and reports null or false.
     */
    public LiveConnectClient getClient() {
    	buildSession();
    	return mConnectClient;
    }
}
