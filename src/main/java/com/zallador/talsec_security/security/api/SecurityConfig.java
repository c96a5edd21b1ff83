/*
 * Holds the framework's settings, created through the nested Builder. The builder takes the
 * package name and certificate hashes up front and optional lists through chained setters. build()
 * passes the builder to the constructor, which checks the package name and hashes before copying
 * each builder value into final fields. decrypt is applied to the byte arrays used as the text of
 * the exceptions thrown when those checks fail.
 */
package com.zallador.talsec_security.security.api;

import android.util.Base64;

import com.zallador.talsec.security.BitOps;
import com.zallador.talsec.security.MaskMixer;

import java.nio.charset.StandardCharsets;

/**
 * Security config, built through {@link SecurityConfig.Builder}.
 * The package name and the certificate hashes are mandatory.
 */

public class SecurityConfig {

	/**
	 * Decrypts data in place with an 8-byte key: 4-byte blocks go through 32 rounds,
	 * the remaining bytes are XORed with the key.
	 */
	public static void decrypt(byte[] data, byte[] key) {
		// The key is read as four 16-bit little-endian words from its first eight bytes, so it
		// must hold at least eight bytes; for example bytes 0x34, 0x12 give keyWords[0] = 0x1234.
		short[] keyWords = new short[4];
		for (int i = 0; i < 4; i++) {
			keyWords[i] = (short) ((key[i * 2] & 0xff) | (key[i * 2 + 1] & 0xff) << 8);
		}
		// Only whole 4-byte blocks go through the rounds: for a 10-byte array blockEnd is 8,
		// giving blocks at offsets 0 and 4 and leaving two tail bytes.
		int blockEnd = data.length - data.length % 4;
		for (int offset = 0; offset < blockEnd; offset += 4) {
			// Each block splits into two little-endian 16-bit halves, low from bytes 0 and 1 and
			// high from bytes 2 and 3.
			short low = (short) ((data[offset + 1] & 0xff) << 8 | data[offset] & 0xff);
			short high = (short) (data[offset + 2] & 0xff | (data[offset + 3] & 0xff) << 8);
			// sum restarts at the same value for every block and drops by 40503 each round,
			// wrapping within 16 bits because it is a short.
			short sum = -14624;
			for (int round = 0; round < 32; round++) {
				int left = ((short) ((low << 4) + keyWords[2])) ^ (low + sum);
				int right = keyWords[3] + (low >>> 5);
				int mixed = -(right ^ left);
				// high is updated first from low and keyWords 2 and 3, then low from the new high
				// and keyWords 0 and 1, so swapping these two lines would change the result.
				high = (short) MaskMixer.mix(high, 3, -(BitOps.fold(high, -4, 1, mixed) | mixed & 2), 1);
				low -= ((short) ((high << 4) + keyWords[0])) ^ (sum + high) ^ ((high >>> 5) + keyWords[1]);
				sum -= 40503;
			}
			// The halves go back little-endian into the same four bytes, changing the array in
			// place.
			data[offset] = (byte) (low & 0xff);
			data[offset + 1] = (byte) (low >> 8 & 0xff);
			data[offset + 2] = (byte) (high & 0xff);
			data[offset + 3] = (byte) (high >> 8 & 0xff);
		}
		// Tail bytes are XORed with key[i % 8] as i counts down from the remainder: for length 10,
		// data[8] uses key[2] and data[9] uses key[1].
		for (int i = data.length % 4; i > 0; i--) {
			data[data.length - i] = (byte) (data[data.length - i] ^ key[i % 8]);
		}
	}

	/**
	 * Rejects a null or empty array, then requires each entry to Base64-decode, without line
	 * wrapping, to exactly 32 bytes.
	 */
	public static void validateCertificateHashes(String[] certificateHashes) {
		if (certificateHashes == null || certificateHashes.length == 0) {
			byte[] message = {};
			decrypt(message, new byte[]{});
			throw new IllegalArgumentException(new String(message, StandardCharsets.UTF_8).intern());
		} else {
			for (String hash : certificateHashes) {
				// A decode failure and the length check both raise IllegalArgumentException inside
				// the try, so the catch handles both and rethrows with the hash in the message and
				// the first error as cause.
				try {
					if (Base64.decode(hash, Base64.NO_WRAP).length != 32) {
						byte[] prefix = {};
						decrypt(prefix, new byte[]{});
						byte[] suffix = {};
						decrypt(suffix, new byte[]{});
						throw new IllegalArgumentException(new String(prefix, StandardCharsets.UTF_8).intern() + hash + new String(suffix, StandardCharsets.UTF_8).intern());
					}
				} catch (IllegalArgumentException e) {
					byte[] prefix = {};
					decrypt(prefix, new byte[]{});
					byte[] suffix = {};
					decrypt(suffix, new byte[]{});
					throw new IllegalArgumentException(new String(prefix, StandardCharsets.UTF_8).intern() + hash + new String(suffix, StandardCharsets.UTF_8).intern(), e);
				}
			}
		}
	}

