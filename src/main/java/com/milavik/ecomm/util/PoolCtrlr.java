package com.milavik.ecomm.util;

import java.util.Enumeration;
import java.util.Vector;

/**
*		This class is used to control and manage a pool of PoolObj objects. 
**/
public class PoolCtrlr
{
		/**
		*		Constant to prefix each line of trace output with.
		**/
		public static final String HEADER = "%PID%";
		
		/**
		*		This boolean determines whether or not, if no pool objects are avaliable,
		*		the request is retried a limited number of times until an object becomes available for use.
		**/
		private boolean retry = true;

		/**
		*		This is the time(in milliseconds) between each retry of a 
		*		get PoolObj request when no PoolObj(s) are available.
		**/
		private long retryInterval = 500;

		/**
		*		This is the number of times to try to retry to obtain a PoolObj.
		**/
		private int numRetries = 2;

		/**
		*		This is the interval of time(in milliseconds) between releases of a pool object back
		*		to the pool to determine if the pool should be shrunk.  If the pool is shrunk,
		*		it shrinks by growSize, but never below its original base size.
		*		Default is 15 seconds.
		**/
		private long shrinkPoolInterval = 15 * 1000;

		/**
		*		Last time of when a check was done to see if the pool should be shrunk.
		**/
		private long lastTimeStamp = 0;

		/**
		*		Current number of objects in use.
		**/
		private long currentNumObjsInUse = 0;

		/**
		*		Highest number of objects that were in use.
		**/
		private long highestNumObjsInUse = 0;

		/**
		*		Constructor.
		**/
		public PoolCtrlr()
		{
		}

		/**
		*		This method is invoked to tell the pooling mechanism to retry the request of
		*		a pool object if no pool objects are available.
		**/
		public void setRetry(boolean retry)
		{
				this.retry = retry;
		}

		/**
		*		This method is invoked to set the time(in milliseconds) between each retry of a 
		*		get PoolObj request when no PoolObj(s) are available.
		**/
		public void setRetryInterval(long retryInterval)
		{
				this.retryInterval = retryInterval;
		}

		/**
		*		This method is invoked to set the number of times to try to retry to obtain
		*		a PoolObj.
		**/
		public void setNumRetries(int numRetries)
		{
				this.numRetries = numRetries;
		}

		/**
		*		This method is invoked to set the interval of time to check to see
		*		if the pool should be shrunk.  If the pool is shrunk, it shrinks by
		*		growSize, but never below its original base size.
		**/
		public void setShrinkPoolInterval(long shrinkPoolInterval)
		{
				this.shrinkPoolInterval = shrinkPoolInterval;
		}

		/**
		*		This method is invoked to obtain the number of objects in use.
		**/
		public long getCurrentNumObjsInUse()
		{
				return currentNumObjsInUse;
		}

		/**
		*		This method is invoked to create a pool of PoolObj objects.
		**/
		public void createPool(Class classObj, int poolSize, int growSize, int maxPoolSize, Object initObject) throws InstantiationException, IllegalAccessException, ClassCastException
		{
				this.classObj = classObj;

				this.initialPoolSize = poolSize;
				this.growSize = growSize;
				this.maxSize = maxPoolSize;

				this.initObject = initObject;

				// Capacity starts at poolSize and grows by growSize, e.g. 10 then 15, 20; a
				// growSize of 0 makes the Vector double its capacity instead.
				pool = new Vector(initialPoolSize, growSize);

				// Filling from index 0 makes every element id equal its position in the vector
				// from the start.
				expandPool(0, initialPoolSize);
		}

		/*
		*		This method is invoked to grow the pool.
		*		The method is declared synchronized to guarantee that only one
		*		thread at a time performs this operation.
		*
		*		@param start
		*		@param growSize
		*/
		private synchronized void expandPool(int start, int growSize) throws InstantiationException, IllegalAccessException, ClassCastException
		{
				/*
				*		Must check and see if the pool size is exactly the same as it was
				*		when trying to expand the pool.
				*		At some points in time, it is possible that the pool when trying
				*		to be expanded is already the proper size.
				*		Therefore, it is not necessary to expand the pool.
				*/
				if (pool.size() == start)
				{
						for (int i = start; i < start + growSize; i++)
						{
								// classObj needs an accessible no-arg constructor and must
								// implement PoolObj, or the exception propagates to createPool or
								// to the catch in getPoolObj.
								PoolObj o = (PoolObj) classObj.newInstance();

								PoolObjCont poCont = new PoolObjCont(o);
	
								// The id is the vector index this container is appended at;
								// releasePoolObj relies on that to find the container without a
								// search.
								o.setElementId(i);
								// The same initObject goes to every object; each object's
								// setInitObject decides what type it expects.
								o.setInitObject(initObject);
					
								poCont.markObjAvailable();
	
								pool.addElement(poCont);
						}

						//
						//		Update timestamp for pool since expanded.
						lastTimeStamp = System.currentTimeMillis();
				}
		}

