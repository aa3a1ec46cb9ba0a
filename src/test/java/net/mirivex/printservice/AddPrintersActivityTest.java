/*
 * Starts AddPrintersActivity through a full Robolectric setup and checks that exactly one view was
 * placed in the content frame, showing that its layout was set.
 */
package net.mirivex.printservice;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddPrintersActivityTest {
	@Test
	public void opensItsLayout() {
		AddPrintersActivity activity = Robolectric.buildActivity(AddPrintersActivity.class).setup().get();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
	}
}
