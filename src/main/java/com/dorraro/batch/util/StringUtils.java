package com.dorraro.batch.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StringUtils {

	public static boolean isEmpty(String str){
		return null == str || str.isEmpty();
	}

	public static boolean isWildcard(String s) {
		return s.indexOf('*') != -1 || s.indexOf('?') != -1;
	}

	/**
	 * Joins a list of String items using the given deliminator. The deliminator does not
	 * appear on the end of the string.
	 */
	public static String concat(List<String> items, String delim) {
		StringBuilder buf = new StringBuilder();

		boolean first = true;
		for (String item : items) {
			if (first) {
				first = false;
			} else {
				buf.append(delim);
			}
			buf.append(item);
		}

		return buf.toString();
	}

	public static int count(String s, char c) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (c == s.charAt(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Splits on '\n' only, so with "\r\n" line ends each line keeps its trailing '\r'.
	 */
	public static String[] parseLines(String s) {
		return split(s, '\n');
	}

	/**
	 * Returns the characters up to but not including the given String. Returns null if the
	 * reader is exhausted and the string to find does not appear in the remainder.
	 */
	public static String upTo(StringReader reader, String s) {
		StringBuilder buf = new StringBuilder();
		for (int c = readChar(reader); c != -1; c = readChar(reader)) {
			buf.append((char) c);

			// Found once the characters read so far end with the string.
			int start = buf.length() - s.length();
			if (start >= 0 && buf.indexOf(s, start) == start) {
				return buf.substring(0, start);
			}
		}

		return null;
	}

	/**
	 * An IOException is reported as -1, so every caller treats it as end of input.
	 */
	public static int readChar(StringReader reader) {
		try {
			return reader.read();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static String remainder(StringReader reader) {
		StringBuilder buf = new StringBuilder();
		for (int c = readChar(reader); c != -1; c = readChar(reader)) {
			buf.append((char) c);
		}
		return buf.toString();
	}

	/**
	 * Reads and returns the characters up to but not including a whitespace character or
	 * one of the delimiter characters. On whitespace, consumes and discards all the
	 * whitespace until it encounters the next token; on a delimiter, sets whichEnd[0] to
	 * true. If it runs out of characters to read, returns null, otherwise the string it
	 * just read.
	 */
	public static String upToWhitespaceOrDelim(StringReader reader, String delim,
			boolean[] whichEnd) {
		whichEnd[0] = false;
		StringBuilder buf = new StringBuilder();
		for (int c = readChar(reader); c != -1; c = readChar(reader)) {
			if (Character.isWhitespace(c)) {
				// If this is whitespace, eat up all the whitespace before the next token.
				skipWhitespace(reader);
				return buf.toString();
			} else if (null != delim && -1 != delim.indexOf(c)) {
				whichEnd[0] = true;
				return buf.toString();
			}

			buf.append((char) c);
		}

		return null;
	}

	/**
	 * Reads and returns the characters up to but not including a whitespace character. Then
	 * consumes and discards all the whitespace until it encounters the next token. Will
	 * throw out the newlines it encounters. If it runs out of characters to read, returns
	 * null, otherwise the string it just read.
	 */
	public static String upToWhitespace(StringReader reader) {
		StringBuilder buf = new StringBuilder();
		for (int c = readChar(reader); c != -1; c = readChar(reader)) {
			if (Character.isWhitespace(c)) {
				// If this is whitespace, eat up all the whitespace before the next token.
				skipWhitespace(reader);
				return buf.toString();
			}

			buf.append((char) c);
		}

		return null;
	}

	public static void skipWhitespace(StringReader reader) {
		for (int c = readChar(reader); c != -1; c = readChar(reader)) {
			if (!Character.isWhitespace(c)) {
				// Step back so the non-whitespace character is read next.
				try {
					// StringReader accepts a negative skip, which moves back one character.
					reader.skip(-1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}

	/**
	 * Splits a string into tokens looking for the deliminator.
	 */
	public static String[] split(String s, char d) {
		ArrayList<String> results = new ArrayList<String>();
		split(s, d, results);
		String[] stringResults = new String[results.size()];
		for (int i = 0; i < results.size(); i++) {
			stringResults[i] = results.get(i);
		}
		return stringResults;
	}

	/**
	 * Clears results first. An empty string gives no tokens, and a trailing delimiter gives a
	 * final empty token: "a,b," yields "a", "b", "".
	 */
	public static void split(String s, char d, Collection<String> results) {
		results.clear();
		int start = 0;
		while (start < s.length()) {
			int end = s.indexOf(d, start);
			if (end == -1) {
				results.add(s.substring(start));
				break;
			}

			if (end == start) {
				results.add("");
			} else {
				results.add(s.substring(start, end));
			}
			start = end + 1;

			if (start < s.length()) {
				continue;
			}

			// The delimiter was the last character, so an empty token follows it.
			if (end == s.length() - 1) {
				results.add("");
			}
			break;
		}
	}

	/**
	 * Splits the string on the whitespace. Treats quoting characters (" and ') as
	 * demarcs so that whitespace between them is ignored.
	 */
	public static List<String> splitAtWhitespace(String str) {
		List<String> group = new ArrayList<String>();

		int i = 0;
		char inEsc = '\0';
		boolean escaping = false;
		boolean consumeSpace = false;
		StringBuilder buf = new StringBuilder();

		while (i < str.length()) {
			char ch = str.charAt(i);

			if (escaping) {
				switch (ch) {
				case ' ':
					buf.append(' ');
					break;
				case 't':
					buf.append('\t');
					break;
				case 'n':
					buf.append('\n');
					break;
				case 'r':
					buf.append('\r');
					break;
				case '\'':
					buf.append('\'');
					break;
				case '"':
					buf.append('"');
					break;
				case '\\':
					buf.append('\\');
					break;
				default:
					throw new IllegalArgumentException("Illegal escape sequence \\" + ch);
				}

				escaping = false;
			} else {
				if (ch == '\\') {
					escaping = true;
				} else if (ch == '\'' || ch == '"') {
					if (inEsc == '\0') {
						inEsc = ch;
					} else {
						inEsc = '\0';
					}
				} else {
					if (inEsc != '\0') {
						buf.append(ch);
					} else {
						if (Character.isWhitespace(ch)) {
							group.add(buf.toString());
							buf = new StringBuilder();
							consumeSpace = true;
						} else {
							buf.append(ch);
						}
					}
				}
			}

			i++;

			// Consume all extra spaces
			if (consumeSpace) {
				while (i < str.length() && Character.isWhitespace(str.charAt(i))) {
					i++;
				}
				consumeSpace = false;
			}
		}

		// Add the last string we were working on.
		String rest = buf.toString();
		if (!rest.isEmpty()) {
			group.add(rest);
		}

		return group;
	}

	/**
	 * Performs replaceAll correctly. This is used where replaceAll is made to be
	 * dangerous by containing regular expression characters.
	 */
	public static String replaceAll(String str, String find, String replace) {
		// An empty find would never advance start, so the input is returned unchanged.
		if (find.length() == 0) {
			return str;
		}

		StringBuilder buf = new StringBuilder();
		int findLen = find.length();
		int start = 0;
		int end;
		for (end = str.length(); start < end;) {
			int index = str.indexOf(find, start);
			if (-1 == index) {
				buf.append(str.substring(start));
				break;
			}

			buf.append(str.substring(start, index));
			buf.append(replace);
			start = index + findLen;
		}

		return buf.toString();
	}

	/**
	 * Returns each distinct name between start and end markers. For "${a} ${b} ${a}" with "${" and
	 * "}" it returns {a, b}. The end marker is searched from the start marker's position.
	 */
	public static Set<String> findAllVars(String str, String start, String end) {
		Set<String> vars = new HashSet<String>();
		int i = 0;
		while (i < str.length()) {
			int s = str.indexOf(start, i);
			if (s != -1) {
				int e = str.indexOf(end, s);
				vars.add(str.substring(s + start.length(), e));
				i = e + 1;
			} else {
				i = str.length();
			}
		}
		return vars;
	}
}
