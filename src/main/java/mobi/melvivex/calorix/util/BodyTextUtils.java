package mobi.melvivex.calorix.util;

import android.text.Html;

/**
 * Bodies of the system chat (user -2) come as HTML; the chat shows them as plain text.
 */
public class BodyTextUtils {

	public static String processBody(String body) {
		return Html.fromHtml(body).toString().trim();
	}
}
