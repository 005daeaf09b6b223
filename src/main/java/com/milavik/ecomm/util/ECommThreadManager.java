package com.milavik.ecomm.util;

import java.util.ArrayList;

/**
 * Keeps ECommManagedThreads started through it and waits on them under this object's monitor. Data
 * from each finished thread is handed once to the collector, and the waiting wakes early whenever
 * a thread reports in.
 */
public class ECommThreadManager{
	public final static String Header = "%PID%";
	
	private ArrayList threads;    // Thread objects
	private IThreadDataCollector collector;
	/**
	 * Used when the two-argument constructor is called; the other paths raise anything at or below
	 * waitTime up to waitTime.
	 */
	private long maxMillisToWait = 120000;	//Two minutes.
	/**
	 * Floor for both the overall limit and each wait slice, so a wait is never shorter than 2000
	 * ms.
	 */
	private static final long waitTime = 2000; //Minimum time to wait between checks.
	//Split it up so that we can still do other processing while waiting on 
	//the threads to complete.
	
	public ECommThreadManager(IThreadDataCollector c, int number){
		init(c, number);
	}
	public ECommThreadManager(IThreadDataCollector c, int number, long maxMillisToWait){
		init(c, number, maxMillisToWait);
	}
	 public ECommThreadManager(IThreadDataCollector c, int number, 
								long maxMillisToWait, ECommManagedThread[] threads){
		 init(c, number, maxMillisToWait);
		 // The collector and list must exist before any thread starts, because a thread can finish
		 // and be collected at once.
		 init(threads);
	 }
	 
	 private void init(IThreadDataCollector c, int number){
		//Assign the thread data collector object so that we can
		 //collect the data from each thread as they complete.
		 collector = c;
		 
		 //Create the thread ArrayList.
		 threads = new ArrayList(number);
	 }
	 
	private void init(IThreadDataCollector c, int number, long maxMillisToWait){
		init(c, number);
		if(maxMillisToWait > waitTime){
			this.maxMillisToWait = maxMillisToWait;
		}else{
			this.maxMillisToWait = waitTime;
		}
	}
	 
	 private void init(ECommManagedThread[] threads){
		// An empty array starts nothing; a null array throws NullPointerException before any
		// thread is added.
		int numThread = threads.length;
		for(int i=0; i<numThread; i++){
			addAndStartThread(threads[i]);
		}//end for i loop...
	 }
	 
	/**
	 * This method adds an ECommManagedThread to the list of managed threads
	 * and starts the thread.
	 *
	 * @param	thread	The ECommManagedThread that we're adding.
	 */
	public synchronized void addAndStartThread(ECommManagedThread thread){
		//tell the thread who its manager is.
		thread.setECommThreadManager(this);
		
		//Add the thread to ArrayList...
		threads.add(thread);
		
		//finally, start the thread.
		thread.start();
	}
	
	/**
	 * This method will return when the threads have all finished, or
	 * when the max number of millis has elapsed.
	 *
	 * This method also ensures that the data has been collected
	 * for each finished thread before returning.
	 * 
	 * @return	A boolean that indicates if the threads completed.
	 * true means that they did all of their work, false means
	 * some were still running when the wait ended.
	 */
	public synchronized boolean waitOnThreads(){
		int activeThread = -1;
		long startTime = System.currentTimeMillis();
		boolean theyCompleted = true;
		try{
			// The purge runs only here, before waiting. Threads that are done and collected still
			// point back to this manager, so they would pile up across calls.
			purgeCollectedThreads();	//Clean up any *very* old threads.
			activeThread = findActiveThread();
			// wait() releases the monitor, so aThreadIsDone() can get in and wake this loop early.
			// Early or spurious wakeups just lead to another check.
			while(activeThread >= 0){
				//See how long we need to wait before we check again.
				wait(getWaitTime(startTime));
				
				collectThreadData();	//Collect data from the threads.
				activeThread = findActiveThread();
				//See if there are still active threads.
				if((System.currentTimeMillis() - startTime) >= maxMillisToWait)
					break;
			}//end while activeetc...
		}catch(InterruptedException ex){
			// An interrupt ends the waiting early, but the result still comes from the final
			// collection and check below.
			FrameworkLogger.println("ECommThreadManager - Exception: " +
															ex.getMessage());
			ex.printStackTrace(System.out);
		}
		
		//Collect whatever finished and see if anything is still running.
		collectThreadData();
		// Checked again after the last collection, so a true result means every thread is done and
		// its data has been handed over.
		activeThread = findActiveThread();
		if(activeThread >= 0){
			theyCompleted = false;
		}
		
		return theyCompleted;
	}
	
