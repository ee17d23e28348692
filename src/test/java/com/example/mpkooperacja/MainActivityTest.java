package com.example.mpkooperacja;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.etNrPracownika).getVisibility());
	}
}
