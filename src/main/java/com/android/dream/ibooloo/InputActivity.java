/*
 * Provides a one-field text editor that returns its text to the caller. The caller passes initial
 * text under MESSAGE and may set INTENT_KEY_IS_VERIFY and INTENT_KEY_IS_EMAIL to choose
 * validation. OK returns RESULT_OK with the text under the same MESSAGE key. Back finishes without
 * setting a result, so the caller gets RESULT_CANCELED.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.dream.ibooloo.utils.Utils;

public class InputActivity extends RootActivity implements View.OnClickListener {
	public static String MESSAGE = "message";
	public static String INTENT_KEY_IS_VERIFY = "is_verify";
	public static String INTENT_KEY_IS_EMAIL = "is_email";
	private TextView mTextViewBack;
	private TextView mTextViewOk;
	private EditText mEditTextMessage;
	private String message = "";
	private boolean isInputVerify = false;
	private boolean isInputEmail = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_activity);
		try {
			// Null when the caller sends no MESSAGE extra.
			message = getIntent().getStringExtra(MESSAGE);
			isInputVerify = getIntent().getBooleanExtra(INTENT_KEY_IS_VERIFY,
					false);
			isInputEmail = getIntent().getBooleanExtra(INTENT_KEY_IS_EMAIL,
					false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initViews();
	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewOk = (TextView) findViewById(R.id.textview_ok);
		mEditTextMessage = (EditText) findViewById(R.id.edittext_message);
		// A null or empty message leaves the field blank.
		if (message != null && !"".equals(message)) {
			mEditTextMessage.setText(message);
		}

		mTextViewBack.setOnClickListener(this);
		mTextViewOk.setOnClickListener(this);
		try {
			// Puts the cursor after the prefilled text; when message is null, length() throws, the
			// catch logs it and the cursor stays where it is.
			mEditTextMessage.setSelection(message.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;
		case R.id.textview_ok:
			// Validation applies only with INTENT_KEY_IS_VERIFY: the email format if
			// INTENT_KEY_IS_EMAIL is set, the label format otherwise. The trimmed text is checked
			// and then returned.
			if (isInputVerify) {
				String msg = mEditTextMessage.getText().toString().trim();
				if (isInputEmail) {
					if (!Utils.isEmailAdressFormat(msg)) {
						Utils.showTost(this, "邮箱格式错误");
						return;
					}
				} else {
					if (!Utils.isLabelFormat(msg)) {
						Utils.showTost(this, "只能输入中英文、数字和-_~");
						return;
					}
				}
			}
			Intent intent = new Intent();
			// Unverified input is returned exactly as typed, surrounding spaces included.
			intent.putExtra(MESSAGE, isInputVerify ? mEditTextMessage.getText().toString().trim() : mEditTextMessage.getText().toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
	}
}