		/**
		*		This method is called to obtain an available PoolObj.
		**/
		public PoolObj getPoolObj()
		{
				PoolObj po = getPoolObjSync();

				/*
				*		If PoolObj cannot be obtained, expand the pool if possible
				*		and try again.
				*/
				if (null == po)
				{
						try
						{
								/*
								*		If the pool is exhausted and maxPoolSize permits, expand the pool.
								*/
								if (((pool.size()) + (growSize)) <= maxSize)
								{
										// Example: size 10, growSize 5, maxSize 20 grows the pool
										// to 15.
										expandPool(pool.size(), growSize);								
								}
								/*
								*		Growing by growSize would exceed maxPoolSize.
								*		Expand the pool by the size difference between the
								*		end of the pool and maxPoolSize.
								*/
								else if (pool.size() < maxSize)
								{
										// Example: size 18, growSize 5, maxSize 20 adds only 2. At
										// maxSize neither branch runs, and only the retries below
										// can succeed.
										expandPool(pool.size(), (maxSize - pool.size()));
								}

								/*
								*		Pool expanded, now try to obtain an object in the
								*		expanded pool.
								*/
								po = getPoolObjSync();
						}
						catch (Exception ex)
						{
								// A failed expansion is not propagated; the request falls through
								// to the retries or returns null.
								ex.printStackTrace(System.out);
						}
				}

				/*
				*		If retry is desired and no PoolObj(s) are available, 
				*		then retry the request to check for an available PoolObj.
				*/
				if (null == po)
				{
						if (retry)
						{
								po = retryGetPoolObj();
						}
				}

				// Null means nothing was free after expansion and retries; callers must check for
				// it.
				return po;
		}

		/**
		*		This method is invoked to retry to obtain a PoolObj when no PoolObj(s) are
		*		available.
		**/
		private PoolObj retryGetPoolObj()
		{
				try
				{
						for (int i = 0; i < numRetries; i++)
						{
								// Sleeps before each attempt and holds no lock while sleeping, so
								// releases can proceed. The defaults of 2 × 500 ms block a caller
								// for about one second. If numRetries is 0 or less, null is
								// returned at once.
								Thread.sleep(retryInterval);
								PoolObj po = getPoolObjSync();
								if (po != null)
								{
										return po;
								}
						}

						return null;
				}
				catch (java.lang.InterruptedException ex)
				{
						// An interrupt ends the retries early and returns null.
						ex.printStackTrace(System.out);
						return null;
				}
		}

		/*
		*		This method returns a Pool Object.
		*		The method is declared synchronized to assure that only one 
		*		thread at a time performs this operation.
		*/
		private synchronized PoolObj getPoolObjSync()
		{
				int numElements = pool.size();
				// Scanning from index 0 hands out the lowest free slot first. This leaves the tail
				// idle so shrinkPool can drop it.
				for (int i = 0; i < numElements; i++)
				{
						PoolObjCont pc = (PoolObjCont) pool.elementAt(i);
						if (pc.isAvailable())
						{
								pc.markObjInUse();
								// The counter and the high-water mark change under the same lock
								// as the in-use flag.
								currentNumObjsInUse++;
								if (currentNumObjsInUse > highestNumObjsInUse)
								{
										highestNumObjsInUse = currentNumObjsInUse;
								}
								return pc.getPoolObj();
						}
				}

				return null;
		}

		/**
		*		This method is used to release a PoolObj back to the Pool.
		**/
		public synchronized void releasePoolObj(PoolObj poolObject) throws Exception
		{
				int id = poolObject.getElementId();
				// The element id is used directly as the index; an id outside the current size
				// throws ArrayIndexOutOfBoundsException from elementAt.
				PoolObjCont pc = (PoolObjCont) pool.elementAt(id);

				// The container at that index must hold an object with the same id, or the
				// id-equals-index rule no longer holds.
				if (pc.getPoolObj().getElementId() != id)
				{
						throw new Exception("Pool Objects out of sync from Pool Vector:  Catastrophic error");
				}

				pc.markObjAvailable();
				currentNumObjsInUse--;

				/*
				*		If shrink interval hit, then try to shrink the pool.
				*/
				long ts = System.currentTimeMillis();
				// Shrinking is checked only on release, with no timer; a pool that sees no
				// releases never shrinks.
				if ((ts - lastTimeStamp) > shrinkPoolInterval)
				{
						try
						{
								attemptToShrinkPool();
						}
						finally
						{
								// Runs even if shrinking throws, so the next check waits a full
								// interval and measures a fresh peak.
								lastTimeStamp = System.currentTimeMillis();
								//
								//		Reset highestNumObjsInUse for the next interval.
								//
								highestNumObjsInUse = currentNumObjsInUse;
						}
				}
		}

