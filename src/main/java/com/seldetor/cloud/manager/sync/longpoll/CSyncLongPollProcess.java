package com.seldetor.cloud.manager.sync.longpoll;

import android.text.TextUtils;

import com.seldetor.cloud.manager.CManager;
import com.seldetor.cloud.manager.CUtils;
import com.seldetor.cloud.manager.sync.CSyncManager;
import com.seldetor.cloud.service.dropbox.CDropBoxAPI;
import com.seldetor.util.AppPreferences;
import com.octo.android.robospice.request.SpiceRequest;

import org.json.JSONObject;

/**
 * The process will run on background to get the new file/folder info and update
 * it to UI or database<br>
 * Attention: Run it it MUST be call once time
 * 
 * 
 */
public class CSyncLongPollProcess extends SpiceRequest<Boolean> {
    // --------------------------------------------------------------------------------------------
    // CONSTANTS
    // --------------------------------------------------------------------------------------------
    /** Sleep time (ms) while offline, not logged in, pending change or after an error */
    private static final int NETWORK_OFFLINE_SLEEP = 60000;

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------
    /**
     * Default constructor
     */
    public CSyncLongPollProcess() {
        super(Boolean.class);
    }// CSyncLongPollProcess

    // --------------------------------------------------------------------------------------------
    // METHODS
    // --------------------------------------------------------------------------------------------
    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        getLongpolDelta();
        return true;
    }// loadDataFromNetwork

    /**
     * Longpolldelta for Dropbox service
     */
    private void getLongpolDelta() {
        while (true) {
            try {
                if (!CUtils.isConnected(CManager.INSTANCE.getContext())
                        || !CManager.INSTANCE.isLogged(CManager.CServiceType.DROPBOX)
                        || CSyncManager.INSTANCE.checkDataChange(CManager.CServiceType.DROPBOX,
                                AppPreferences.INSTANCE.getCloudCursor(CManager.CServiceType.DROPBOX))) {
                    sleep(NETWORK_OFFLINE_SLEEP);
                } else {
                    String cursor = AppPreferences.INSTANCE.getCloudCursor(CManager.CServiceType.DROPBOX);
                    String jsonData = CDropBoxAPI.longPollDelta(cursor);
                    if (!TextUtils.isEmpty(jsonData)) {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        if (jsonObject.has("changes")) {
                            boolean isChange = jsonObject.optBoolean("changes");
                            CSyncManager.INSTANCE.updateDataChange(CManager.CServiceType.DROPBOX, cursor, isChange);
                        }
                        // Server asks to wait this many seconds before the next poll
                        int backoff = jsonObject.optInt("backoff", 0);
                        if (backoff > 0) {
                            sleep(backoff * 1000);
                        }
                    }
                }
            } catch (Exception e) {
                sleep(NETWORK_OFFLINE_SLEEP);
            }
        }
    }// getLongpolDelta

    /**
     * Waits ms of real time and, like SystemClock.sleep, lets no interrupt cut it short. Not
     * SystemClock.sleep itself: where its clock is simulated (Robolectric) it returns at once, and
     * the loop above would spin.
     */
    private static void sleep(long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        boolean interrupted = false;
        for (long left = ms; left > 0; left = (end - System.nanoTime()) / 1000000L) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }
}
