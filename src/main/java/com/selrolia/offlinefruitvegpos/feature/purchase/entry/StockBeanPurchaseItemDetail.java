/*
 * Holds one line of the purchase list: product id, long and short name, category, base unit,
 * quantity, per-unit rate and line total. Its getters and setters are plain and do no checking.
 * The quick-key code finds entries by short name, ignoring case, and fills quantity, rate and
 * total from the entry dialog.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.entry;

public class StockBeanPurchaseItemDetail {

	int  sbItemId;
	String sbItemLongName,sbItemshortName,categoryName,sbbaseunit;
	double sbItemQty;
	double sbItemPrice;
	/**
	 * The total is stored, not computed from quantity and rate, so it keeps whatever value the
	 * dialog supplied.
	 */
	double sbItemTotalPrice;


	public String getSbbaseunit() {
		return sbbaseunit;
	}

	public void setSbbaseunit(String sbbaseunit) {
		this.sbbaseunit = sbbaseunit;
	}

	public int getSbItemId() {
		return sbItemId;
	}

	public void setSbItemId(int sbItemId) {
		this.sbItemId = sbItemId;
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


}
