package com.milavik.ecomm;

import com.milavik.ecomm.error.DSTECommLoaderException;
import com.milavik.ecomm.util.FrameworkLogger;
import com.milavik.ecomm.web.ECommData;

import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This abstract class wraps the portions of the ECommLoader
 * that deal with application specific transactions and their lifecycle.
 *
 */
public abstract class TransactionObject
{
    public static final String Header = "%PID";

    private ECommData data;
    private boolean debug;
    private Hashtable classCache;
    private ECommBase ecommObject = null;

    private HttpServletResponse res;
    private HttpServletRequest req;
    private ServletContext context;

    /**
     * Pertinent information needed by the application to do its duties
     *
     */
    public TransactionObject(ECommData data, boolean debug, Hashtable classCache, HttpServletRequest req,
            HttpServletResponse res, ServletContext context, ECommBase ecommObj)
    {
        this.data = data;
        this.debug = debug;
        this.classCache = classCache;

        this.res = res;
        this.req = req;
        this.context = context;

        this.ecommObject = ecommObj;
    }

    /**
    * Begins the processing of the application specific methods
    *
    */
    protected ECommBase processTransaction()
        throws DSTECommLoaderException
    {
        // run() always gets the object given to the constructor, and that same object is returned
        // on success.
        try
        {
            // All the payload logic is below.
            run(this.ecommObject);

            return this.ecommObject;
        }
        catch (Exception e)
        {
            // ECommData must be non-null here, or this catch block throws its own
            // NullPointerException.
            data.getMessageManager().addCoreExceptionMessage("ECommLoader Catching Application Exception: " + e.getMessage());

            // Passing this lets the handler reach the request, response and data of the failed
            // transaction.
            DSTECommLoaderException el = new DSTECommLoaderException(e, this);

            throw el;
        }
        catch (Throwable thrown)
        {
            // Only Errors and other non-Exception throwables get here. The stack trace is printed
            // now because the wrapping Exception keeps only the message.
            FrameworkLogger.println("TransactionObject - Throwable occurred in TransactionObject.processTransaction(). Stack Trace:");
            thrown.printStackTrace();

            Exception ex = new Exception("Throwable caught in application: " + thrown.getMessage());
            data.getMessageManager().addCoreExceptionMessage(ex.getMessage());

            DSTECommLoaderException el = new DSTECommLoaderException(ex, this);

            throw el;
        }
    }

    /**
     * Returns the current value of the debug flag
     */
    public boolean isDebug()
    {
        return debug;
    }

    /**
     * The ECommData object that everything else reads from
     */
    public ECommData getECommData()
    {
        return data;
    }

    /**
     * Returns the ecommBase object that was instantiated
     */
    public ECommBase getEcommBase()
    {
        return ecommObject;
    }

    /**
     * Returns the HttpServletRequest passed to this object
     */
    public HttpServletRequest getHttpServletRequest()
    {
        return req;
    }

    /**
     * Returns the HttpServletResponse passed to this object
     */
    public HttpServletResponse getHttpServletResponse()
    {
        return res;
    }

    /**
     * Returns the ServletContext passed to this object
     */
    public ServletContext getServletContext()
    {
        return context;
    }

    /**
     * Subclasses get the constructor's ECommBase. Any exception they throw is turned into a
     * DSTECommLoaderException.
     */
    public abstract void run(ECommBase ecommBase)
        throws Exception;

    /**
     * processTransaction never calls this, so the caller has to invoke it separately.
     */
    public abstract void cleanUp();
}
