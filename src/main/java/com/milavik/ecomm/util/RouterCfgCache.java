package com.milavik.ecomm.util;

import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.FrameworkResourcesManager;
import com.milavik.ecomm.IFrameworkResources;
import com.milavik.ecomm.error.DSTException;

import java.util.Hashtable;

/**
 * Caches router configuration objects so that the client can quickly access them
 * across instances. The cache only allows one instance of a router config to be
 * in memory at a time. This cache is checked for changes on a configurable
 * interval. If the changes are detected by the RouterCfg object then a new
 * router cfg is created and used by the calling application.
 */
public final class RouterCfgCache
{
    private static final int DEFAULT_ROUTER_CONFIG_INTERVAL = 1000;

    private static final int MINIMUM_ROUTER_CONFIG_INTERVAL = 1000;

    private static Hashtable routerCache = new Hashtable();

    public static final String Header = "%PID%";

    private RouterCfgCache()
    {

    }

    /**
     * Gets a shared instance of the router config for the supplied data. Loading
     * and reloading is synchronized on the cache since it is accessed across multiple threads.
     * After the router config has been initially loaded, then it is only read and therefore
     * multiple threads may read it from the cache without locking.
     *
     * @param dataDirectory  Directory for the router cfg files.
     * @param mfndFileName   The mfnd router filename.
     * @param secFileName    the sec issuer id filename.
     *
     * @return the cached or newly loaded router config
     * @exception DSTException
     */
    public static RouterCfg getRouterCfg(String dataDirectory, String mfndFileName, String secFileName) throws DSTException, ECommError
    {
        // Cache key: the three names joined with "|", so each distinct combination gets its own
        // entry.
        String routerCfgName = dataDirectory + "|" + mfndFileName + "|" + secFileName;

        RouterCfg routerCfg = (RouterCfg) routerCache.get(routerCfgName);

        // This first read takes no lock. Entries are locked only when one is missing or its check
        // interval has elapsed.
        if (routerCfg == null || isTimeToCheckModified(routerCfg))
        {

            synchronized (routerCache)
            {
                // Read again under the lock, because another thread may have reloaded the entry
                // after the unlocked read.
                routerCfg = (RouterCfg) routerCache.get(routerCfgName);

                // The cached config is reused only when both files are unchanged. A missing or
                // modified entry is replaced with a freshly loaded one.
                if (routerCfg != null && !routerCfg.mfndModified() && !routerCfg.modified())
                {
                    // The configurations have not been modified; update the last checked time.
                    routerCfg.updateLastChecked();
                } else
                {
                    FrameworkLogger.debugPrintln("Loading the router configuration from \"" + dataDirectory + "\", \"" + mfndFileName + "\", \"" + secFileName + "\".");
                    routerCfg = new RouterCfg(dataDirectory, mfndFileName, secFileName);
                    routerCache.put(routerCfgName, routerCfg);
                }
            }
        }

        return routerCfg;
    }

    /**
     * Determines whether it is time to check for the modification.
     *
     * @param routerCfg the cached router config
     * @return true if the check interval has elapsed since the last check
     */
    private static boolean isTimeToCheckModified(RouterCfg routerCfg)
    {

        IFrameworkResources fr = FrameworkResourcesManager.getFrameworkResources();
        // No framework resources, or no setting, falls back to the default interval.
        String strInterval = (fr == null) ? null : fr.getAppCfg().getValue("RouterConfigInterval");

        int interval;

        if (strInterval == null)
        {
            interval = DEFAULT_ROUTER_CONFIG_INTERVAL;
        } else
        {
            try
            {
                interval = Integer.parseInt(strInterval);
            } catch (Exception ex)
            {
                // A non-numeric setting also falls back to the default.
                interval = DEFAULT_ROUTER_CONFIG_INTERVAL;
            }
        }

        // Floor of 1000 ms: a setting of "250" becomes 1000, so checks happen at most once a
        // second per entry.
        if (interval < MINIMUM_ROUTER_CONFIG_INTERVAL)
        {
            interval = MINIMUM_ROUTER_CONFIG_INTERVAL;
        }

        // Strictly greater: a check is due only once more than the interval has passed since the
        // last check.
        return (System.currentTimeMillis() - routerCfg.getLastChecked()) > interval;
    }

}
