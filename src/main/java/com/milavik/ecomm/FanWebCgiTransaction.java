package com.milavik.ecomm;

import com.milavik.ecomm.web.ECommData;

import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The FanWebCgiTransaction pushes the ECommData object into
 * the application object and signals for it to perform its processing.
 * The application object must implement the ECommObject interface.
 *
 */
public class FanWebCgiTransaction extends TransactionObject
{
    public static final String Header = "$Header:   //vcsserver.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/FanWebCgiTransaction.java   1.3   18 Jun 2003 15:14:20   user01  $";

    public FanWebCgiTransaction(ECommData data, boolean debug, Hashtable classCache, HttpServletRequest req,
                                HttpServletResponse res, ServletContext context, ECommBase ecommObj)
    {
        super(data,debug,classCache,req,res,context,ecommObj);
    }

    /**
     * The method that starts the application processing after it has
     * been loaded and instantiated
     */
    public void run(ECommBase ecommBase)
        throws Exception
    {
        // A ClassCastException here, when the object is not an ECommObject, reaches
        // processTransaction as an ordinary Exception and is wrapped there.
        ECommObject eo = (ECommObject)ecommBase;
        // The data has to be set before run() so the application works on this request's
        // ECommData.
        eo.setECommData(this.getECommData());
        eo.run();
    }

    /**
     * calls the object's cleanUp method
     */
    public void cleanUp()
    {
        // This cleans up the object given to the constructor, not the argument of run().
        getEcommBase().cleanUp();
    }

}
