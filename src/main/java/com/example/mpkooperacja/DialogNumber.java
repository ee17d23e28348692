/*
 * Shows a number picker for the row at the static index position, limited to whole numbers from 0
 * up to that row's max and starting at its current value. A confirmed number is written back into
 * the shared adapter list, MainActivity's adapter is told to redraw, and the activity closes.
 * Cancelling only closes it.
 */
package com.example.mpkooperacja;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;

public class DialogNumber extends FragmentActivity implements
		NumberPickerDialogFragment.NumberPickerDialogHandler {
	private AlertDialog dialog;
	public static int position = 0;

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogview = inflater.inflate(R.layout.dialog_number, null);
		// The reference is the row index; the picker hands it back in the callbacks, so writes
		// reach this row even if position later changes.
		NumberPickerBuilder npb = new NumberPickerBuilder().setReference(position)
				.setMinNumber(0)
				.setMaxNumber(CustomAdapter.detArrayList.get(position).max)
				.setMaxDecimal(0)
				.setFragmentManager(getSupportFragmentManager())
				.setDecimalVisibility(View.GONE)
				.setPlusMinusVisibility(View.GONE)
				.setStartNumber(CustomAdapter.detArrayList.get(position).val)
				.setTitleText(CustomAdapter.detArrayList.get(position).txt)
				.setDialogIcon(R.drawable.ic_launcher)
				.setLabelText(getString(R.string.unit_details))
				.setStyleResId(R.style.BetterPickersDialogFragment);

		builder.setView(dialogview).setCancelable(true);
		dialog = builder.create();
		dialog.show();

		npb.show();
	}

	/**
	 * Dismisses the backing dialog before finishing so it does not outlive the activity.
	 */
	private void EndActivity() {
		dialog.dismiss();
		finish();
	}

	@Override
	public void onDialogNumberSet(int reference, int number, double decimal,
			boolean isNegative, double fullNumber) {
		// Writes the value as text, so 3 is stored as "3", matching how Details keeps val.
		CustomAdapter.detArrayList.get(reference).val = "" + number;
		MainActivity.detailsAdapter.notifyDataSetChanged();
		EndActivity();
	}

	@Override
	public void onDialogCanceled(int reference) {
		EndActivity();
	}
}
