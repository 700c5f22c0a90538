/*
 * Callback receiving the chosen entry's name and code from StateProvincePicker.
 */
package com.syrefen.dentaltown.utils;

public interface StateProvincePickerListener {
	void onSelectStateProvince(String name, String code);
}
