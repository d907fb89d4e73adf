package com.seldetor.cloud.service.googledrive;

import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.service.base.CTokenLogin;
import com.localcloud.LocalCloudClient;

import java.io.IOException;

/**
 * Singleton holding the Google Drive client; the sign-in is CTokenLogin's, with the request code
 * GOOGLE_AUTH_REQUEST_CODE.
 */
public class CGoogleDriveLogin extends CTokenLogin {
    /** Request code of the sign-in screen; FileManagerActivity and ViewPageActivity route it here. */
    public static final int GOOGLE_AUTH_REQUEST_CODE = 2016;

    private static CGoogleDriveLogin instance;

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
        super(CServiceType.GOOGLEDRIVE, LocalCloudClient.GOOGLE_DRIVE, GOOGLE_AUTH_REQUEST_CODE);
    }

    @Override
    protected LocalCloudClient createClient(String token) throws IOException {
        return LocalCloudClient.googleDrive(token);
    }
}
