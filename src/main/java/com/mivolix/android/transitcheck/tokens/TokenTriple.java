/*
 * Immutable holder of three strings, each returned unchanged by its getter in the order the
 * three-argument constructor takes them.
 */
package com.mivolix.android.transitcheck.tokens;

public class TokenTriple {
	private final String first;
	private final String second;
	private final String third;
	
	public TokenTriple(String first, String second, String third) {
		super();
		this.first = first;
		this.second = second;
		this.third = third;
	}
	
	/**
	 * The single-argument form stores only first and leaves second and third null.
	 */
	public TokenTriple(String macAddress) {
		this.first = macAddress;
		this.second = null;
		this.third = null;
	}
	
	public String getThird() {
		return third;
	}
	public String getFirst() {
		return first;
	}
	public String getSecond() {
		return second;
	}
}
