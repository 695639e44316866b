// Stand-in for the wheel picker's adapter interface: the items a WheelView shows.
package com.contrarywind.adapter;

public interface WheelAdapter {

    int getItemsCount();

    Object getItem(int index);
}
