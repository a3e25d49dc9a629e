package com.elranix.dbp.core.security;

/**
 * A stored password: the PBKDF2 hash and its salt, both Base64 text, and the iteration count used
 * to derive the hash. All three are needed to check a password against it.
 */
public class PasswordHashDetails {

	private String salt;
	private String hash;
	private int iterations;

	public PasswordHashDetails(String salt, String hash) {
		this.salt = salt;
		this.hash = hash;
	}

	public String getSalt() {
		return salt;
	}

	public String getHash() {
		return hash;
	}

	public int getIterations() {
		return iterations;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}
}
