/*
 * Callbacks a dialog uses to hand back confirmed text or report cancellation.
 */
package com.android.dream.ibooloo.view;

public interface IDialogEvent {
	void doEvent(String[] contents);
	void doCancelEvent();
	
}
