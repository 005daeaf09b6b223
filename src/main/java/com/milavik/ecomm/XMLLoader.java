/*
 * XMLLoader builds the form table for requests whose body must be read in full. Multipart requests
 * are passed to the parent loader. For all other requests, buildFormTable reads the body with
 * buildRawData, copies the first value of each request parameter and stores the raw body under a
 * configurable key. When isXMLData finds an XML declaration, getApplicationValue also copies the
 * tx, cz and tidx elements into the same table. The stat line marks the start and end of this
 * form-data phase.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.util.ECommStatisticLine;
import com.milavik.ecomm.util.FrameworkLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class XMLLoader extends ECommLoader {
    private static final String HEADER = "%PID%";
    private static final String ECOMM_RAW_DATA = "ECOMM_RAW_DATA";
    private static final String XML_HEADER = "<?xml";

    public XMLLoader() { }

    // ///////////////////////////////////////////////////////////////////////////
    // PROTECTED METHODS
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    protected Hashtable buildFormTable(HttpServletRequest req) {
        String rawData = null;
        Hashtable formData = null;
        String key = null;
        String rawDataKey = null;
        ECommStatisticLine statLine = null;

        try {
            // Multipart requests return the parent's table before the stat line is fetched or
            // started.
            if (ECommFilter.getMultipartFlag(req) || ECommFilter.getMultipart2Flag(req))
                return super.buildFormTable(req);
            statLine = ECommResources.getLogMessageManager().getStatLine();
            statLine.setStartOfECommFormData();
            // The body is decoded with the charset the request declares, or with UTF-8 when it
            // declares none.
            BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream(),
                    req.getCharacterEncoding() != null ? req.getCharacterEncoding() : "UTF-8"));
            rawData = buildRawData(br, req.getContentLength());

            if (isDebug()) {
                FrameworkLogger.println("*** BEGIN XMLLoader Debug ***");
                FrameworkLogger.println("HTTP request Content-type: " + req.getContentType());
                FrameworkLogger.println("HTTP request Content-length: " + req.getContentLength());
                FrameworkLogger.println("rawData: " + rawData);
                FrameworkLogger.println("*** END XMLLoader Debug ***");
            }

            formData = new Hashtable();
            Enumeration k = req.getParameterNames();
            while (k.hasMoreElements()) {
                key = (String) k.nextElement();
                // Only the first value of a repeated parameter is kept.
                formData.put(key, req.getParameterValues(key)[0]);
            }

            // The key comes from the EcommRawData config value and falls back to ECOMM_RAW_DATA. A
            // request parameter with the same name is overwritten by the raw body.
            rawDataKey = appConfig.getValue("EcommRawData");
            if (rawDataKey == null) {
                rawDataKey = ECOMM_RAW_DATA;
            }
            formData.put(rawDataKey, rawData);

            // These elements are added after the request parameters, so a tx, cz or tidx found in
            // the body replaces a request parameter of the same name.
            if (isXMLData(rawData)) {
                getApplicationValue(rawData, formData, "tx");
                getApplicationValue(rawData, formData, "cz");
                getApplicationValue(rawData, formData, "tidx");
            }

        } catch (Exception ex) {
            // Errors are only logged. The method then returns null if the failure happened before
            // the table was created, or otherwise the table as far as it was filled.
            log(ex.getMessage());
            log("Error happened in XMLLoader buildFormTable method. ", ex);
        } finally {
            // statLine is still null when the multipart branch returned or fetching it failed,
            // which is why it is checked here.
            if (statLine != null)
                statLine.setEndOfECommFormData();
        }
        return formData;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    // ///////////////////////////////////////////////////////////////////////////

    private void getApplicationValue(String data, Hashtable hash, String param) {
        String key = null;
        String value = null;
        int index = -1;
        int slashIndex = -1;
        int rightArrow = -1;

        // grab any application-tracking parameters
        index = data.indexOf('<' + param + '>');
        slashIndex = data.indexOf("</" + param + '>');
        rightArrow = data.indexOf('>', index);

        // If the closing tag comes before the opening one, substring throws and the empty catch
        // drops the value without a trace.
        if (index > -1 && slashIndex > -1 && rightArrow > -1) {
            try {
                key = data.substring(index + 1, rightArrow);
                value = data.substring((rightArrow + 1), slashIndex);

                hash.put(key.trim(), value.trim());

                // clear the stored ClientCfg when a cz parameter is found
                if (param.equals("cz"))
                    ECommResources.addClientCfgToTLV(null);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Returns an empty string when the Content-Length is unknown (-1) or zero. maxLength counts
     * bytes while read counts chars, so with multibyte text the loop ends at end of stream instead
     * of at maxLength.
     */
    private String buildRawData(BufferedReader br, int maxLength) throws IOException {
        // if bad content-length, return
        if (maxLength < 1)
            return "";

        // build read buffer and output as data arrives
        char[] data = new char[Math.min(maxLength, 8192)];
        StringBuilder sb = new StringBuilder(Math.min(maxLength, 8192));

        // read exact length (if possible)
        int totalRead = 0;
        int read = 0;
        // Example: with maxLength 20000, each call reads at most 8192 chars, and the third call
        // asks for only 3616, so totalRead never passes maxLength.
        while (totalRead < maxLength) {
            read = br.read(data, 0, Math.min(data.length, maxLength - totalRead));
            // A negative count means end of stream, so a body shorter than its declared length
            // returns whatever arrived.
            if (read < 0)
                break;
            sb.append(data, 0, read);
            totalRead += read;
        }

        // return the data as a string
        return sb.toString();
    }

    private boolean isXMLData(String rawData) {
        // Lowercasing lets <?XML match as well, and the declaration may appear anywhere in the
        // body, not only at the start.
        if (rawData.toLowerCase().indexOf(XML_HEADER) > -1) {
            return true;
        }

        return false;
    }

}
