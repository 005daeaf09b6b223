/*
 * Runnable that scans the tracker's table for long-running requests and then sleeps, repeating
 * until it sees setEndOfThread(true) at the top of a loop.
 */
package com.milavik.ecomm;

class ECommTimeTrackerThread implements Runnable {

	private ECommThreadTracker tTracker;
	private long sleepTime = 0;
	private boolean stopThread = false;


	public static final String Header = "%PID%";


	public ECommTimeTrackerThread(ECommThreadTracker tTracker) {
		this.tTracker = tTracker;
		
		//
		// get the thread sleep time configured
		//
		sleepTime = tTracker.getAppCfgObject().getLongValue("ECommThreadLoopingSleepInterval");
		if (sleepTime == -1)
			sleepTime = 120000L;  // if it wasn't configured, then default to 2 min
	}

	public void run() {
		try {
			while (!stopThread) {
				tTracker.scanListForLongRunningTrans();

				// A stop request can take up to one sleep interval to act; an interrupt here
				// throws InterruptedException, which the catch turns into the end of the loop.
				Thread.sleep(sleepTime);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setEndOfThread(boolean stopThread) {
		this.stopThread = stopThread;
	}
}
