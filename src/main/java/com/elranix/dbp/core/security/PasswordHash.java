package com.elranix.dbp.core.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 (HMAC-SHA256) password hashing. A hash is 32 bytes derived from the password, a
 * random 24-byte salt and the caller's iteration count; hash and salt are returned as Base64
 * text (44 and 32 characters) so they can be stored in separate columns with the count.
 */
public class PasswordHash {

	public static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";

	private static final int SALT_BYTES = 24;
	private static final int HASH_BYTES = 32;

	private static final SecureRandom RANDOM = new SecureRandom();

	private PasswordHash() {
	}

	/**
	 * Hashes a password with a new random salt.
	 *
	 * @param iterations PBKDF2 iteration count, greater than 0
	 * @param password the clear password
	 * @return the Base64 salt and hash, with the iteration count set
	 */
	public static PasswordHashDetails createHash(int iterations, String password)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] salt = new byte[SALT_BYTES];
		RANDOM.nextBytes(salt);
		byte[] hash = pbkdf2(password.toCharArray(), salt, iterations, HASH_BYTES);

		PasswordHashDetails details = new PasswordHashDetails(Base64.getEncoder().encodeToString(salt),
				Base64.getEncoder().encodeToString(hash));
		details.setIterations(iterations);
		return details;
	}

	/**
	 * Checks a password against a stored salt, hash and iteration count. The comparison takes the
	 * same time wherever the hashes differ.
	 *
	 * @return true when the password gives the stored hash
	 */
	public static boolean validatePassword(String password, PasswordHashDetails details)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] salt = Base64.getDecoder().decode(details.getSalt());
		byte[] expected = Base64.getDecoder().decode(details.getHash());
		byte[] actual = pbkdf2(password.toCharArray(), salt, details.getIterations(), expected.length);
		return MessageDigest.isEqual(expected, actual);
	}

	private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
		try {
			return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
		} finally {
			spec.clearPassword();
		}
	}
}