		/*
		*		This method is invoked to attempt to shrink the pool.
		*/
		private synchronized void attemptToShrinkPool()
		{
				//
				//		If the pool is larger than the base initialPoolSize that was
				//		used in creating the pool, then it may be okay to shrink the pool.
				//
				if (pool.size() > initialPoolSize)
				{
						/*
						*		Determine if the largest number of objects in use
						*		exceeds the desired pool proposed size.
						*
						*		To do this, determine the shrinked pool size and
						*		use the shrunken pool size for the comparison.
						*		If the shrunken pool size is less than the base 
						*		pool size, then the shrunken pool size to use for the 
						*		comparison should be reset to the base pool size.
						*
						*		If the largest number of objects in use, fall
						*		completely below the shrunken pool size,
						*		then we can shrink the pool.
						*/
						int shrinkToSize = pool.size() - growSize;
						// Example: size 15, growSize 5, initial 8 gives 10. Size 10 gives 5, which
						// is raised to 8.
						if (shrinkToSize < initialPoolSize)
						{
								shrinkToSize = initialPoolSize;
						}

						/*
						*		We can shrink the pool only if the following applies:
						*		1)  The current number of objects in use falls below
						*			the desired shrunken pool size.
						*		2)  The largest number of objects in use since the last time
						*			the interval was hit, is below the shrunken pool size.
						*/
						if ((currentNumObjsInUse < shrinkToSize) && (highestNumObjsInUse < shrinkToSize))
						{
								/*
								*		Since the current number of objects in use and the
								*		highest number of objects in use falls below the 
								*		shrunken pool value of (pool size - growSize),
								* 	then we can shrink the pool.
								*/
								shrinkPool(shrinkToSize);
						}
				}
		}

		/*
		*		We know that the largest number of objects used since the last interval
		*		hit is below the "interval" shrunken pool size(poolsize - growSize).
		*		Now we must check and see if this is truly the case by checking to
		*		see if any pool objects with an index AFTER that of the tested 
		*		"interval" shrunken size are still active and not available.
		*		If not, then the pool can be shrunken.
		*/
		private synchronized void shrinkPool(int shrinkToSize)
		{
				/*
				*		Check from the end of the pool.
				*		Stop checking at the index defined by shrinkToSize.
				*		Since the pool vector is an array of objects,
				*		the top of the array is (pool.size() - 1).
				*/
				int bottom = pool.size()-1;
				// This pass only inspects. Nothing is removed unless every slot at or above
				// shrinkToSize is free, so a shrink is all or nothing.
				for (int i = bottom; i >= shrinkToSize; i--)
				{
						PoolObjCont pc = (PoolObjCont) pool.elementAt(i);
						if (pc.isInUse())
						{
								/*
								*		Indicative that one of the pool objects located in
								*		a higher index to the vulnerable "shrink down" objects
								*		located below/before is not available.
								*		Hence, the pool cannot be shrunken. Exit.
								*/
								return;
						}
				}

				/*
				*		We know that the largest number of objects used since the last interval
				*		hit is below the "interval" shrunken pool size.
				*		In addition, we know that the pool objects to be destroyed
				*		in the shrunken area are not being used.
				*		Hence, it is OK at this point to start destroying objects.
				*/
				for (int i = bottom; i >= shrinkToSize; i--)
				{
						// Removing from the highest index down leaves the indices, and so the
						// element ids, of the surviving slots unchanged.
						PoolObjCont pc = (PoolObjCont) pool.elementAt(i);
						try
						{
								// If destroyObject throws, removeElementAt is skipped and that
								// slot stays in the pool.
								pc.destroyObject();
								pool.removeElementAt(i);
						}
						catch (ArrayIndexOutOfBoundsException ex)
						{
								ex.printStackTrace(System.out);
						}
						catch (Exception ex)
						{
								FrameworkLogger.println("PoolCtrlr - PoolCtrlr.shrinkPool calling destroyObject failed.");
								System.out.println(ex.getMessage());
								ex.printStackTrace(System.out);
						}
				}
		}

		/**
		*		This method is used to return the current size of the pool.
		**/
		public long getPoolSize()
		{
				return pool.size();
		}

		/**
		*		This method is used to destroy the components associated with the PoolCtrlr, ie. the
		*		PooledByteArrayOutputStream
		**/
		public synchronized void reapConnections()
		{
				// Afterwards pool is null, so createPool must run again before any other method is
				// used.
				Enumeration connlist = pool.elements();
				if (connlist != null)
				{
						pool.removeAllElements();
						pool.clear();
						pool = null;
						FrameworkLogger.println("PoolCtrlr - PoolCtrlr.reapConnections called to destroy the web log pool Object possibly after re-deployment.");
				}
		}

		/**
		*		This is an instance variable object responsible for holding all the connections.
		**/
		private Vector pool = null;

		/**
		*		This variable specifies what type of Objects are going to be stored in the connection pool.
		**/
		private Class classObj = null;

		/**
		*		This is the initial size of the connection pool.
		**/
		private int initialPoolSize = 0;

		/**
		*		This is the amount that you want the Pool to grow by.
		**/
		private int growSize = 0;

		/**
		*		This is the maximum size that you want the pool to grow too.
		**/
		private int maxSize = 0;

		/**
		*		This is the object for initializing the PoolObjs.
		**/
		private Object initObject;
}
