/*
 * Stand-in for the number picker library that DialogNumber calls: a dialog with the title, icon
 * and label that NumberPickerBuilder was given and a number entry that takes values from its
 * minimum to its maximum. OK hands the number to the activity, Cancel tells it nothing was set.
 */
package com.doomonafireball.betterpickers.numberpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

public class NumberPickerDialogFragment extends DialogFragment {

	public interface NumberPickerDialogHandler {
		void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber);

		void onDialogCanceled(int reference);
	}

	private EditText input;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int inputType = InputType.TYPE_CLASS_NUMBER;
		if (args.getInt("decimalVisibility") == View.VISIBLE)
			inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		if (args.getInt("plusMinusVisibility") == View.VISIBLE)
			inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		// A plain EditText with the id android.R.id.edit takes the place of the library's keypad,
		// so the number can be typed in directly.
		input = new EditText(getActivity());
		input.setId(android.R.id.edit);
		input.setInputType(inputType);
		input.setText(args.getString("startNumber"));
		input.selectAll();
		TextView label = new TextView(getActivity());
		label.setText(args.getString("labelText"));
		LinearLayout layout = new LinearLayout(getActivity());
		layout.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
		layout.addView(label);
		return new AlertDialog.Builder(getActivity(), args.getInt("styleResId"))
				.setTitle(args.getString("titleText"))
				.setIcon(args.getInt("dialogIcon"))
				.setView(layout)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler().onDialogCanceled(getArguments().getInt("reference"));
					}
				})
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// OK is handled here, so that a number out of range leaves the dialog open.
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setNumber();
					}
				});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		handler().onDialogCanceled(getArguments().getInt("reference"));
	}

	private void setNumber() {
		Bundle args = getArguments();
		BigDecimal full;
		try {
			full = new BigDecimal(input.getText().toString().trim());
		} catch (NumberFormatException e) {
			full = null;
		}
		if (full == null || full.stripTrailingZeros().scale() > args.getInt("maxDecimal")
				|| full.compareTo(BigDecimal.valueOf(args.getInt("minNumber"))) < 0
				|| full.compareTo(BigDecimal.valueOf(args.getInt("maxNumber"))) > 0) {
			input.setError(args.getInt("minNumber") + " - " + args.getInt("maxNumber"));
			return;
		}
		int number = full.intValue();
		dismiss();
		handler().onDialogNumberSet(args.getInt("reference"), number,
				full.subtract(BigDecimal.valueOf(number)).abs().doubleValue(), full.signum() < 0, full.doubleValue());
	}

	private NumberPickerDialogHandler handler() {
		return (NumberPickerDialogHandler) getActivity();
	}
}
