/*
 * Maps a vendor to an ORMLite table with name, mobile and address columns, each optional and
 * defaulting to an empty string in the schema. Purchase and PurchaseProduct store only a vendor id
 * and auto-refresh it into this object on read.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable()
public class Vendor extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 3684158492282297708L;

	/**
	 * The getters return the raw fields, so unlike StoreCustomer's they can return null; changing
	 * a column string renames the column and breaks the mapping to an existing table.
	 */
	public final static String VENDOR_NAME_FIELDnew = "vend_namenew";
	@DatabaseField(columnName = VENDOR_NAME_FIELDnew, canBeNull = true, defaultValue = "")
	private String vendNamenew;
	public final static String VENDOR_MOBILE_FIELDnew = "vend_mobilenew";
	@DatabaseField(columnName = VENDOR_MOBILE_FIELDnew, canBeNull = true, defaultValue = "")
	private String vendMobilenew;
	public final static String VENDOR_ADDRESS_FIELDnew = "vend_addressnew";
	@DatabaseField(columnName = VENDOR_ADDRESS_FIELDnew, canBeNull = true, defaultValue = "")
	private String vendaddressnew;

	public String getVendNamenew() {
		return vendNamenew;
	}

	public void setVendNamenew(String vendNamenew) {
		this.vendNamenew = vendNamenew;
	}

	public String getVendMobilenew() {
		return vendMobilenew;
	}

	public void setVendMobilenew(String vendMobilenew) {
		this.vendMobilenew = vendMobilenew;
	}

	public String getVendaddressnew() {
		return vendaddressnew;
	}

	public void setVendaddressnew(String vendaddressnew) {
		this.vendaddressnew = vendaddressnew;
	}


}
