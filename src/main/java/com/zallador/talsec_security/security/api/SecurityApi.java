package com.zallador.talsec_security.security.api;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.zallador.talsec.security.BitOps;
import com.zallador.talsec.security.MaskMixer;
import com.zallador.talsec.security.SecureStore;
import com.zallador.talsec.security.TalsecCore;
import com.zallador.talsec.security.SecurityEngine;

import java.nio.charset.StandardCharsets;

public abstract class SecurityApi extends EngineHolder {

	public static boolean screenProtected;

	/**
	 * Attaches the context and sets the token.
	 *
	 * @param context context
	 * @param token   token
	 */

	public static void initialize(Context context, String token) {
		if (token != null) {
			TalsecCore.INSTANCE.attach(context);
			TalsecCore.INSTANCE.setToken(token);
		} else {
			byte[] message = {};
			decrypt(message, new byte[]{});
			throw new IllegalArgumentException(new String(message, StandardCharsets.UTF_8).intern());
		}
	}

	/**
	 * Screen protection marks app window as secure, preventing content from being shown on non-secure displays or from being visible in screenshots.
	 *
	 * @param context    context of the current activity (only activity is supported)
	 * @param enabled    set true to enable screen protection feature, false to disable
	 */
	public static void setScreenProtection(Context context, boolean enabled) {

		if (!(context instanceof Activity)) {
			byte[] message = {};
			decrypt(message, new byte[]{});
			throw new IllegalArgumentException(new String(message, StandardCharsets.UTF_8).intern());
		}

		if (((Activity) context).getWindow() != null) {
			if (enabled) {
				((Activity) context).getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE
				);
				screenProtected = true;
			} else {
				((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
				screenProtected = false;
			}
		} else {
			byte[] message = {};
			decrypt(message, new byte[]{});
			throw new IllegalStateException(new String(message, StandardCharsets.UTF_8).intern());
		}
	}

	/**
	 * Returns true if screen protection is set up.
	 */
	public static boolean isScreenProtected() {
		return screenProtected;
	}

	/**
	 * Starts the security engine.
	 */
	public static void start() {
		if (engine != null) {
			engine.start();
		} else {
			byte[] message = {};
			decrypt(message, new byte[]{});
			throw new IllegalStateException(new String(message, StandardCharsets.UTF_8).intern());
		}
	}

	/**
	 * Stops the security engine.
	 */
	public static void stop() {
		if (engine != null) {
			engine.stop();
		} else {
			byte[] message = {};
			decrypt(message, new byte[]{});
			throw new IllegalStateException(new String(message, StandardCharsets.UTF_8).intern());
		}
	}

	/**
	 * Main configure method of the framework.
	 * First configuring call must be with valid config!
	 * @param context appContext
	 * @param config configuration
	 */
	public static void configure(Context context, SecurityConfig config) {

		if (context == null) {
			byte[] message = {};
			decrypt(message, new byte[]{});
			throw new IllegalArgumentException(new String(message, StandardCharsets.UTF_8).intern());
		}

		if (engine == null && config == null) {
			byte[] message = {};
			decrypt(message, new byte[]{});
			throw new IllegalArgumentException(new String(message, StandardCharsets.UTF_8).intern());
		}

		engine = SecurityEngine.getInstance(context, config);
	}

	/**
	 * Convenience method to store token.
	 * @param context context (app or act/frag)
	 * @param token token to store
	 */
	public static void storeToken(Context context, String token) {
		if (context == null || token == null) {
			byte[] message = {};
			decrypt(message, new byte[]{});
			throw new IllegalArgumentException(new String(message, StandardCharsets.UTF_8).intern());
		}
		SecureStore storage = new SecureStore(context);
		storage.write(token);
	}

	/**
	 * Decrypts data in place with an 8-byte key: 4-byte blocks go through 32 rounds,
	 * the remaining bytes are XORed with the key.
	 */
	public static void decrypt(byte[] data, byte[] key) {
		short[] keyWords = new short[4];
		for (int i = 0; i < 4; i++) {
			keyWords[i] = (short) ((key[i * 2] & 0xff) | (key[i * 2 + 1] & 0xff) << 8);
		}
		int blockEnd = data.length - data.length % 4;
		for (int offset = 0; offset < blockEnd; offset += 4) {
			short low = (short) ((data[offset + 1] & 0xff) << 8 | data[offset] & 0xff);
			short high = (short) (data[offset + 2] & 0xff | (data[offset + 3] & 0xff) << 8);
			short sum = -14624;
			for (int round = 0; round < 32; round++) {
				int left = ((short) ((low << 4) + keyWords[2])) ^ (low + sum);
				int right = keyWords[3] + (low >>> 5);
				int mixed = -(right ^ left);
				high = (short) MaskMixer.mix(high, 3, -(BitOps.fold(high, -4, 1, mixed) | mixed & 2), 1);
				low -= ((short) ((high << 4) + keyWords[0])) ^ (sum + high) ^ ((high >>> 5) + keyWords[1]);
				sum -= 40503;
			}
			data[offset] = (byte) (low & 0xff);
			data[offset + 1] = (byte) (low >> 8 & 0xff);
			data[offset + 2] = (byte) (high & 0xff);
			data[offset + 3] = (byte) (high >> 8 & 0xff);
		}
		for (int i = data.length % 4; i > 0; i--) {
			data[data.length - i] = (byte) (data[data.length - i] ^ key[i % 8]);
		}
	}
}
