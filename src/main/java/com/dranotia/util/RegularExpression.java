package com.dranotia.util;

import java.util.StringTokenizer;

public class RegularExpression {

	private RegularExpression() {}

	/**
	 * 	Converts a regular expression to the server wildcard string representation.
	 * 	'.*' ==> '*'
	 * 	'.' ==> '?'
	 * 	'\<char>' ==> '<char>'
	 **/
	public static String convertFromRegularExpression(String expression) {
		String newString = "";
		StringTokenizer st =
			new StringTokenizer(expression, "\\|()[]{}+*?^$.", true);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// '.' ==> '?' unless followed by '*'; loop handles consecutive '.'
			while (token.equals(".")) {
				token = st.hasMoreTokens() ? st.nextToken() : "";
				if (!token.equals("*")) {
					newString += "?";
				}
			}

			if (token.equals("\\")) {
				// '\<char>' ==> '<char>'
				newString += st.nextToken();
			} else {
				newString += token;
			}
		}
		return newString;
	}

	/**
	 * 	Converts a server wildcard string to the regular expression representation.
	 * 	'*' ==> '.*'
	 * 	'?' ==> '.'
	 * 	'<char>' ==> '\<char>'
	 **/
	public static String convertToRegularExpression(String expression) {
		String newString = "";
		StringTokenizer st =
			new StringTokenizer(expression, "\\|()[]{}+*?^$.", true);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals("*")) {
				// '*' ==> '.*'
				newString += ".*";
			} else if (token.equals("?")) {
				// '?' ==> '.'
				newString += ".";
			} else if ("\\|()[]{}+^$.".indexOf(token) != -1) {
				// '<char>' ==> '\<char>'
				newString += "\\" + token;
			} else {
				newString += token;
			}
		}
		return newString;
	}
}