	/**
	 * Each field is set once by the constructor; array fields keep the builder's array references,
	 * and the getters return those same references.
	 */
	public final String packageName;
	public final String[] certificateHashes;
	public final String watcherMail;
	public final String[] alternativeStores;
	public final String[] whitelistedStores;
	public final String[] malwarePackages;
	public final String[][] ignoredPaths;
	public final String[] dangerousAppNames;
	public final boolean allowDebugBuild;

	public String[] getMalwarePackages() {
		return malwarePackages;
	}

	public String[] getWhitelistedStores() {
		return whitelistedStores;
	}

	public String getPackageName() {
		return packageName;
	}

	public String[] getCertificateHashes() {
		return certificateHashes;
	}

	public String[] getAlternativeStores() {
		return alternativeStores;
	}

	public String[][] getIgnoredPaths() {
		return ignoredPaths;
	}

	public String getWatcherMail() {
		return watcherMail;
	}

	public String[] getDangerousAppNames() {
		return dangerousAppNames;
	}

	public boolean isAllowDebugBuild() {
		return allowDebugBuild;
	}

	/**
	 * Creates the config from a builder.
	 *
	 * @param builder builder holding the values
	 */
	public SecurityConfig(Builder builder) {

		// A null package name ends construction with an exception, and hashes are checked before
		// any field is set, so no partly built config results.
		if (builder.getPackageName() == null) {
			byte[] message = {};
			decrypt(message, new byte[]{});
			throw new IllegalArgumentException(new String(message, StandardCharsets.UTF_8).intern());
		} else {
			validateCertificateHashes(builder.getCertificateHashes());
			this.packageName = builder.getPackageName();
			this.certificateHashes = builder.getCertificateHashes();
			this.watcherMail = builder.getWatcherMail();
			this.alternativeStores = builder.getAlternativeStores();
			this.whitelistedStores = builder.getWhitelistedStores();
			this.malwarePackages = builder.getMalwarePackages();
			this.ignoredPaths = builder.getIgnoredPaths();
			this.dangerousAppNames = builder.getDangerousAppNames();
			this.allowDebugBuild = builder.isAllowDebugBuild();
		}
	}

	/**
	 * Config builder.
	 */
	static public class Builder {

		/**
		 * Optional settings stay null unless their setter is called, except allowDebugBuild, which
		 * defaults to true.
		 */
		public String watcherMail;
		public String[] alternativeStores;
		public String[] whitelistedStores;
		public String[] malwarePackages;
		public String[][] ignoredPaths;
		public String[] dangerousAppNames;
		public boolean allowDebugBuild = true;
		public final String packageName;
		public final String[] certificateHashes;

		public Builder setMalwarePackages(String[] malwarePackages) {
			this.malwarePackages = malwarePackages;
			return this;
		}

		public Builder setWhitelistedStores(String[] whitelistedStores) {
			this.whitelistedStores = whitelistedStores;
			return this;
		}

		/**
		 * Builds a SecurityConfig instance.
		 *
		 * @return an instance of SecurityConfig
		 */
		public SecurityConfig build() {
			// Each call creates a new config and runs the checks only now, so a builder with a
			// null package name or bad hashes fails here rather than in its own constructor.
			return new SecurityConfig(this);
		}

		public String getPackageName() {
			return packageName;
		}

		public String[] getCertificateHashes() {
			return certificateHashes;
		}

		public String getWatcherMail() {
			return watcherMail;
		}

		public String[] getAlternativeStores() {
			return alternativeStores;
		}

		public String[][] getIgnoredPaths() {
			return ignoredPaths;
		}

		public String[] getMalwarePackages() {
			return malwarePackages;
		}

		public String[] getWhitelistedStores() {
			return whitelistedStores;
		}

		public String[] getDangerousAppNames() {
			return dangerousAppNames;
		}

		public boolean isAllowDebugBuild() {
			return allowDebugBuild;
		}

		/**
		 * Config builder constructor.
		 *
		 * @param packageName       your application package name
		 * @param certificateHashes your signing certificate hashes
		 */
		public Builder(String packageName, String[] certificateHashes) {
			this.packageName = packageName;
			this.certificateHashes = certificateHashes;
		}

		/**
		 * Sets the watcher mail address.
		 *
		 * @param watcherMail mail address
		 * @return the builder
		 */
		public Builder setWatcherMail(String watcherMail) {
			this.watcherMail = watcherMail;
			return this;
		}

		/**
		 * Sets the alternative stores.
		 *
		 * @param alternativeStores alternative stores
		 * @return the builder
		 */
		public Builder setAlternativeStores(String[] alternativeStores) {
			this.alternativeStores = alternativeStores;
			return this;
		}

		/**
		 * Sets the ignored paths.
		 *
		 * @param ignoredPaths ignored paths
		 * @return the builder
		 */
		public Builder setIgnoredPaths(String[][] ignoredPaths) {
			this.ignoredPaths = ignoredPaths;
			return this;
		}

		/**
		 * Sets the dangerous app names.
		 *
		 * @param dangerousAppNames dangerous app names
		 * @return the builder
		 */
		public Builder setDangerousAppNames(String[] dangerousAppNames) {
			this.dangerousAppNames = dangerousAppNames;
			return this;
		}

		public Builder setAllowDebugBuild(boolean allowDebugBuild) {
			this.allowDebugBuild = allowDebugBuild;
			return this;
		}
	}
}
