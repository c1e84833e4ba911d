/*
 * Part of the stand-in for the app's web server: the little JSON it reads (flat objects of
 * strings and numbers, as the chat frames are) and writes (maps, lists, strings, numbers).
 */
package calorixserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	static Map<String, String> parseFlat(String text) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		int i = text.indexOf('{') + 1;
		while (true) {
			i = skip(text, i);
			if (text.charAt(i) == '}') {
				return result;
			}
			int[] end = new int[1];
			String key = string(text, i, end);
			i = skip(text, end[0]);
			i = skip(text, i + 1); // ':'
			String value;
			if (text.charAt(i) == '"') {
				value = string(text, i, end);
				i = end[0];
			} else {
				// A value that is not a string is kept as its raw text up to the next comma, brace
				// or whitespace, so numbers, true and null come back unparsed, and a nested object
				// or array is not read as JSON would read it.
				int j = i;
				while (",} \n\r\t".indexOf(text.charAt(j)) < 0) {
					j++;
				}
				value = text.substring(i, j);
				i = j;
			}
			result.put(key, value);
			i = skip(text, i);
			if (text.charAt(i) == ',') {
				i++;
			}
		}
	}

	private static int skip(String t, int i) {
		while (Character.isWhitespace(t.charAt(i))) {
			i++;
		}
		return i;
	}

	private static String string(String t, int i, int[] end) {
		StringBuilder b = new StringBuilder();
		for (i++; t.charAt(i) != '"'; i++) {
			char c = t.charAt(i);
			if (c == '\\') {
				c = t.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(t.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				} else if (c == 'r') {
					c = '\r';
				} else if (c == 'b') {
					c = '\b';
				} else if (c == 'f') {
					c = '\f';
				}
			}
			b.append(c);
		}
		end[0] = i + 1;
		return b.toString();
	}

	static String write(Object value) {
		StringBuilder b = new StringBuilder();
		write(value, b);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object value, StringBuilder b) {
		if (value instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				if (!first) {
					b.append(',');
				}
				first = false;
				write(e.getKey(), b);
				b.append(':');
				write(e.getValue(), b);
			}
			b.append('}');
		} else if (value instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<Object>) value) {
				if (!first) {
					b.append(',');
				}
				first = false;
				write(o, b);
			}
			b.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			b.append(value);
		} else if (value == null) {
			b.append("null");
		} else {
			b.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		}
	}
}
