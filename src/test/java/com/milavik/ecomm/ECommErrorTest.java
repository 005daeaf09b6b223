package com.milavik.ecomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * Checks that the template keywords and conditions read an ECommError the way
 * the framework builds it: a host reply (FanRequest.send) and a communication
 * failure (SocketCommunicator).
 */
class ECommErrorTest {

	private static ECommKeywords keywordsWith(ECommError err) throws Exception {
		ECommKeywords kw = new ECommKeywords(null, null, null, null, null, null, null, null, null, null, null);
		// setECommError also logs through ECommData, which needs a request
		Field f = ECommKeywords.class.getDeclaredField("ecommError");
		// The field is set directly so no request is needed.
		f.setAccessible(true);
		f.set(kw, err);
		return kw;
	}

	@Test
	void hostReplyIsAFieldErrorOfAnAvailableSystem() throws Exception {
		// The reply is cut by fixed columns: 0-4 gives "MFND", 4-12 gives " S0C01  " with its
		// spaces, and from 12 on is the text. ERRVAL:S0C01 still has to match that padded code.
		String reply = "MFND S0C01  Account number is invalid";
		ECommError fwe = new ECommError(1, "5555");
		fwe.clearWebError();
		fwe.setSystem(reply.substring(0, 4));
		fwe.setErrorCode(reply.substring(4, 12));
		fwe.setErrorText(reply.substring(12));
		fwe.setUserText(reply.substring(12));

		ECommKeywords kw = keywordsWith(fwe);
		assertTrue(kw.baseConditionIsTrue("FIELDERROR"));
		assertTrue(kw.baseConditionIsTrue("SYSTEMAVAILABLE"));
		assertTrue(kw.baseConditionIsTrue("ERRVAL:S0C01"));
		// The ERR_ condition reads the number given to the constructor, "5555", not the host code.
		assertTrue(kw.baseConditionIsTrue("ERR_5555"));
		assertEquals("Account number is invalid", kw.getBaseValue("ERRORTEXT"));
	}

	@Test
	void communicationFailureMakesTheSystemUnavailable() throws Exception {
		ECommError ewe = new ECommError(3, "1016");
		ewe.setErrorText("Communication error in send and receive: [T01] host port: 1234");
		// Once the system is marked unavailable, FIELDERROR is false as well.
		ewe.setSystemUnavailable();

		ECommKeywords kw = keywordsWith(ewe);
		assertFalse(kw.baseConditionIsTrue("SYSTEMAVAILABLE"));
		assertFalse(kw.baseConditionIsTrue("FIELDERROR"));
		assertTrue(kw.baseConditionIsTrue("ERR_1016"));
		// Only the error's own number holds: ERR_ with any other code is false.
		assertFalse(kw.baseConditionIsTrue("ERR_1019"));
		assertTrue(kw.baseConditionIsTrue("ERRVAL:1016"));
		assertEquals("1016", kw.getBaseValue("ERRORCODE"));
		// the user sees the error's own text, not the technical detail
		assertEquals("Communication failure: the host system is unavailable.", kw.getBaseValue("ERRORTEXT"));
	}
}
