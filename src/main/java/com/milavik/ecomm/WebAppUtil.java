/*
 * WebAppUtil gives web service code one object for the current request's session, paths, form
 * data, logging and template parsing. Its constructor gathers the request, response, servlet
 * context and ECommData from ECommResources, registers the given ClientCfg there, and builds one
 * ECommUtil from them. After that, every public method hands its call to that ECommUtil, except
 * getAppCfg, which reads ECommResources directly. Because the constructor reads those resources
 * when it runs, the instance reflects whatever was set for the request at that moment.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.ClientCfg;
import com.milavik.ecomm.util.ECommLogger;
import com.milavik.ecomm.web.ECommData;
import com.milavik.ecomm.web.TemplateProcessing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebAppUtil {
    private static final String HEADER = "%PID%";

    /**
     * Built once in the constructor from the current request, response and context. All the
     * delegating methods below share it, so one WebAppUtil stays bound to the request objects it
     * was made with.
     */
    private ECommUtil           eu;

    WebAppUtil(ClientCfg cfg) throws Exception {
        HttpServletRequest req = ECommResources.getHttpServletRequest();
        HttpServletResponse res = ECommResources.getHttpServletResponse();
        ServletContext ctx = ECommResources.getServletContext();
        ECommData data = ECommResources.getECommData();
        // The ClientCfg is registered with ECommResources before ECommUtil is built, so it is
        // already in place when that object is created.
        ECommResources.addClientCfgToTLV(cfg);
        // The debug flag is read from ECommFilter once, here, and passed by value, so a later
        // change to that flag does not reach this instance.
        eu = new ECommUtil(data,ECommFilter.isDebug(),req,res,ctx);
    }

    public String getSessionPath() {
        return eu.getSessionPath();
    }

    public String getBasePath() {
        return eu.getBasePath();
    }

    public String getDocumentDirectory() {
        return eu.getDocumentDirectory();
    }

    public String getDataDirectory() {
        return eu.getDataDirectory();
    }

    public String getTIDX() {
        return eu.getTIDX();
    }

    public String getTxDir() {
        return eu.getTxDir();
    }

    public String getCZ() {
        return eu.getCZ();
    }

    public String getClient() {
        return eu.getClient();
    }

    public ClientCfg getClientCfg() {
        return eu.getClientCfg();
    }

    /**
     * Unlike the other getters, this one does not go through eu; it reads the AppCfg from
     * ECommResources on every call.
     */
    public AppCfg getAppCfg() {
        return ECommResources.getAppCfg();
    }

    public String getKeywordValue(String key) {
        return eu.getKeywordValue(key);
    }

    public Object getMultipartFormData(String key) {
        return eu.getMultipartFormData(key);
    }

    public ByteArrayInputStream getMultipartFormStream(String key) {
        return eu.getMultipartFormStream(key);
    }

    public Enumeration getMultipartParameterNames() {
        return eu.getMultipartParameterNames();
    }

    public String buildURL(String prefix,String suffix) {
        return eu.buildURL(prefix,suffix);
    }

    public void inform(String msg) {
        eu.inform(msg);
    }

    public void logMessage(String messageCode,String messageText) {
        eu.logMessage(messageCode,messageText);
    }

    public ECommLogger getECommLogger() {
        return eu.getECommLogger();
    }

    public boolean containScriptChars(String str) {
        return eu.containScriptChars(str);
    }

    public String filterScriptChars(String str) {
        return eu.filterScriptChars(str);
    }

    public void registerTPObject(TemplateProcessing tp) {
        eu.registerTPObject(tp);
    }

    public void parse(String scr,PrintWriter out) throws Exception {
        // Always passes false as the third argument to ECommUtil.parse, so callers of this wrapper
        // cannot choose that value.
        eu.parse(scr,out,false);
    }

    public void xslParse(String scr,PrintWriter out,InputStream xmlIn) throws Exception {
        // As with parse, the last argument is fixed at false.
        eu.xslParse(scr,out,xmlIn,false);
    }

    public void conditionResolved() {
        eu.conditionResolved();
    }

    public EComm3Session getSession() throws Exception,ECommError {
        return eu.getSession();
    }

    public EComm3Session getSession(boolean newSession) throws Exception,ECommError {
        return eu.getSession(newSession);
    }

    public EComm3Session getLockedSession(boolean newSession) throws Exception,ECommError {
        return eu.getLockedSession(newSession);
    }

    public EComm3Session getReadOnlySession() throws Exception,ECommError {
        return eu.getReadOnlySession();
    }

    public void reloadSession() throws Exception,ECommError {
        eu.reloadSession();
    }

    public boolean deleteSession() throws Exception,ECommError {
        return eu.deleteSession();
    }

    /**
     * Package-private, so only classes in com.milavik.ecomm can save session info through this
     * wrapper.
     */
    void saveSessionInfo() {
        eu.saveSessionInfo();
    }
}
