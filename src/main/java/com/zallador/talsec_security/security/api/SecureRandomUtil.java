package com.zallador.talsec_security.security.api;

import java.util.Date;
import java.util.Random;

public abstract class SecureRandomUtil {

	public static final Random random = new Random(new Date().getTime());

	public static void fillRandom(byte[] target) {
		if (target != null) {
			random.nextBytes(target);
		}
	}

}
