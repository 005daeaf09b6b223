package com.milavik.ecomm.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
*		This class encapsulates an object pool aggregation object.
**/
public class PooledByteArrayOutputStream implements PoolObj
{
		/**
		*		This is the default constructor.
		**/
		public PooledByteArrayOutputStream()
		{
		}

		/**
		*		This method returns the pooled PrintWriter associated with this object.
		**/
		public PrintWriter getPrintWriter()
		{
				return outBuff;
		}

		/**
		*		This method returns the pooled ByteArrayOutputStream associated with this object.
		**/
		public ByteArrayOutputStream getByteArrayOutputStream()
		{
				return buffer;
		}

		/**
		 * This method returns the number of valid bytes in the buffer.
		 */
		public int getSize()
		{
				return buffer.size();
		}

		/**
		*		This method resets the contents of the byte array.
		**/
		public void resetBuffer()
		{
				if (buffer.size() > byteArrayOutputStreamSize)
				{
						// A buffer that grew past the configured size is replaced rather than
						// kept, so one large response does not pin a large array in the pool.
						buffer = new ByteArrayOutputStream(byteArrayOutputStreamSize);
						outBuff = new PooledPrintWriter(buffer);
				}
				else
				{
						// Flush must come before reset. Characters still held by the writer would
						// otherwise reach the stream after the reset and leak into the next use.
						outBuff.flush();
						buffer.reset();
				}
		}

		/**
		*		This method sets the pool element id.
		**/
		public void setElementId(int id)
		{
				this.poolElementId = id;
		}

		/**
		*		This method returns the pool element id.
		**/
		public int getElementId()
		{
				return poolElementId;
		}

		/**
		*		This method sets the initialization value for the pool object.
		**/
		public void setInitObject(Object initObject)
		{
				// initObject must be an Integer; anything else throws ClassCastException, and null
				// throws NullPointerException. Until this runs, buffer and outBuff are null.
				Integer i = (Integer) initObject;
				byteArrayOutputStreamSize = i.intValue();
				buffer = new ByteArrayOutputStream(byteArrayOutputStreamSize);
				outBuff = new PooledPrintWriter(buffer);
		}

		/**
		*		This method is used to destroy the component associated with the PooledByteArrayOutputStream, ie. the
		*		printwriter and bytearrayoutputstream
		**/
		public void destroyObject()
		{
				outBuff.internalClose();
				outBuff = null;
				buffer = null;
		}

		/**
		 * Constant to prefix each line of trace output with.
		 */
		private static final String HEADER = "%PID%";

		/**
		*		This variable is a byte array output stream for pool object aggregation.
		**/
		private ByteArrayOutputStream buffer = null;

		/**
		*		This variable is a print writer which is used to print output to the byte array stream.
		**/
		private PooledPrintWriter outBuff = null;

		/**
		*		This is the internal field which stores the element id associated with
		*		this object's position in the pooling mechanism.
		**/
		private int poolElementId;

		/**
		 *		The number of bytes in the byte array which print writer sends data to.
		 **/
		private int byteArrayOutputStreamSize;
}
