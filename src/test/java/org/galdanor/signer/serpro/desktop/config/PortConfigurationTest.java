/*
 * Checks how PortConfiguration derives its four ports from the ws system property, making each
 * instance reflectively so the property is read again.
 */
package org.galdanor.signer.serpro.desktop.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PortConfigurationTest {

	@AfterEach
	void clearProperty() {
		// Keeps the property from reaching other tests.
		System.clearProperty("ws");
	}

	/** A fresh configuration read from -Dws, as the program reads it once at start. */
	private static PortConfiguration withWs(String ws) throws Exception {
		if (ws == null) {
			System.clearProperty("ws");
		} else {
			System.setProperty("ws", ws);
		}
		Constructor<PortConfiguration> constructor = PortConfiguration.class.getDeclaredConstructor();
		// The constructor is not public.
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	private static int[] ports(PortConfiguration config) {
		return new int[] { config.getHttpPort(), config.getWssPort(), config.getHttpNewPort(), config.getWssNewPort() };
	}

	@Test
	void customWsPortDerivesTheOtherThree() throws Exception {
		// Surrounding spaces are accepted; 40200 gives http 40090 (−110), wss 40190 (−10), http
		// new 40100 (−100) and wss new 40200.
		PortConfiguration config = withWs(" 40200 ");
		assertArrayEquals(new int[] { 40090, 40190, 40100, 40200 }, ports(config));
		assertEquals(true, config.isCustomPort());
		assertEquals("40190", config.getWssPortAsString());
	}

	@Test
	void defaultsWhenAbsentInvalidOutOfRangeOrDefault() throws Exception {
		int[] defaults = { 65056, 65156, 65066, 65166 };
		// Absent, non-numeric, below range (1023) and the default value 65166 itself all give the
		// defaults and no custom port.
		for (String ws : new String[] { null, "abc", "1023", "65166" }) {
			PortConfiguration config = withWs(ws);
			assertArrayEquals(defaults, ports(config), "ws=" + ws);
			assertEquals(false, config.isCustomPort());
		}
	}
}
