package com.milavik.ecomm;

import com.milavik.ecomm.util.ECommStatisticLine;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 *  This class extends ECommLoader and overrides the buildFormTable method to get
 *  the raw data (string containing the html parameters) from the
 *  request object and store it in the Hashtable.
 */

public class DataLoader extends ECommLoader
{

	private static final String HEADER = "%PID%";
	
	// Default key to store the raw data with.
	public static final String ECOMM_RAW_DATA = "ECOMM_RAW_DATA";

	/**
	 * This method calls the method in the superclass
	 *
	 * @param servletCfg <tt>servletCfg</tt>
	 * @throws ServletException  Implicitly thrown in superclass
	 */
	public void init(ServletConfig servletCfg) throws ServletException
	{
		super.init(servletCfg);
	}


	/**
	 * buildFormTable method is used copy the entire contents of the request
	 * (typically the html parameters) into the formData Hashtable.
	 * Errors are logged and the form data built so far is returned.
	 *
	 * @param req <tt>req</tt>
	 */
	protected Hashtable buildFormTable(HttpServletRequest req)
		{
			// Declare local variables
			Hashtable formData= null;
			String rawData = null;
			String rawDataKey = null;
			int contentLength = 0;
			ECommStatisticLine statLine = null;
			// The parent's form table comes first. The raw data and tag values are added over it.
			formData= super.buildFormTable(req);
			DataInputStream in = null;

			try {

				// Collect Stat data
				statLine = ECommResources.getLogMessageManager().getStatLine();
				statLine.setStartOfECommFormData();

				// Any method name that contains POST is read as a body.
				if (req.getMethod().indexOf("POST") > -1)
				{
					// Get the data from the request.
					if (ECommFilter.getMultipartFlag(req) || ECommFilter.getMultipart2Flag(req)) {
						// A multipart body is not read here, and the parent's table is returned as
						// it is.
						return formData;	// If a multipart request, we're done.
					}
						
					contentLength = req.getContentLength();
					// The buffer is the content length, capped at 8192. An unknown or zero length
					// gives 8192, and a 500-byte body gets a 500-byte buffer.
					int bufferSize = (contentLength > 0 && contentLength < 8192) ? contentLength : 8192;
					in = new DataInputStream(new BufferedInputStream(req.getInputStream(),bufferSize));

					// In order to avoid deprecated methods we do our own reads
					byte[] b = new byte[bufferSize];
					int read = -1;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream(bufferSize);

					while((read = in.read(b)) != -1)
					{
						bytes.write(b,0,read);
					}
					String enc = req.getCharacterEncoding();
					// Without a request encoding, the bytes are decoded with the platform default.
					rawData = (enc != null) ? bytes.toString(enc) : bytes.toString();

					// Put the complete contents of the data into the formData hashtable using the name specified in the app cfg
					rawDataKey = appConfig.getValue("EcommRawData");
					// The EcommRawData setting names the key. Without it, ECOMM_RAW_DATA is used.
					if (rawDataKey == null)
					{
						rawDataKey = ECOMM_RAW_DATA;
					}
					formData.put(rawDataKey, rawData);

					// Extract any name/value pairs in special xml-like format and put them into formData too
					getApplicationValues(rawData, formData);

				}
				else
				{
					// A request that is not a POST is only logged, and the parent's table is still
					// returned.
					throw new Exception("Other type of request in DataLoader. Was not a Post type. Method = " + req.getMethod());
				}

			}
			catch (Exception ex)
			{
				log(ex.getMessage());
				// Errors do not propagate. The table built so far is returned.
				log("Error happen in DataLoader buildFormTable method. ",ex);

			}
			finally
			{

				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException ioex)
					{
						log(ioex.getMessage());
					}
				}

				// Collect Stat Data
				if (statLine != null)
				{
					// The end mark is set on every path, including the early multipart return.
					statLine.setEndOfECommFormData();
				}

			}

			return formData;

	}


	/**
	 *	This method parses out any special xml-like tags and puts the values into the hashtable with the tag as the name
	 *  Note, unlike HTML parsing, the case of the tag is not changed.
	 */
	private void getApplicationValues( String data, Hashtable hash)
	{
		// Declare local variables
		String key = null;
		String value = null;
		int index = -1;
		int slashIndex = -1;
		int rightArrow = -1;

		// Get --> <TAG> ... </TAG>
		index = data.indexOf("<tx>");
		slashIndex = data.indexOf("</tx>");
		rightArrow = data.indexOf(">", index);

		// Only the first tx tag is used. A tag missing its open or close tag is ignored, and a
		// close before the open makes substring throw, which is also ignored.
		if( index > -1 && slashIndex > -1 && rightArrow > -1 )
		{
			try
			{
				// index+1 skips the '<', so <tx>abc</tx> puts tx=abc, with both parts trimmed.
				key = data.substring(index+1,rightArrow);
				value = data.substring(rightArrow+1, slashIndex);
				hash.put(key.trim(),value.trim());
			}
			catch (Exception ex) {}
		}

		index = data.indexOf("<tidx>");
		slashIndex = data.indexOf("</tidx>");
		rightArrow = data.indexOf(">", index);

		if( index > -1 && slashIndex > -1 && rightArrow > -1 )
		{
			try
			{
				key = data.substring(index+1,rightArrow);
				value = data.substring(rightArrow+1, slashIndex);
				hash.put(key.trim(),value.trim());
			}
			catch (Exception ex) {}
		}

		index = data.indexOf("<cz>");
		slashIndex = data.indexOf("</cz>");
		rightArrow = data.indexOf(">", index);

		if( index > -1 && slashIndex > -1 && rightArrow > -1 )
		{
			try
			{
				key = data.substring(index+1,rightArrow);
				value = data.substring(rightArrow+1, slashIndex);
				hash.put(key.trim(),value.trim());
				// initialize the client Config
				ECommResources.addClientCfgToTLV(null);
			}
			catch (Exception ex) {}
		}


	}

}
