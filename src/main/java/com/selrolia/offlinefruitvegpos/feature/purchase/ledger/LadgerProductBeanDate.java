/*
 * Holds one product's ledger figures for one date: product id and name, and double amounts for
 * opening, purchase, sale, wastage, credit and debit adjustments, and opening and closing balance.
 * Each field has a getter and setter with no logic, and the fields are package-private, so code in
 * this package can also read or write them directly. Nothing here computes one figure from the
 * others.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.ledger;

public class LadgerProductBeanDate {
    /**
     * The date is kept as text, so nothing here parses or checks it, and any sorting or comparison
     * depends on the string format the caller supplies.
     */
    String ladger_date1;
    /**
     * Until set, the id is 0, the strings are null and every amount is 0.0.
     */
    int ladgerpr_id1;
    String ladgerpr_name1;
    double openinglad1;
    double purchaselad1;
    double salelad1;
    double wastagelad1;
    double adjustcreditlad1;
    double adjustdebitlad1;
    /**
     * Both balances are stored independently of the movement amounts, so changing purchase, sale,
     * wastage or an adjustment does not update either balance.
     */
    double prclose_bal1;
    double propen_bal1;

    public String getLadger_date1() {
        return ladger_date1;
    }

    public void setLadger_date1(String ladger_date1) {
        this.ladger_date1 = ladger_date1;
    }

    public int getLadgerpr_id1() {
        return ladgerpr_id1;
    }

    public void setLadgerpr_id1(int ladgerpr_id1) {
        this.ladgerpr_id1 = ladgerpr_id1;
    }

    public String getLadgerpr_name1() {
        return ladgerpr_name1;
    }

    public void setLadgerpr_name1(String ladgerpr_name1) {
        this.ladgerpr_name1 = ladgerpr_name1;
    }

    public double getOpeninglad1() {
        return openinglad1;
    }

    public void setOpeninglad1(double openinglad1) {
        this.openinglad1 = openinglad1;
    }

    public double getPurchaselad1() {
        return purchaselad1;
    }

    public void setPurchaselad1(double purchaselad1) {
        this.purchaselad1 = purchaselad1;
    }

    public double getAdjustcreditlad1() {
        return adjustcreditlad1;
    }

    public void setAdjustcreditlad1(double adjustcreditlad1) {
        this.adjustcreditlad1 = adjustcreditlad1;
    }

    public double getAdjustdebitlad1() {
        return adjustdebitlad1;
    }

    public void setAdjustdebitlad1(double adjustdebitlad1) {
        this.adjustdebitlad1 = adjustdebitlad1;
    }

    public double getSalelad1() {
        return salelad1;
    }

    public void setSalelad1(double salelad1) {
        this.salelad1 = salelad1;
    }

    public double getWastagelad1() {
        return wastagelad1;
    }

    public void setWastagelad1(double wastagelad1) {
        this.wastagelad1 = wastagelad1;
    }

    public double getPrclose_bal1() {
        return prclose_bal1;
    }

    public void setPrclose_bal1(double prclose_bal1) {
        this.prclose_bal1 = prclose_bal1;
    }

    public double getPropen_bal1() {
        return propen_bal1;
    }

    public void setPropen_bal1(double propen_bal1) {
        this.propen_bal1 = propen_bal1;
    }

}
