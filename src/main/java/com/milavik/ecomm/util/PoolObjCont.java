package com.milavik.ecomm.util;

/**
*		This class is used to contain a pool object.
**/
public class PoolObjCont
{
		/**
		*		Constructor.
		**/
		public PoolObjCont(PoolObj poolObj)
		{
				this.pObj = poolObj;
		}

		/**
		*		This method marks the obj in use.
		**/
		public void markObjInUse()
		{
				// A new container starts available, because isInUse defaults to false until this
				// is called.
				isInUse = true;
		}

		/**
		*		This method marks the object available for use.
		**/
		public void markObjAvailable()
		{
				isInUse = false;
		}

		/**
		*		This method indicates if the object is in use.
		**/
		public boolean isInUse()
		{
				return isInUse;
		}

		/**
		*		This method indicates if the object is available.
		**/
		public boolean isAvailable()
		{
				return !isInUse;
		}

		/**
		*		This method obtains the pool object.
		**/
		public PoolObj getPoolObj()
		{
				return pObj;
		}

		/**
		*		This method is used to destroy the component associated with the PoolObjCont, ie. the
		*		PooledByteArrayOutputStream
		**/
		public void destroyObject()
		{
				// pObj is nulled only if the object's own destroy returns normally. Afterwards
				// getPoolObj returns null, so the container must leave the pool.
				pObj.destroyObject();
				pObj = null;
		}

		/**
		*		This variable indicates whether or not the Object is in use.
		**/
		private boolean isInUse;

		/**
		*		This variable holds a reference to the Object.
		**/
		private PoolObj pObj;
}
