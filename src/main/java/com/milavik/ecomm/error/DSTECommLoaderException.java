/*
 * A checked exception that carries a wrapped Exception and the TransactionObject it occurred with.
 * Both are set by the constructor and can be read or replaced through the accessors.
 */
package com.milavik.ecomm.error;

import com.milavik.ecomm.ECommObject;
import com.milavik.ecomm.TransactionObject;

public class DSTECommLoaderException extends Exception {
    public static final String Header = "%PID%";

    private Exception          exception = null;
    private ECommObject        ecommObject = null;
    private TransactionObject  transObj = null;

    /**
     * Nothing is passed to super, so getMessage and getCause on this exception stay null. The
     * wrapped error is reached through getException.
     */
    public DSTECommLoaderException(Exception e, TransactionObject o) {
        setTransactionObject(o);
        setException(e);
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception e)
    {
        exception = e;
    }

    public TransactionObject getTransactionObject() {
        return transObj;
    }

    public void setTransactionObject(TransactionObject o)
    {
        transObj = o;
    }

}
