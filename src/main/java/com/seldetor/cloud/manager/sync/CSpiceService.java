/*
 * Configures the RoboSpice service that runs the sync requests. It supplies a CacheManager with no
 * persisters added and lets up to five requests execute at once.
 */
package com.seldetor.cloud.manager.sync;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

public class CSpiceService extends SpiceService
{

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException
    {
        final CacheManager cacheManager = new CacheManager();
        return cacheManager;
    }

    @Override
    public int getThreadCount()
    {
        return 5;
    }

}
