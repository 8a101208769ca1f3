/*
 * Holds one running total, starting at zero, behind a plain getter and setter.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.entry;

class StockBeanTotalPP {

	private double tot=0;

	public double getTot() {
		return tot;
	}

	public void setTot(double tot) {
		this.tot = tot;
	}
}
