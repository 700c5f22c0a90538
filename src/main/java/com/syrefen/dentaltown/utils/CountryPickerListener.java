package com.syrefen.dentaltown.utils;

/**
 * Receives the chosen country name and code.
 */
public interface CountryPickerListener {
	void onSelectCountry(String name, String code);
}
