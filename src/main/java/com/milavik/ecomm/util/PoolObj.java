package com.milavik.ecomm.util;

/**
*		Interface definition for object which will be aggregated by an object pool container.
**/
public interface PoolObj
{
		/**
		*		This method is used to set the element id.
		**/
		public void setElementId(int id);

		/**
		*		This method is used to obtain the element id.
		**/
		public int getElementId();

		/**
		*		This method sets the initialization value for the pool object.
		**/
		public void setInitObject(Object initObject);
		
		/**
		*		This method is used to destroy the component associated with the PoolObj, ie. the
		*		PooledByteArrayOutputStream
		**/
		public void destroyObject();
}
