package com.milavik.ecomm;

// Interface to be implemented by anyone that wants to get alerted about
// looping or completed transactions.

public interface ITrxnTrackerAlert 
{
   /**
    * Both callbacks receive the wrapper of the tracked thread.
    */
   public void sendLoopingAlert(ECommThreadWrapper wrapper);   
   public void sendCompletedAlert(ECommThreadWrapper wrapper);
}
