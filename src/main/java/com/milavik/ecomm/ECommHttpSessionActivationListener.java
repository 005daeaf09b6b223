/*
 * Encrypts session attributes when the container passivates a session, so they are held as AES
 * ciphertext byte arrays. The key comes from the session's TIDX through
 * ECommHttpSession.getKeyFromTIDX, the same derivation the session wrapper uses to decrypt.
 * Activation only logs; values stay encrypted until ECommHttpSession.getAttribute decrypts each
 * one on first access.
 */
package com.milavik.ecomm;

import com.milavik.ecomm.encryption.AESEncryption;
import com.milavik.ecomm.util.FrameworkLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.EventListener;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;

public class ECommHttpSessionActivationListener implements HttpSessionActivationListener, Serializable {

	public static final String Header = "%PID%";
	public static final String SAL_KEY = "##EC_SAL##";
	
	public ECommHttpSessionActivationListener() {
	}


	/**
	 * Receives notification that the session is about to be passivated.
	 */
	public void sessionWillPassivate(HttpSessionEvent se) {
		HttpSession ses = se.getSession();
		
		String tidx = (String)ses.getAttribute("##EC_TIDX##");
		FrameworkLogger.debugPrintln("In ECommHttpSessionActivationListener.sessionWillPassivate: " + ECommHttpSession.getIdFromTIDX(tidx));
		
		Enumeration enu = ses.getAttributeNames();

		AESEncryption aes = new AESEncryption(ECommHttpSession.getKeyFromTIDX(tidx));

		while (enu.hasMoreElements()) {
			String key = (String)enu.nextElement();

			// The TIDX, the SAL entry and the entry named "cz" are left in plain form; the TIDX
			// has to stay readable because it supplies the key.
			if (!(key.equals(ECommHttpSessionActivationListener.SAL_KEY) || key.equals("##EC_TIDX##")) && !key.equals("cz")) {
				Object val = ses.getAttribute(key);
				
				// byte[] values are skipped because every byte[] is read back as ciphertext, which
				// also keeps a second passivation from encrypting twice; listeners and
				// non-Serializable values are left as they are.
				if (val instanceof Serializable && !(val instanceof byte[]) && !(val instanceof EventListener)) {
					ByteArrayOutputStream baos = null;
					ObjectOutputStream oos = null;

					try {
						baos = new ByteArrayOutputStream();
						oos = new ObjectOutputStream(baos);			

						oos.writeObject(val);
					
						byte[] ser = baos.toByteArray();

						byte[] crypt = aes.encrypt(ser);

						// Replaces the value under the same name, so the set of names being
						// enumerated does not change.
						ses.setAttribute(key, crypt);
					}
					catch (Exception e) {
						FrameworkLogger.println("ECommHttpSessionActivationListener.sessionWillPassivate: Exception thrown:");
						e.printStackTrace();
					}
					finally {
						try {
							if (baos != null)
								baos.close();
					
							if (oos != null)
								oos.close();
						}
						catch (IOException e) {}
					}
				}
			}
		}
	}

	/**
	 * Receives notification that the session has just been activated.
	 */
	public void sessionDidActivate(HttpSessionEvent se) {
		// Nothing is decrypted here; the TIDX is read only for the debug line.
		if (FrameworkLogger.isDebugOn()) {
			HttpSession ses = se.getSession();
			
			String tidx = (String)ses.getAttribute("##EC_TIDX##");
			FrameworkLogger.println("In ECommHttpSessionActivationListener.sessionDidActivate: " + ECommHttpSession.getIdFromTIDX(tidx));
		}
	}
}
