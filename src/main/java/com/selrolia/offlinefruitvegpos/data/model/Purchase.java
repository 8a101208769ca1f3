/*
 * Maps one purchase record to an ORMLite table: a bill number, a grand total, a payment date and a
 * vendor link, plus a lazy collection of the PurchaseProduct rows that point back to it. ORMLite
 * fills the fields when it reads a row, and the getters and setters only pass values through, with
 * no checks or derived values.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class Purchase extends BaseEntity implements Serializable {

	/**
	 * Kept fixed so that instances serialized earlier still deserialize; a different value makes
	 * them fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 8299465263684035069L;

	public static final String PBILLID_FIELD = "pbill_id";

	@DatabaseField(columnName = PBILLID_FIELD, defaultValue = "0")
	private int billidp;
	public static final String PGRAND_TOTAL_FIELD = "pgrand_total";

	@DatabaseField(columnName = PGRAND_TOTAL_FIELD, defaultValue = "0")
	private double grandTotalp;
	public static final String PPAYMENT_DATE_FIELD = "ppayment_date";

	@DatabaseField(columnName = PPAYMENT_DATE_FIELD)
	private Date paymentDatep;
	
	public static final String VENDOR_FIELD = "vendor";

    /**
     * Lazy: ORMLite fills this when a Purchase is read through its DAO, and each iteration queries
     * the PurchaseProduct rows whose purchase column holds this id, so it needs an open
     * connection.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<PurchaseProduct> purchaseProductCollection;
    
    /**
     * Only the vendor id is stored here; auto-refresh loads the full Vendor with an extra query on
     * each read.
     */
    @DatabaseField(columnName = VENDOR_FIELD, foreign = true, foreignAutoRefresh = true)
    private Vendor vendorForeignp;


	public int getBillidp() {
		return billidp;
	}

	public void setBillidp(int billidp) {
		this.billidp = billidp;
	}

	public double getGrandTotalp() {
		return grandTotalp;
	}

	public void setGrandTotalp(double grandTotalp) {
		this.grandTotalp = grandTotalp;
	}

	public Date getPaymentDatep() {
		return paymentDatep;
	}

	public void setPaymentDatep(Date paymentDatep) {
		this.paymentDatep = paymentDatep;
	}


	public Vendor getVendorForeignp() {
		return vendorForeignp;
	}

	public void setVendorForeignp(Vendor vendorForeignp) {
		this.vendorForeignp = vendorForeignp;
	}


	public ForeignCollection<PurchaseProduct> getPurchaseProductCollection() {
		return purchaseProductCollection;
	}

	public void setPurchaseProductCollection(ForeignCollection<PurchaseProduct> purchaseProductCollection) {
		this.purchaseProductCollection = purchaseProductCollection;
	}

}
