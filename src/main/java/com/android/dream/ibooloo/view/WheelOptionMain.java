/*
 * Shows a bottom popup holding a WheelView filled with a list of strings, and reads back the
 * selected entry. The popup and its content view must be supplied, through the two-argument
 * constructor or the setters, before showOptionPicker runs. That method finds the wheel in the
 * view, gives it an adapter and shows the popup. The getters for the chosen option and position
 * use the wheel that call stored, so they work only afterwards.
 */
package com.android.dream.ibooloo.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.android.dream.ibooloo.R;

import java.util.List;

public class WheelOptionMain {

	private View view;
	private WheelView wheel;
	private PopupWindow popupWindow;

	public WheelOptionMain() {
	}
	public PopupWindow getPopupWinddow(){
		return popupWindow;
	}
	
	public void setPopupWinddow(PopupWindow popupWinddow){
		popupWindow = popupWinddow;
	}
	public View getView(){
		return view;
	}
	
	public void setView(View view) {
		this.view = view;
	}
	
	public WheelOptionMain(PopupWindow popupWinddow,View view){
		popupWindow = popupWinddow;
		this.view = view;
	}

	public void showOptionPicker(Context context,View parentView,List<String> options) {
		wheel = (WheelView) view.findViewById(R.id.month);
		wheel.setAdapter(new OptionAdapter(options));
		wheel.TEXT_SIZE = 20;
		popupWindow.setContentView(view);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Reads the static OptionAdapter.items, so it reflects the most recently built adapter. Call it
	 * only after showOptionPicker.
	 */
	public String getChosenOption() {
		StringBuffer sb = new StringBuffer();
		sb.append(OptionAdapter.items[wheel.getCurrentItem()]);
		return sb.toString();
	}
	public int getChoosePosition(){
		return wheel.getCurrentItem();
	}
	
}
