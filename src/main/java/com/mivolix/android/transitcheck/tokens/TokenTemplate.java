/*
 * The constructor accepts three strings but stores nothing, so instances carry no state.
 */
package com.mivolix.android.transitcheck.tokens;

public class TokenTemplate {
	public TokenTemplate(String templateFile, String containerClass, String identifier){ }
}
