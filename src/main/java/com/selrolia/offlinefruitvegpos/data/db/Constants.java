/*
 * Holds two fixed public lookup arrays of strings: one of currency prefix labels and one of
 * country names sorted alphabetically after the first entry.
 */
package com.selrolia.offlinefruitvegpos.data.db;

/**
 * Constant data to keep region currency & Countries
 */

public class Constants {

    public static final String[] currency = {"", "Rs.", "\u20B9.", "$.", "\u20ac.", "\u00A3.", "\u00A5.", "RM.", "R.", "Fr."};
    public static final String[] COUNTRIES = new String[]{"", "Australia", "Canada", "China", "India", "Japan", "Malaysia", "Nepal", "New Zealand", "Pakistan", "Singapore", "South Africa", "Srilanka", "UAE", "UK", "US"};
}
