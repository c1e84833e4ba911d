package mobi.melvivex.calorix.util;

import android.text.Html;

/**
 * Bodies of the system chat (user -2) come as HTML; the chat shows them as plain text.
 */
public class BodyTextUtils {

	public static String processBody(String body) {
		return Html.fromHtml(body).toString().trim();
	}

	/**
	 * A picture message's body is its source in a body element, then the picture's HTML
	 * (ChatFragment.send): the message shows the picture alone.
	 */
	public static String messageHtml(String body) {
		return body.replaceFirst("^<body>[^<]*</body>(?=<html>)", "");
	}
}
