/*
 * Stand-in for the colour picker dialog of margaritov's ColorPickerPreference (not served by any
 * registry here): a dialog with sliders for alpha, red, green and blue (alpha only when asked
 * for), a preview, an optional hex field, and OK, which reports the colour.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private final SeekBar[] channels = new SeekBar[4];
	private final View preview;
	private final EditText hex;
	private OnColorChangedListener listener;
	private int color;

	/**
	 * Picks colours with one slider for each ARGB channel, unlike margaritov's dialog, which shows
	 * a hue bar, a saturation and value square, and old and new colour panels.
	 */
	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		color = initialColor;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		preview = new View(context);
		root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
		int[] values = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 4; i++) {
			channels[i] = new SeekBar(context);
			channels[i].setMax(255);
			channels[i].setProgress(values[i]);
			channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser) {
						setColor(Color.argb(channels[0].getProgress(), channels[1].getProgress(),
								channels[2].getProgress(), channels[3].getProgress()));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			root.addView(channels[i]);
		}
		channels[0].setVisibility(View.GONE);
		hex = new EditText(context);
		hex.setVisibility(View.GONE);
		hex.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int parsed = Color.parseColor("#" + s);
					if (parsed != color) {
						setColor(parsed);
					}
				} catch (IllegalArgumentException e) {
					// not a colour yet
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		root.addView(hex);
		setView(root);
		// Reports the colour through an OK button, where the library's dialog reports it when the
		// new colour panel is tapped.
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onColorChanged(color);
				}
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		setColor(color);
	}

	private void setColor(int newColor) {
		color = newColor;
		preview.setBackgroundColor(color);
		int[] values = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 4; i++) {
			channels[i].setProgress(values[i]);
		}
		String text = String.format("%08X", color);
		if (!text.equalsIgnoreCase(hex.getText().toString())) {
			hex.setText(text);
		}
	}

	public int getColor() {
		return color;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setAlphaSliderVisible(boolean visible) {
		channels[0].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setHexValueEnabled(boolean enabled) {
		hex.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("color", color);
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		setColor(savedInstanceState.getInt("color", color));
	}
}
