package com.selrolia.offlinefruitvegpos.feature.purchase.entry;

/**
 * One bill line shown by itemListPP: item name, quantity, rate and line value.
 */
class itemDescriptionPP {
    String item;
    double qty;
    double rate;
    double value;

    public String getItem() {
        return item;
    }

    public double getQty() {
        return qty;
    }

    public double getRate() {
        return rate;
    }

    public double getValue() {
        return value;
    }
}
