package com.selrolia.offlinefruitvegpos.feature.sell.current;

/**
 * One bill line shown by itemList: item name, quantity, rate and line value.
 */
class itemDescription {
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
