/*
 * Dialog with two modes: it either confirms deleting a given Member or collects an account to add.
 * The constructor only stores its arguments. onCreate inflates the layout, wires focus listeners
 * that swap the highlighted background between OK and Cancel, and shows one of two layout sections
 * depending on the mode. onClick reports the outcome through OnOkClickListener: the member id on
 * delete, the trimmed input on add, or a cancel callback. onKeyDown adjusts button highlighting
 * during D-pad navigation before falling through to the default handling.
 */
package com.talrilin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.talrilin.R;
import com.talrilin.activity.entry.Member;

public class MemberDialog extends Dialog implements android.view.View.OnClickListener{

	private TextView mText;
	private EditText mEd;
	private Button mOk;
	private Button mCancel;
	private OnOkClickListener mListener;
	private Context mContext;
	private LinearLayout mMessageLin;
	private LinearLayout mAddMemLin;//添加成员lin
	private boolean mIsDe=false;//是否删除
	private Member mMember;
	 AQuery aq;

	/**
	 * When isDe is true, the dialog asks to confirm deleting member, and member must be non-null.
	 * When false, it shows an input for adding an account.
	 */
	public MemberDialog(Context context, int theme,boolean isDe,Member member,OnOkClickListener l) {
		// Views do not exist until onCreate, so nothing here touches the layout.
		super(context, theme);
		mContext=context;
		mListener=l;
		mIsDe=isDe;
		mMember=member;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_member);
		mText = (TextView) findViewById(R.id.message);
		mEd=(EditText)findViewById(R.id.input_number);
		mOk = (Button) findViewById(R.id.btnOK);
		mCancel = (Button) findViewById(R.id.btnCancel);
		// Gaining focus highlights OK with lan and sets Cancel to butnc, and the Cancel listener
		// below does the reverse. Losing focus changes nothing, so the last focused button stays
		// highlighted.
		mOk.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mOk.setBackgroundResource(R.drawable.lan);
					mCancel.setBackgroundResource(R.drawable.butnc);
				}
			}
		});
	
		 mCancel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								mOk.setBackgroundResource(R.drawable.butnc);
								mCancel.setBackgroundResource(R.drawable.lan);
							}
						}
					});

		
		
		mMessageLin=(LinearLayout) findViewById(R.id.del_member_lin);
		mAddMemLin=(LinearLayout) findViewById(R.id.add_member_lin);
		// The delete mode shows the message section and hides the input section, and the add mode
		// does the opposite.
		if (mIsDe) {
			mMessageLin.setVisibility(View.VISIBLE);
			mAddMemLin.setVisibility(View.GONE);
			// show nickname, else mobile, else mail
			if (mMember.getNickname()==null||mMember.getNickname().equals("")) {
				if (mMember.getMobile()==null||mMember.getMobile().toString().equals("")) {
					mText.setText("是否删除："+mMember.getMail().toString());
				}else {
					mText.setText("是否删除："+mMember.getMobile().toString());
				}
			}else {
				mText.setText("是否删除："+mMember.getNickname().toString());
			}
		}else {
			mMessageLin.setVisibility(View.GONE);
			mAddMemLin.setVisibility(View.VISIBLE);
		}

		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			if (mListener != null) {
				// In delete mode the dialog closes before the callback runs. In add mode it stays
				// open, so the caller must dismiss it. With a null listener, OK does nothing at
				// all.
				if (mIsDe) {
					dismiss();
					mListener.onOkClick(mMember.getId());
					
				}else {
					// Input such as "  " trims to "", so it shows the toast and the dialog stays
					// open.
					if (!mEd.getText().toString().trim().equals("")&&mEd.getText().toString().trim()!=null) {
						mListener.onOkClick(mEd.getText().toString().trim());
					}else {
						Toast.makeText(mContext, "请输入账号", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
			break;
		case R.id.btnCancel:
			// Cancel always dismisses, even when no listener was given.
			dismiss();
			 
			if (mListener != null) {
				mListener.onCancelClick();
			}
			break;

		default:
			break;
		}
	}

	public interface OnOkClickListener {
		public abstract void onOkClick(String account);
		public abstract void onCancelClick();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// Pressing up while either button has focus resets both buttons to the plain butnc
			// background.
			if (mOk.hasFocus()||mCancel.hasFocus()) {
				mCancel.setBackgroundResource(R.drawable.butnc);
				mOk.setBackgroundResource(R.drawable.butnc);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Pressing down from the input field makes OK focusable, so focus can move onto it.
			if (mEd.hasFocus()) {
				mOk.setFocusable(true);
			}
			break;

		default:
			break;
		}
    	
		// Always delegates, so the default key handling still runs after the adjustments above.
		return super.onKeyDown(keyCode, event);
	}
}
