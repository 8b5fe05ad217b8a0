/*
 * Shows a confirmation dialog with a title, a read-only message and OK and cancel text views, and
 * reports the choice to an optional IDialogEvent. The constructor builds the layout, fills in the
 * texts and registers this object as the click listener. OK passes the message text back as a
 * one-element array to doEvent, cancel calls doCancelEvent, and both then dismiss the dialog.
 */
package com.android.dream.ibooloo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.dream.ibooloo.R;

public class TextViewAlertDialog extends Dialog implements
		android.view.View.OnClickListener {
	
	private TextView tvCancel,tvOk,tvTitle,tvMessage;
	private IDialogEvent event;
	
	public TextViewAlertDialog(Context context,String sTitle,String sMessage,IDialogEvent event) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.textview_dialog);
		this.event = event;
		tvTitle = (TextView) this.findViewById(R.id.textview_title);
		tvOk = (TextView) this.findViewById(R.id.textview_ok);
		tvCancel = (TextView) this.findViewById(R.id.textview_cancel);
		tvMessage = (TextView) this.findViewById(R.id.textview_message);
		tvTitle.setText(sTitle);
		tvMessage.setText(sMessage);
		tvCancel.setOnClickListener(this);
		tvOk.setOnClickListener(this);
		setCanceledOnTouchOutside(true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_cancel:
			if (event != null) {
				event.doCancelEvent();
			}
			TextViewAlertDialog.this.dismiss();
			break;
		case R.id.textview_ok:
			if (event != null) {
				event.doEvent(new String[]{tvMessage.getText().toString()});
			}
			TextViewAlertDialog.this.dismiss();
			break;
		}
		
	}
}
