/*
 * Thin facade over an ECommLogMessageManager. Error, info and app-supplied messages go straight to
 * the manager, while statistic ids, the user id, the JavaScript flag and transaction statistics go
 * to the stat line object the manager returns. getECommLogger returns the instance held by the
 * framework resources rather than creating one.
 */
package com.milavik.ecomm.util;

import com.milavik.ecomm.FrameworkResourcesManager;

/**
 * A public interface is provided to developers to log error messages,
 * informational messages, statistics and Application specific data.
 */
public class ECommLogger {
    /**
     * Set only by the constructor; with a null manager every delegating call throws
     * NullPointerException.
     */
    ECommLogMessageManager messageManager = null;
    public static final String Header = "%PID%";

    public ECommLogger( final ECommLogMessageManager mgr ) {
        super();
        messageManager = mgr;
    }

    /**
     * errorCode is passed as the first argument of addFreeFormMessage, while logInfoMsg uses the
     * one-argument form.
     */
    public void logErrMsg( final String errorCode, final String msg ) {
        getMessageManager().addFreeFormMessage( errorCode, msg );
    }

    public void logInfoMsg( final String msg ) {
        getMessageManager().addFreeFormMessage( msg );
    }

    public void logAppSuppliedMsg( final String msg ) {
        getMessageManager().addAppSuppliedMessage( msg );
    }

    /**
     *
     * @param name
     * @return ECommTransactionStatistic
     */
    public ECommTransactionStatistic getNewTransactionStatistic( final String name ) {
        // Each call asks the current stat line for a new statistic under the given name.
        return getMessageManager().getStatLine().getNewTransactionStatistic( name );
    }

    public void setStatUserId( final String id ) {
        getMessageManager().getStatLine().setUserId( id );
    }

    public void setScreenName( final String screenName ) {
        getMessageManager().setScreenName( screenName );
    }

    public void setStatApplicationSpecificId1( final String id1 ) {
        getMessageManager().getStatLine().setApplicationSpecificId1( id1 );
    }

    public void setStatApplicationSpecificId2( final String id2 ) {
        getMessageManager().getStatLine().setApplicationSpecificId2( id2 );
    }

    public void setStatApplicationSpecificId3( final String id3 ) {
        getMessageManager().getStatLine().setApplicationSpecificId3( id3 );
    }

    public String getStatUserId() {
        return getMessageManager().getStatLine().getUserId();
    }

    public String getStatApplicationSpecificId1() {
        return getMessageManager().getStatLine().getApplicationSpecificId1();
    }

    public String getStatApplicationSpecificId2() {
        return getMessageManager().getStatLine().getApplicationSpecificId2();
    }

    public String getStatApplicationSpecificId3() {
        return getMessageManager().getStatLine().getApplicationSpecificId3();
    }

    public void setJavaScriptCodeOn() {
        getMessageManager().getStatLine().setJavaScriptCodeOn();
    }

    public void setJavaScriptCodeOff() {
        getMessageManager().getStatLine().setJavaScriptCodeOff();
    }

    public String getJavaScriptCode() {
        return getMessageManager().getStatLine().getJavaScriptCode();
    }

    /**
     *
     * @return ECommLogger
     */
    public static ECommLogger getECommLogger() {
        return FrameworkResourcesManager.getFrameworkResources().getECommLogger();
    } //getECommLogger

    /**
     * The only synchronized method, so concurrent browser-line creation through one logger runs
     * one call at a time; the other delegating calls are not serialized.
     */
    public synchronized void createBrowserLine( final boolean newSession, final ClientCfg clientCfg ) {
        getMessageManager().createBrowserLine( newSession, clientCfg );
    }

    /**
     * Every delegating member reaches the manager through this accessor rather than the field.
     */
    private ECommLogMessageManager getMessageManager() {
        return messageManager;
    }
}
