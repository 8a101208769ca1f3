/*
 * Plain holder for the ticket's summary figures: subtotal, tax total, discount value and discount
 * total, and the grand total, each starting at 0.00, with disctype starting at "P". It has no
 * logic of its own; callers set and read every field through its accessors.
 */
package com.selrolia.offlinefruitvegpos.feature.sell.current;

class StockBeanTotal {
    private double subtot=0.00;
    private double taxtot=0.00;
    private double disctot=0.00;
    private double disc=0.00;
    /**
     * The only field that starts with a non-zero default.
     */
    private String disctype="P";
    private double tot=0.00;

    public double getDisc() {
        return disc;
    }

    public void setDisc(double disc) {
        this.disc = disc;
    }

    public String getDisctype() {
        return disctype;
    }

    public void setDisctype(String disctype) {
        this.disctype = disctype;
    }

    public double getDisctot() {
        return disctot;
    }

    public void setDisctot(double disctot) {
        this.disctot = disctot;
    }

    public double getSubtot() {
        return subtot;
    }

    public void setSubtot(double subtot) {
        this.subtot = subtot;
    }

    public double getTaxtot() {
        return taxtot;
    }

    public void setTaxtot(double taxtot) {
        this.taxtot = taxtot;
    }

    public double getTot() {
        return tot;
    }

    public void setTot(double tot) {
        this.tot = tot;
    }
}
