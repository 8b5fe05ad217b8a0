/*
 * Shows a dialog with a title, an editable field and OK and cancel text views, and reports the
 * user's choice to an optional IDialogEvent. Both constructors build the same layout and register
 * this object as the click listener; the second also prefills the field. OK sends the field's text
 * as a one-element array to doEvent, cancel calls doCancelEvent, and both then dismiss the dialog.
 */
package com.android.dream.ibooloo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.dream.ibooloo.R;

public class EditTextAlertDialog extends Dialog implements
		android.view.View.OnClickListener {
	
	private TextView tvCancel,tvOk,tvTitle;
	private EditText etMessage;
	private IDialogEvent event;
	
	
	public EditTextAlertDialog(Context context,String sTitle,String sHint,IDialogEvent event) {
		super(context, R.style.MyDialog);
		// setContentView must run before findViewById, since the views are looked up inside this
		// layout.
		setContentView(R.layout.edittext_dialog);
		this.event = event;
		tvTitle = (TextView) this.findViewById(R.id.textview_title);
		tvOk = (TextView) this.findViewById(R.id.textview_ok);
		tvCancel = (TextView) this.findViewById(R.id.textview_cancel);
		etMessage = (EditText) this.findViewById(R.id.edittext_message);
		tvTitle.setText(sTitle);
		etMessage.setHint(sHint);
		tvCancel.setOnClickListener(this);
		tvOk.setOnClickListener(this);
		// Touching outside closes the dialog without calling either callback.
		setCanceledOnTouchOutside(true);
	}
	
	public EditTextAlertDialog(Context context,String sTitle,String sHint,String sMessage,IDialogEvent event) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.edittext_dialog);
		this.event = event;
		tvTitle = (TextView) this.findViewById(R.id.textview_title);
		tvOk = (TextView) this.findViewById(R.id.textview_ok);
		tvCancel = (TextView) this.findViewById(R.id.textview_cancel);
		etMessage = (EditText) this.findViewById(R.id.edittext_message);
		tvTitle.setText(sTitle);
		etMessage.setHint(sHint);
		etMessage.setText(sMessage);
		tvCancel.setOnClickListener(this);
		tvOk.setOnClickListener(this);
		setCanceledOnTouchOutside(true);
		// A null sMessage makes length() throw; the exception is caught and printed, and the
		// cursor is left where setText put it.
		try {
			etMessage.setSelection(sMessage.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_cancel:
			if (event != null) {
				event.doCancelEvent();
			}
			EditTextAlertDialog.this.dismiss();
			break;
		case R.id.textview_ok:
			if (event != null) {
				event.doEvent(new String[]{etMessage.getText().toString()});
			}
			EditTextAlertDialog.this.dismiss();
			break;
		}
		
	}
}
