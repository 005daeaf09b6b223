/*
 * Checks that loading the client configuration for a cz that names no client throws DSTException.
 */
package com.milavik.ecomm.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.milavik.ecomm.error.DSTException;

/**
 * A cz that names no client.
 */
public class ClientCfgFactoryTest {

	@Test
	void czThatNamesNoClient() {
		assertThrows(DSTException.class, () -> ClientCfgFactory.loadClientCfg("nosuchclient"));
	}
}
