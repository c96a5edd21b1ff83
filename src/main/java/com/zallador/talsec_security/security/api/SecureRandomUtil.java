/*
 * Shares one SecureRandom instance; fillRandom overwrites a given byte array with random bytes and
 * does nothing for null.
 */
package com.zallador.talsec_security.security.api;

import java.security.SecureRandom;
import java.util.Random;

public abstract class SecureRandomUtil {

	public static final Random random = new SecureRandom();

	public static void fillRandom(byte[] target) {
		if (target != null) {
			random.nextBytes(target);
		}
	}

}
