package com.seldetor.cloud.service.box;

import com.seldetor.cloud.manager.CManager.CServiceType;
import com.seldetor.cloud.service.base.CTokenLogin;
import com.localcloud.LocalCloudClient;

import java.io.IOException;

/**
 * Singleton holding the Box client; the sign-in is CTokenLogin's, with the request code
 * AUTHENTICATE_REQUEST.
 */
public class CBoxLogin extends CTokenLogin {
    /** Request code of the sign-in screen; FileManagerActivity and ViewPageActivity route it here. */
    public static final int AUTHENTICATE_REQUEST = 2017;

    private static CBoxLogin instance;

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
        super(CServiceType.BOX, LocalCloudClient.BOX, AUTHENTICATE_REQUEST);
    }

    @Override
    protected LocalCloudClient createClient(String token) throws IOException {
        return LocalCloudClient.box(token);
    }
}
