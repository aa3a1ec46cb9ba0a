/*
 * Shows the add-printers screen by inflating its layout when the activity is created, with no
 * further logic.
 */
package net.mirivex.printservice;

import android.app.Activity;
import android.os.Bundle;

public class AddPrintersActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_printers);
	}
}
