package com.syrefen.dentaltown.models;

/**
 * A state or province: its abbreviation, its name and the code of its country.
 */
public class StateProvince {

    private String code;
    private String name;
    private String countryCode;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
