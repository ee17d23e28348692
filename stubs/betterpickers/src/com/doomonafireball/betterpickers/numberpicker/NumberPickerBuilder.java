/*
 * Stand-in for the number picker library that DialogNumber calls (no served package has these
 * members): it collects the picker's settings and shows NumberPickerDialogFragment.
 */
package com.doomonafireball.betterpickers.numberpicker;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

public class NumberPickerBuilder {
	private final Bundle args = new Bundle();
	private FragmentManager manager;

	public NumberPickerBuilder() {
		args.putInt("decimalVisibility", View.VISIBLE);
		args.putInt("plusMinusVisibility", View.VISIBLE);
		args.putInt("minNumber", Integer.MIN_VALUE);
		args.putInt("maxNumber", Integer.MAX_VALUE);
	}

	public NumberPickerBuilder setReference(int reference) {
		args.putInt("reference", reference);
		return this;
	}

	public NumberPickerBuilder setMinNumber(int minNumber) {
		args.putInt("minNumber", minNumber);
		return this;
	}

	public NumberPickerBuilder setMaxNumber(int maxNumber) {
		args.putInt("maxNumber", maxNumber);
		return this;
	}

	public NumberPickerBuilder setMaxDecimal(int maxDecimal) {
		args.putInt("maxDecimal", maxDecimal);
		return this;
	}

	public NumberPickerBuilder setFragmentManager(FragmentManager fragmentManager) {
		manager = fragmentManager;
		return this;
	}

	public NumberPickerBuilder setDecimalVisibility(int visibility) {
		args.putInt("decimalVisibility", visibility);
		return this;
	}

	public NumberPickerBuilder setPlusMinusVisibility(int visibility) {
		args.putInt("plusMinusVisibility", visibility);
		return this;
	}

	public NumberPickerBuilder setStartNumber(String startNumber) {
		args.putString("startNumber", startNumber);
		return this;
	}

	public NumberPickerBuilder setTitleText(String titleText) {
		args.putString("titleText", titleText);
		return this;
	}

	public NumberPickerBuilder setDialogIcon(int iconResId) {
		args.putInt("dialogIcon", iconResId);
		return this;
	}

	public NumberPickerBuilder setLabelText(String labelText) {
		args.putString("labelText", labelText);
		return this;
	}

	public NumberPickerBuilder setStyleResId(int styleResId) {
		args.putInt("styleResId", styleResId);
		return this;
	}

	/**
	 * This show has no checks, unlike the library's show, which logs an error and shows nothing
	 * when setFragmentManager or setStyleResId was not called.
	 */
	public void show() {
		NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
		fragment.setArguments(args);
		fragment.show(manager, "number_picker_dialog");
	}
}