	/**
	 * Returns the time left, but never less than waitTime. Example: max 120000 with 119000 elapsed
	 * gives 1000, raised to 2000. The total wait can therefore overrun the maximum by up to about
	 * 2000 ms.
	 */
	private long getWaitTime(long startTime){
		long weBeWaiting = System.currentTimeMillis() - startTime;
		long newWaitTime = maxMillisToWait - weBeWaiting;
		if(newWaitTime > waitTime){
			return newWaitTime;
		}else{
			return waitTime;
		}
	}
	
	/**
	 * This method will find the first active thread in a list of
	 * threads and return its index.
	 *
	 * @return	The index of the first active thread.  If no active ones
	 * are found, a -1 is returned.
	 */
	private synchronized int findActiveThread(){
		// Scans from the front, so the result is the lowest unfinished index. An empty list gives
		// -1.
		int i, rVal=-1;
		ECommManagedThread e;
		
		for(i=0; i<threads.size(); i++){
			e = (ECommManagedThread)threads.get(i);
			if(!e.isDone()){
				rVal = i;
				break;
			}
		}//end for i loop...
		
		return rVal;
	}

	/**
	 * Cleans up any remaining threads that were collected from completed 
	 * threads much earlier.
	 * Even though they were collected, since they have a reference to the 
	 * ECommThreadManager, they will not be garbage collected.
	 */	
	private synchronized void purgeCollectedThreads(){
		int i;
		ECommManagedThread e;
		
		// The index moves on only when nothing is removed, because remove(i) shifts the next
		// element into slot i.
		for(i=0; i<threads.size(); ){
			e = (ECommManagedThread)threads.get(i);
			if(e.isDone() && e.isCollected()){
				threads.remove(i);
			}else{
				i++;
			}
		}//end for i loop...
	}
	
	/**
	 * This method is called by the child threads when they are done processing.
	 * The method forces all threads that are waiting on the lock to run.
	 */
	synchronized void aThreadIsDone(){
		// Callers block until the manager leaves any synchronized method it is running, unless it
		// is inside wait().
		notifyAll();
	}

	/**
	 * Same floor as the constructors: 500 becomes 2000.
	 */
	public synchronized void setMaxMillisToWait(long millis){
		if(millis > waitTime){
			maxMillisToWait = millis;
		}else{
			maxMillisToWait = waitTime;
		}
	}
	
	/**
	 * This method iterates through the list of ECommManagedThread objects
	 * and collects their data into the IThreadDataCollector.
	 * 
	 * This method will only collect data from threads that are done
	 * but are not already collected.  If you try to collect data
	 * from a thread that is not done, the first data collected will
	 * be overwritten by what is collected later!
	 *
	 * Also, once the data has been collected, the thread is marked
	 * as collected so that we don't inadvertently collect duplicate
	 * data from a function that does not re-initialize each of the
	 * data areas when the method is called.
	 */
	private synchronized void collectThreadData(){
		int i;
		ECommManagedThread e;
		
		for(i=0; i<threads.size(); i++){
			e = (ECommManagedThread)threads.get(i);
			// Collected threads are skipped, so the collector sees each thread at most once while
			// it stays in the list.
			if(e.isDone() && !e.isCollected()){
				collectThreadData(e);
			}//end if e.isDone()
		}//end for i loop...
	}
	
	/**
	 * Collects data from a particular thread and sets it's isCollected flag.
	 *
	 * @param	e	The ECommManagedThread from which to get the results.
	 */
	private synchronized void collectThreadData(ECommManagedThread e){
		collector.collectThreadData(e);
		// The flag is set only after the collector returns. If the collector throws, the thread
		// stays uncollected and is tried again on the next pass.
		e.setIsCollected(true);
	}
}
