package com.milavik.ecomm;

import com.milavik.ecomm.encryption.DirEncryption;
import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.ClientCfgFactory;

import java.util.Hashtable;

/**
 * The purpose of this class is to load a ClientCfg object associated
 * with a client and to return a WebAppUtil object to the caller.<br><br>
 *
 * Once created, the WebAppUtil object is stored with the current thread's
 * resources and returned again by later calls.<br><br>
 *
 * Below you will find sample code that shows how to use this class.<br><br>
 *
 * <pre><font class="source">
 * WebAppUtil wsu = WebAppUtilFactory.getFromCZ(cz);
 * String sessionPath = wsu.getSessionPath();
 *
 * WebAppUtil wsu2 = WebAppUtilFactory.getFromCZ(cz, "myXml");
 * String myData = wsu2.getKeywordValue("QueryResult");
 * </font></pre>
 */

public class WebAppUtilFactory {
    private static final String HEADER = "%PID%";
    private static final String EXCEPTION_TEXT = "The ClientCfg object was not automatically loaded by the EComm "
            + "framework.\n" + "The ClientCfg object only gets loaded by the framework if the cz parameter is on "
            + "the request.\n" + "Call one of the other WebAppUtilFactory methods instead.";
    private static final String INVALID_EXCEPTION = "WebAppUtil can only be used by Web services, it cannot be "
            + "used by EComm 2, EComm 3 or FlowControl transactions.";

    private WebAppUtilFactory() {
    }

    /**
     * Web-service-only guard. Calls made while an EComm loader transaction is running are
     * rejected.
     */
    private static void checkForECommLoader() throws Exception {
        if (ECommResources.isECommLoader())
            throw new Exception(INVALID_EXCEPTION);
    }

    /**
     * Returns a WebAppUtil object using the ClientCfg already loaded by the framework.
     * <br><br>
     *
     * Note: A ClientCfg object is loaded by the framework only if the cz parameter is on the request.
     *
     * @return      WebAppUtil object.
     * @throws      Exception if called from an EComm loader transaction or if no ClientCfg was loaded
     */
    public static WebAppUtil getInstance() throws Exception {
        // The guard runs before any lookup, so loader transactions fail here even when a ClientCfg
        // is present.
        checkForECommLoader();
        ClientCfg cfg = ECommResources.getClientCfg();
        if (cfg != null) {
            // A null cz leaves the request's form data unchanged.
            return getInstance(cfg, null);
        }

        throw new Exception(EXCEPTION_TEXT);
    }

    /**
     * Returns a WebAppUtil object. This getFromClientName(String) method will encrypt the
     * clientName parameter and call getFromCZ(String). The WebAppUtilFactory.getFromCZ(String)
     * method will load the ClientCfg into memory.
     *
     * @return      WebAppUtil object.
     * @param clientName the name of the client
     * @throws      Exception if the encryption or the ClientCfg loading fails
     */
    public static WebAppUtil getFromClientName(String clientName) throws Exception {
        DirEncryption dec = new DirEncryption();
        // The encrypted name serves as the cz value, the same form that getFromCZ accepts.
        String cz = dec.encrypt(clientName);
        return getFromCZ(cz);
    }

    /**
     * Returns a WebAppUtil object. This getFromCZ(String) method loads the ClientCfg
     * into memory and puts the cz value into the request's form data.
     *
     * @param cz the encrypted client name.
     * @return      WebAppUtil object.
     * @throws      Exception if called from an EComm loader transaction or if the ClientCfg loading fails
     */
    public static WebAppUtil getFromCZ(String cz) throws Exception {
        checkForECommLoader();
        ClientCfg cfg = ClientCfgFactory.loadClientCfg(cz);
        return getInstance(cfg, cz);
    }

    /**
     * The "##EC_FormData##" request attribute must already hold a Hashtable when cz is non-null.
     * If it is absent, put throws a NullPointerException.
     */
    private static WebAppUtil getInstance(ClientCfg cfg, String cz) throws Exception {
        if (cz != null) {
            Hashtable formData = (Hashtable) ECommResources.getHttpServletRequest().getAttribute(
                    "##EC_FormData##");
            // The cz value is written before the reuse check below, so it also updates the form
            // data when an existing WebAppUtil is returned.
            formData.put("cz", cz);
        }

        // Only the first call on a thread builds a WebAppUtil. Later calls return the stored one
        // and ignore cfg, even when cfg names a different client.
        WebAppUtil wsu = ECommResources.getWebAppUtil();
        if (wsu == null) {
            wsu = new WebAppUtil(cfg);
            ECommResources.addWebAppUtilToTLV(wsu);
        }

        return wsu;
    }

    /**
     * Returns a WebAppUtil object using the ClientCfg already loaded by the framework
     * and puts the tidx value into the request's form data.
     * <br><br>
     *
     * Note: A ClientCfg object is loaded by the framework only if the cz parameter is on the request.
     *
     * @param tidx     the xml document
     * @return      WebAppUtil object.
     * @throws      Exception if called from an EComm loader transaction or if no ClientCfg was loaded
     */
    public static WebAppUtil getInstance(String tidx) throws Exception {
        checkForECommLoader();
        ClientCfg cfg = ECommResources.getClientCfg();
        if (cfg != null) {
            // As with getInstance(), passing null for cz leaves the cz entry in the form data
            // untouched.
            return getInstance(cfg, tidx, null);
        }

        throw new Exception(EXCEPTION_TEXT);
    }

    /**
     * Returns a WebAppUtil object. This getFromClientName(String,String) method will encrypt the
     * clientName parameter and call getFromCZ(String,String). The WebAppUtilFactory.getFromCZ(String,String)
     * method will load the ClientCfg into memory.
     *
     * @param tidx     the xml document
     * @param clientName the name of the client
     * @return      WebAppUtil object.
     * @throws      Exception if the encryption or the ClientCfg loading fails
     */
    public static WebAppUtil getFromClientName(String clientName, String tidx) throws Exception {
        DirEncryption dec = new DirEncryption();
        String cz = dec.encrypt(clientName);
        return getFromCZ(cz, tidx);
    }

    /**
     * Returns a WebAppUtil object. This getFromCZ(String,String) method loads the ClientCfg
     * into memory and puts the tidx and cz values into the request's form data.
     *
     * @param cz the encrypted client name.
     * @param tidx     the xml document
     * @return      WebAppUtil object.
     * @throws      Exception if called from an EComm loader transaction or if the ClientCfg loading fails
     */
    public static WebAppUtil getFromCZ(String cz, String tidx) throws Exception {
        checkForECommLoader();
        ClientCfg cfg = ClientCfgFactory.loadClientCfg(cz);
        return getInstance(cfg, tidx, cz);
    }

    private static WebAppUtil getInstance(ClientCfg cfg, String tidx, String cz) throws Exception {
        // tidx is stored before delegating, so it lands in the form data even when a WebAppUtil
        // already exists on this thread.
        if (tidx != null) {
            Hashtable formData = (Hashtable) ECommResources.getHttpServletRequest().getAttribute(
                    "##EC_FormData##");
            formData.put("tidx", tidx);
        }

        return getInstance(cfg, cz);
    }
}
