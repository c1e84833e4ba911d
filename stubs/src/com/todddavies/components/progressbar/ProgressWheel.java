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
	private boolean spinning;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void spin() {
		spinning = true;
	}

	public void stopSpinning() {
		spinning = false;
	}

	public boolean isSpinning() {
		return spinning;
	}
}
