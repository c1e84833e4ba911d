/*
 * Stand-in for Todd Davies' ProgressWheel (not served): a round progress view with a text in its
 * middle. It shows the text; spinning is not drawn.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class ProgressWheel extends TextView {
	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void spin() {
	}
}
