/*
 * Parses a multipart/related request body into a map keyed by each part's Content-ID. parseRequest
 * picks the content type, extracts the boundary, checks that the first non-blank line starts with
 * it and then calls readNextPart until that reports the end. Each entry is itself a map of the
 * part's header names to values plus a "data" entry holding the body read by readFile.
 */
package com.milavik.ecomm;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;


class ECommMultipartRequest2 extends ECommMultipartRequest {

    /**
     * Filled by readNextPart; a later part with the same Content-ID replaces the earlier one.
     */
    private HashMap parts = new HashMap();

    @Override
    HashMap getParts() {
		return parts;
    }


    protected String extractBoundary(String line) {
		// Use the last "boundary=" occurrence in the line.
		String boundaryStr = "boundary=";
		
		int index = line.lastIndexOf(boundaryStr);
		if (index == -1) {
			return null;
		}
		
		// Example: 'multipart/related; boundary="b1"; type=x' gives '"b1"' between "boundary=" and
		// the next ';', the tokenizer strips the quotes to 'b1', and the method returns '--b1'.
		int end = line.indexOf(";", index);
		String boundary;	
		if (end == -1) {
			boundary = line.substring(index + boundaryStr.length());
		}
		else {
			boundary = line.substring(index + boundaryStr.length(), end);
		}
		
		// remove quotes, if any
		StringTokenizer st = new StringTokenizer(boundary,"\"");
		boundary=st.nextToken();
		
		// The real boundary is always preceded by an extra "--"
		boundary = "--" + boundary;
		return boundary;
    }


    @Override
    protected void parseRequest() throws IOException {
		
		int length = getRequest().getContentLength();

		// Use the longer of the Content-Type header and the request content type
		String type = null;
		String type1 = getRequest().getHeader("Content-Type");
		String type2 = getRequest().getContentType();		

		// When both are present the longer string wins; when neither is, type stays null and the
		// check below throws.
		if (type1 == null  &&  type2 != null)
			type = type2;
		else if (type2 == null  &&  type1 != null)
			type = type1;
		else if (type1 != null  &&  type2 != null)
			type = (type1.length() > type2.length()) ? type1 : type2;

		// Case-insensitive prefix check, so multipart/form-data and every other type is rejected.
		if (type == null || !type.toLowerCase().startsWith("multipart/related")) {
			throw new IOException("Posted content type isn't multipart/related");
		}

		String boundary = extractBoundary(type); 
		if (boundary == null) {
			throw new IOException("Separation boundary was not specified");
		}
		
		MultipartInputStreamHandler in = new MultipartInputStreamHandler(getRequest().getInputStream(), length);
		
		String line = in.readLine();
		if (line == null) {
			throw new IOException("Corrupt form data: premature ending");
		}
		
		// Read extra blank lines
		while (line.length() == 0) {
			line = in.readLine();
		}
		
		// Check for boundary string
		if (!line.startsWith(boundary)) {
			throw new IOException("Corrupt form data: no leading boundary");
		}
		
		// Read the parts
		boolean done = false;
		while (!done) {
			done = readNextPart(in, boundary);
		}
    }


    @Override
    protected boolean readNextPart(MultipartInputStreamHandler in, String boundary) throws IOException {
		String line = in.readLine();
		// Reaching end of input at the start of a part is the only way this method returns true
		// and ends the loop in parseRequest.
		if (line == null) {
			return true;
		}

		// Read the part headers up to a blank line
		line = line.trim();
		String partName = null;

		HashMap part = new HashMap();
		// Header lines are read until a blank one; each is split at its first colon, so each must
		// contain one.
		while (line.length() > 0) {
			// Get the next header
			int sep = line.indexOf(':');
			String key = line.substring(0, sep).trim();
			String value = line.substring(sep+1);

			// Content-ID is matched in any case and trimmed before use as the part key; other
			// header values keep any leading space.
			if (key.equalsIgnoreCase("Content-ID")) {
				value = value.trim();
				partName = value;
			}

			part.put(key, value);
			line = in.readLine();
		}

		// Parts without a Content-ID all share this key, so only the last of them is kept.
		if (partName == null) partName = "No Content ID";

		ECommMultipartRequest.ByteArrayBuff data = readFile(in, boundary);
		part.put("data", data);
		parts.put(partName, part);
		return false;
    }

}
