/*
 * Mutable record for one line of the current sale ticket, shared by reference between the ticket
 * list and its adapter, which read and rewrite it through these accessors. The money fields relate
 * as sbItemTotalPrice = sbItemQty × sbItemPrice, with sbItemTaxTotal derived from that total and
 * the sbItemTax percentage, and pricemain keeping the pre-discount unit price to compare against.
 */
package com.selrolia.offlinefruitvegpos.feature.sell.current;

public class StockBeanSellItemDetail {
    int sbItemprid;
    String itemcode;
    /**
     * Pre-discount unit price; 0 means none is recorded, and the adapter then shows no discount.
     */
    double pricemain;
    String categoryName;
    double sbItemQty;
    String sbItemshortName;
    String sbItemLongName;
    /**
     * Unit price currently charged; it drops below pricemain after a discount.
     */
    double sbItemPrice;
    double sbItemTotalPrice;
    /**
     * Tax amount in currency, e.g. 0.42 for a total of 8.50 at rate 5, truncated to cents by the
     * callers.
     */
    double sbItemTaxTotal;
    /**
     * Tax rate as a percentage, not a fraction: 5 means five percent.
     */
    double sbItemTax;
    /**
     * Unit label; weight names such as kg take the quantity dialog path, other non-blank names get
     * ±1 steppers.
     */
    String baseunitName;



    public String getItemcode() {
        return itemcode;
    }

    public void setItemcode(String itemcode) {
        this.itemcode = itemcode;
    }

    public String getBaseunitName() {
        return baseunitName;
    }

    public void setBaseunitName(String baseunitName) {
        this.baseunitName = baseunitName;
    }

    public int getSbItemprid() {
        return sbItemprid;
    }

    public void setSbItemprid(int sbItemprid) {
        this.sbItemprid = sbItemprid;
    }

    public double getPricemain() {
        return pricemain;
    }

    public void setPricemain(double pricemain) {
        this.pricemain = pricemain;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public double getSbItemQty() {
        return sbItemQty;
    }

    public void setSbItemQty(double sbItemQty) {
        this.sbItemQty = sbItemQty;
    }

    public String getSbItemshortName() {
        return sbItemshortName;
    }

    public void setSbItemshortName(String sbItemshortName) {
        this.sbItemshortName = sbItemshortName;
    }

    public String getSbItemLongName() {
        return sbItemLongName;
    }

    public void setSbItemLongName(String sbItemLongName) {
        this.sbItemLongName = sbItemLongName;
    }

    public double getSbItemPrice() {
        return sbItemPrice;
    }

    public void setSbItemPrice(double sbItemPrice) {
        this.sbItemPrice = sbItemPrice;
    }

    public double getSbItemTotalPrice() {
        return sbItemTotalPrice;
    }

    public void setSbItemTotalPrice(double sbItemTotalPrice) {
        this.sbItemTotalPrice = sbItemTotalPrice;
    }

    public double getSbItemTaxTotal() {
        return sbItemTaxTotal;
    }

    public void setSbItemTaxTotal(double sbItemTaxTotal) {
        this.sbItemTaxTotal = sbItemTaxTotal;
    }

    public double getSbItemTax() {
        return sbItemTax;
    }

    public void setSbItemTax(double sbItemTax) {
        this.sbItemTax = sbItemTax;
    }
}
