package com.yb.loc.adapter;

import com.contrarywind.adapter.WheelAdapter;

import java.util.List;

/**
 * Adapts a List to the wheel picker. The list is held by reference, so later changes to it show up
 * in the wheel.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private List<T> items;

	public ArrayWheelAdapter(List<T> items) {
		this.items = items;
	}

	@Override
	public int getItemsCount(){
		// Throws NullPointerException if it was built with a null list.
		return items.size();
	}

	@Override
	public Object getItem(int index){
		// An out-of-range index returns an empty string instead of throwing.
		if (index >= 0 && index < items.size()) {
			return items.get(index);
		}
		return "";
	}


}
