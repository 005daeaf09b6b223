package com.milavik.ecomm.util;

import com.milavik.ecomm.AppCfg;
import com.milavik.ecomm.FrameworkResourcesManager;
import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.ecomm.error.DSTException;

import java.security.PrivateKey;
import java.util.Hashtable;

/**
 * Loads client configurations by cz.  The cz is decrypted into the client
 * directory name; the configuration file is
 * &lt;ApplicationPrivateDirectory&gt;&lt;DataDirectory&gt;&lt;client&gt;/&lt;client&gt;.cfg,
 * taken from the application configuration of the current request.
 * <p>
 * One instance of a client configuration is cached; it is checked for
 * changes at most once a second and read again when its file has changed.
 * Each caller gets its own copy of the cached configuration.</p>
 * <p>
 * When the application configuration names a keystore
 * (ConfigurationKeyStore, ConfigurationKeyStorePassword,
 * ConfigurationKeyAlias, ConfigurationKeyPassword), its private key is
 * given to each loaded client configuration to decrypt its
 * ENCRYPTED(...) values.</p>
 */
public final class ClientCfgFactory
{
    /**
     * Placeholder text, stored as it stands.
     */
    public static final String Header = "%PID%";

    private static final int CHECK_INTERVAL = 1000; // 1 second

    // client configuration cache, by client directory
    private static Hashtable cache = new Hashtable();

    private ClientCfgFactory()
    {

    }

    /**
     * Gets the client configuration for the given cz.
     *
     * @param cz The encrypted client directory name.
     * @return A copy of the cached or newly loaded client configuration.
     * @exception DSTException If the cz names no client or its configuration cannot be read.
     */
    public static ClientCfg loadClientCfg(String cz) throws DSTException
    {
        String client = new DirEncryption().decrypt(cz);
        // An empty decrypted name is rejected before any path is built from it.
        if (client.length() == 0)
        {
            throw new DSTException(3, "ClientCfgFactory - The cz \"" + cz + "\" does not name a client.");
        }

        AppCfg appCfg = FrameworkResourcesManager.getFrameworkResources().getAppCfg();
        // The cache key is the full directory, so one client under two data directories gets two
        // entries.
        String basePath = appCfg.getApplicationPrivateDirectory() + appCfg.getDataDirectory();
        String clientDir = basePath + client;

        ClientCfg cfg = (ClientCfg) cache.get(clientDir);

        // The first read is outside the lock. A configuration checked within the last second is
        // returned without touching its file or the lock.
        if (cfg == null || System.currentTimeMillis() - cfg.getLastChecked() > CHECK_INTERVAL)
        {
            // The lock makes only one thread reload a client at a time. The entry is read again
            // because another thread may have reloaded it while this one waited.
            synchronized (cache)
            {
                cfg = (ClientCfg) cache.get(clientDir);
                if (cfg != null && !cfg.modified())
                {
                    cfg.updateLastChecked();
                } else
                {
                    FrameworkLogger.debugPrintln("Loading the client configuration for cz \"" + cz + "\".");
                    // A missing or changed file builds a new configuration. The old instance is
                    // replaced, not updated.
                    cfg = new ClientCfg(client, basePath);
                    // The keystore is read again on every reload. If it fails, the DSTException
                    // leaves the old cache entry in place.
                    PrivateKey key = getConfigurationKey(appCfg);
                    if (key != null)
                    {
                        cfg.setPrivateKey(key);
                    }
                    // The entry is stored only after its key is set, so no thread sees a
                    // configuration without it.
                    cache.put(clientDir, cfg);
                }
            }
        }

        // Callers get a copy, so changes they make never reach the cached instance.
        return new ClientCfg(cfg);
    }

    /**
     * Reads the private key of the configuration encryption from the
     * keystore named by the application configuration.
     *
     * @param appCfg The application configuration.
     * @return The private key, or null if the application configuration names no keystore.
     * @exception DSTException If the key cannot be read from the keystore.
     */
    private static PrivateKey getConfigurationKey(AppCfg appCfg) throws DSTException
    {
        String keyStore = appCfg.getValue("ConfigurationKeyStore");
        // Only an absent keystore name turns decryption off. A missing password is still an error.
        if (keyStore == null)
        {
            return null;
        }

        try
        {
            return ConfigurationEncryptionHelper.getPrivateKeyFromKeyStore(keyStore,
                appCfg.getValue("ConfigurationKeyStorePassword"), appCfg.getValue("ConfigurationKeyAlias"),
                appCfg.getValue("ConfigurationKeyPassword"));
        }
        catch (Exception ex)
        {
            throw new DSTException(3, "ClientCfgFactory - The configuration key could not be read from \"" + keyStore + "\": " + ex);
        }
    }
}
