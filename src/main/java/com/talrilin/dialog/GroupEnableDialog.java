/*
 * A dialog that shows the message given at construction and closes when its OK view is clicked.
 * The message is kept in a field because the text view exists only after onCreate has set the
 * layout.
 */
package com.talrilin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrilin.R;

/**
 * Tells that a group cannot be opened, with the server's message; OK closes it.
 */
public class GroupEnableDialog extends Dialog implements View.OnClickListener {

	private String mMessage;

	public GroupEnableDialog(Context context, int themeResId, String message) {
		super(context, themeResId);
		mMessage = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_group_enable);
		((TextView) findViewById(R.id.dialog_group_enable_message)).setText(mMessage);
		findViewById(R.id.dialog_group_enable_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

}
