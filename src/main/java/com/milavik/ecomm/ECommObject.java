package com.milavik.ecomm;

import com.milavik.ecomm.web.ECommData;

/**
 * <p> Interface for all customized ECOMM transactions.
 */
public interface ECommObject extends ECommBase {
   
   /**
    * Being an interface constant, this field is inherited by every implementing class unless that
    * class declares its own Header.
    */
   public static final String Header = "$Header:   //vcs.example/lmg_arc/VCS/FanWeb/ECOMMEJB/COM/MILAVIK/ECOMM/ECommObject.java   1.11   18 Jun 2003 15:14:00   user01  $";
    
   /**
    * Runs the transaction.
    */
   public abstract void run() throws Exception;
   
   /**
    * Sets the ECommData Object back into the ECommObject
    */
   public void setECommData(ECommData data);

   /**
    * All applications (extending ECommObject) should clean up any state here before
    * control is returned back to the framework.
    */
    public void cleanUp();   
}
