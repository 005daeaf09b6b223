/*
 * Holds request-scoped objects for the current thread, one InheritableThreadLocal per kind of
 * object, behind static setters and getters. Most setters are package-private, so only classes in
 * this package can store values, while most getters are public. Because the locals are
 * inheritable, a thread started while a request is active begins with references to the same
 * objects its parent held. Values stay on a pooled thread until resetAllTLVs or
 * resetClientConfigTLV removes them.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.DSTJDBCManagerContainer;
import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.ECommLogger;
import com.milavik.ecomm.util.LoginChecker;
import com.milavik.ecomm.web.ECommData;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ECommResources {
    private final static String HEADER = "%PID%";

    /**
     * Private and empty, since the class has only static members.
     */
    private ECommResources()
    {}

    private static InheritableThreadLocal thrdLocalLoginChecker = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdLocalAppCfg = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdLogMessageManager = new InheritableThreadLocal();
    /**
     * Despite its name, this slot holds the ECommLogger built in addLogManagerToTLV, not a
     * collection of managers.
     */
    private static InheritableThreadLocal thrdLocalLogMgrs = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdLocalReq = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdLocalRes = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdJDBCContainer = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdClientCfg = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdServletContext = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdWebAppUtil = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdECommUtil = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdECommData = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdIsECommLoader = new InheritableThreadLocal();
    private static InheritableThreadLocal thrdEMFResources = new InheritableThreadLocal();

    static final void addAppCfgToTLV(AppCfg appCfg) {
        thrdLocalAppCfg.set(appCfg);
    }

    static final void addLoginCheckerToTLV(LoginChecker loginChecker) {
        thrdLocalLoginChecker.set(loginChecker);
    }

    /**
     * Sets two slots at once, so the message manager and its ECommLogger always change together.
     */
    static final void addLogManagerToTLV(ECommLogMessageManager messageManager) {
        thrdLogMessageManager.set(messageManager);
        thrdLocalLogMgrs.set(new ECommLogger(messageManager));
    }

    static final void addRequestToTLV(HttpServletRequest req) {
        thrdLocalReq.set(req);
    }

    static final void addResponseToTLV(HttpServletResponse res) {
        thrdLocalRes.set(res);
    }

    static final void addJDBCContainerToTLV(DSTJDBCManagerContainer JDBCContainer) {
        thrdJDBCContainer.set(JDBCContainer);
    }

    static final void addClientCfgToTLV(ClientCfg clientCfg) {
        thrdClientCfg.set(clientCfg);
    }

    static final void addServletContextToTLV(ServletContext ctx) {
        thrdServletContext.set(ctx);
    }

    static final void addWebAppUtilToTLV(WebAppUtil wau) {
        thrdWebAppUtil.set(wau);
    }

    static final void addECommDataToTLV(ECommData ecd) {
        thrdECommData.set(ecd);
    }

    static final void addIsECommLoaderToTLV(Boolean bIsECommLoader) {
        thrdIsECommLoader.set(bIsECommLoader);
    }

    static final void addECommUtilToTLV(ECommUtil eu) {
        thrdECommUtil.set(eu);
    }

    static final void addEMFResourcesToTLV(IEMFResources emfRes) {
        thrdEMFResources.set(emfRes);
    }    

    /**
     * Removes every one of the fourteen slots, using resetClientConfigTLV for the client config so
     * both resets clear it the same way.
     */
    static final void resetAllTLVs() {
        resetClientConfigTLV();
        thrdECommData.remove();
        thrdECommUtil.remove();
        thrdEMFResources.remove();
        thrdIsECommLoader.remove();
        thrdJDBCContainer.remove();
        thrdLocalAppCfg.remove();
        thrdLocalLogMgrs.remove();
        thrdLocalLoginChecker.remove();
        thrdLocalReq.remove();
        thrdLocalRes.remove();
        thrdLogMessageManager.remove();
        thrdServletContext.remove();
        thrdWebAppUtil.remove();
    }

    /**
     * Cleared alone when the 'cz' changes, so the next lookup finds no client config and a new one
     * is loaded for the new 'cz'.
     */
    static final void resetClientConfigTLV() {
        thrdClientCfg.remove();
    }

    public final static LoginChecker getLoginChecker() {
        return (LoginChecker) thrdLocalLoginChecker.get();
    }

    public final static AppCfg getAppCfg() {
        return (AppCfg) thrdLocalAppCfg.get();
    }

    public final static ClientCfg getClientCfg() {
        return (ClientCfg) thrdClientCfg.get();
    }

    public final static ServletContext getServletContext() {
        return (ServletContext) thrdServletContext.get();
    }

    public final static ECommLogMessageManager getLogMessageManager() {
        return (ECommLogMessageManager) thrdLogMessageManager.get();
    }

    public static ECommLogger getECommLogger() {
        return (ECommLogger) thrdLocalLogMgrs.get();
    }

    public final static HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) thrdLocalReq.get();
    }

    public final static HttpServletResponse getHttpServletResponse() {
        return (HttpServletResponse) thrdLocalRes.get();
    }

    public final static ECommUtil getECommUtil() {
        return (ECommUtil) thrdECommUtil.get();
    }

    static final DSTJDBCManagerContainer getJDBCContainer() {
        return (DSTJDBCManagerContainer) thrdJDBCContainer.get();
    }

    static final WebAppUtil getWebAppUtil() {
        return (WebAppUtil) thrdWebAppUtil.get();
    }

     static final ECommData getECommData() {
        return (ECommData) thrdECommData.get();
    }

    /**
     * Treats a missing flag as false, so a thread that never had the flag set counts as not being
     * the e-comm loader.
     */
    static final boolean isECommLoader() {
        Boolean b = (Boolean) thrdIsECommLoader.get();
        if (b == null)
            return false;
        else
            return b.booleanValue();
    }

    static final IEMFResources getEMFResources() {
        return (IEMFResources) thrdEMFResources.get();
    }    

}
