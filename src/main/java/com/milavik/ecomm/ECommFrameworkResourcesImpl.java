/*
 * Implements IFrameworkResources by passing every add and get straight to the static thread-locals
 * in ECommResources. It holds no state of its own, so every instance reads and writes the calling
 * thread's values. Context, request and response arrive typed as Object and are cast to their
 * servlet types before they are stored. reset clears every thread-local slot for the current
 * thread.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.DSTJDBCManagerContainer;
import com.milavik.ecomm.util.ECommLogMessageManager;
import com.milavik.ecomm.util.ECommLogger;
import com.milavik.ecomm.util.LoginChecker;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ECommFrameworkResourcesImpl implements IFrameworkResources
{
    public final static String HEADER = "%PID%";

    public void addAppCfg(AppCfg cfg) {
        ECommResources.addAppCfgToTLV(cfg);
    }

    public void addClientCfg(ClientCfg cfg) {
        ECommResources.addClientCfgToTLV(cfg);
    }

    /**
     * The argument must be a ServletContext; any other type throws ClassCastException.
     */
    public void addContext(Object ctx) {
        ECommResources.addServletContextToTLV((ServletContext)ctx);
    }

    public void addJDBCContainer(DSTJDBCManagerContainer container) {
        ECommResources.addJDBCContainerToTLV(container);
    }

    /**
     * Also replaces the thread's ECommLogger with a new one wrapping this manager, so
     * getECommLogger follows the last manager added.
     */
    public void addLogMessageManager(ECommLogMessageManager mgr) {
        ECommResources.addLogManagerToTLV(mgr);
    }

    public void addLoginChecker(LoginChecker loginChecker) {
        ECommResources.addLoginCheckerToTLV(loginChecker);
    }

    /**
     * The request and response must be the HTTP servlet types; other types throw
     * ClassCastException.
     */
    public void addRequest(Object request) {
        ECommResources.addRequestToTLV((HttpServletRequest)request);
    }

    public void addResponse(Object response) {
        ECommResources.addResponseToTLV((HttpServletResponse)response);
    }

    public void addEMFResources(IEMFResources emfRes) {
        ECommResources.addEMFResourcesToTLV(emfRes);
    }

    public LoginChecker getLoginChecker() {
        return ECommResources.getLoginChecker();
    }

    public AppCfg getAppCfg() {
        return ECommResources.getAppCfg();
    }

    public ClientCfg getClientCfg() {
        return ECommResources.getClientCfg();
    }

    public Object getContext() {
        return ECommResources.getServletContext();
    }

    public ECommLogger getECommLogger() {
        return ECommResources.getECommLogger();
    }

    public DSTJDBCManagerContainer getJDBCContainer() {
        return ECommResources.getJDBCContainer();
    }

    public ECommLogMessageManager getLogMessageManager() {
        return ECommResources.getLogMessageManager();
    }

    public Object getRequest() {
        return ECommResources.getHttpServletRequest();
    }

    public Object getResponse() {
        return ECommResources.getHttpServletResponse();
    }

    public IEMFResources getEMFResources() {
        return ECommResources.getEMFResources();
    }

    /**
     * Removes all of this thread's values, client config included; every getter then returns null
     * until the values are added again.
     */
    public void reset() {
        ECommResources.resetAllTLVs();
    }
}
