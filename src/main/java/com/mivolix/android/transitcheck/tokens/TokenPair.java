/*
 * Immutable holder of two strings, returned unchanged by getFirst and getSecond in constructor
 * order.
 */
package com.mivolix.android.transitcheck.tokens;

public class TokenPair {
	private final String second;
	private final String first;
	
	public TokenPair(String first, String second) {
		super();
		this.second = second;
		this.first = first;
	}
	         	
	public String getSecond() {
		return second;
	}
	public String getFirst() {
		return first;
	}
}
