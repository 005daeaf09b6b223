package com.milavik.ecomm.util;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This class is a PrintWriter class which supports pooling.
 */
public class PooledPrintWriter extends PrintWriter
{
		/**
		 * Constructor.
		 */
		PooledPrintWriter(OutputStream os)
		{
				super(os);
		}

		/**
		 * This method is used for internal implementation return the close method's actual functionality.
		 */
		void internalClose()
		{
				// This is the only path to the real close. destroyObject uses it because the
				// public close is a no-op, so pooled users cannot close the stream.
				super.close();
		}

		/**
		 * This close method will not close the stream as expected.
		 */
		public void close()
		{
		}

		/**
		 * Constant to prefix each line of trace output with.
		 */
		private static final String HEADER = "%PID%";
}
