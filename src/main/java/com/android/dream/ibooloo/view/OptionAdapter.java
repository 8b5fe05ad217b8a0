package com.android.dream.ibooloo.view;

import java.util.List;

public class OptionAdapter implements WheelAdapter {
	/**
	 * Static, so each new instance replaces the items seen by all adapters and
	 * WheelOptionMain.getChosenOption.
	 */
	public static String[] items;
	public OptionAdapter(){}
	
	public OptionAdapter(List<String> s) {
		items = new String[s.size()];
		for (int i = 0; i < s.size(); i++) {
			items[i] = s.get(i);
		}
	}
	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public int getMaximumLength() {
		return 0;
	}

	@Override
	public String getItem(int index) {
		return items[index];
	}

}
