/*
 * Opens a material-styled dialog titled "material" with a single OK button as soon as the activity
 * is created; the activity shows nothing else.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Shows a material dialog.
 */
public class test2Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new MaterialDialog.Builder(this)
				.title("material")
				.content("MaterialDialog")
				.positiveText("OK")
				.show();
	}

}
