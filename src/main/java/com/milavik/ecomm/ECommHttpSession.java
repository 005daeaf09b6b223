/*
 * Wraps a container HttpSession and forwards each call to it, decrypting attribute values as they
 * are read. The constructor reads the session's TIDX attribute and builds an AES cipher from the
 * text after its first "$". ECommHttpSessionActivationListener derives its key the same way when
 * it encrypts attributes on passivation, and getAttribute turns a byte array back into its object
 * on first read. The TIDX and SAL names cannot be set or removed through this wrapper.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.encryption.AESEncryption;
import com.milavik.ecomm.util.FrameworkLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public final class ECommHttpSession implements HttpSession {

	private static final String HEADER = "%PID%";

	private HttpSession contSes = null;
	private AESEncryption aes = null;

	
	ECommHttpSession(final HttpSession contSes) {
		this.contSes = contSes;

		final String tidx = (String) contSes.getAttribute("##EC_TIDX##");

		// The session must already hold a TIDX when this wrapper is built; a null TIDX makes
		// getKeyFromTIDX throw NullPointerException.
		aes = new AESEncryption(getKeyFromTIDX(tidx));
	}


	public long getCreationTime() {
		return contSes.getCreationTime();
	}


	public String getId() {
		return contSes.getId();
	}


	public long getLastAccessedTime() {
		return contSes.getLastAccessedTime();
	}


	public int getMaxInactiveInterval() {
		return contSes.getMaxInactiveInterval();
	}


	public void setMaxInactiveInterval(int interval) {
		contSes.setMaxInactiveInterval(interval);
	}


	public ServletContext getServletContext() {
		return contSes.getServletContext();
	}


	public HttpSessionContext getSessionContext() {
		return contSes.getSessionContext();
	}


	public void invalidate() {
		contSes.invalidate();
	}


	public boolean isNew() {
		return contSes.isNew();
	}


	public void setAttribute(final String name, final Object value) {
		// Writes to the two reserved names are dropped without notice, so application code cannot
		// replace the TIDX that the cipher key comes from.
		if (!(name.equals("##EC_TIDX##") || name.equals("##EC_SAL##"))) {
			contSes.setAttribute(name, value);
		}
	}


	public Object getAttribute(final String name) {
		final Object val = contSes.getAttribute(name);

		// Every byte[] value is taken as ciphertext, including one the application stored itself;
		// if decryption fails, decryptData hands back the same array.
		if (val instanceof byte[]) {
			final Object obj = decryptData((byte[])val);

			// Storing the decrypted object lets later reads skip decryption; for reserved names
			// setAttribute ignores the write, so they are decrypted again on each read.
			setAttribute(name, obj);
			return obj;
		}
		else {
			return val;
		}
	}


	public Enumeration getAttributeNames() {
		return contSes.getAttributeNames();
	}


	public void removeAttribute(final String name) {
		if (!(name.equals("##EC_TIDX##") || name.equals("##EC_SAL##"))) {
			contSes.removeAttribute(name);
		}
	}


	public void putValue(final String name, final Object value) {
		setAttribute(name, value);
	}


	public Object getValue(final String name) {
		return getAttribute(name);
	}


	public String[] getValueNames() {
		return contSes.getValueNames();
	}


	public void removeValue(final String name) {
		removeAttribute(name);
	}


	static String getKeyFromTIDX(final String tidx) {
			// The key is everything after the first "$": "ab$k9" gives "k9". With no "$", indexOf
			// returns -1 and substring(0) returns the whole TIDX.
			int pos = tidx.indexOf("$");

			return tidx.substring(pos + 1);
	}


	// Returns the part of the TIDX in front of the key, safe for logging.
	static String getIdFromTIDX(final String tidx) {
		// A TIDX without "$" gives an empty string, so the key part is not returned for logging.
		if (tidx == null)
			return null;

		int pos = tidx.indexOf("$");

		return (pos == -1) ? "" : tidx.substring(0, pos);
	}


	private Object decryptData(final byte[] crypt) {
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		Object obj = null;

		try {
			// Reverses the listener's passivation step: AES-decrypt, then deserialize the plain
			// bytes as one object.
			byte[] clean = aes.decrypt(crypt);

			bais = new ByteArrayInputStream(clean);
			ois = new ObjectInputStream(bais);

			obj = ois.readObject();

			return obj;
		}
		catch (Exception e) {
			FrameworkLogger.println("ECommHttpSession.decryptData Exception thrown:");
			e.printStackTrace();
			// On any failure the original ciphertext is returned, so getAttribute stores and
			// returns the byte array rather than null.
			return crypt;
		}
		finally {
			try {
				if (bais != null)
					bais.close();

				if (ois != null)
					ois.close();
			}
			catch (IOException e) {}
		}
	}
}
