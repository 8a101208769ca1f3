/*
 * Maps a store customer to an ORMLite table with name, mobile, email, tag, balance and creation
 * date. The four text getters turn a null field into an empty string, so callers can compare or
 * display them without null checks, while the setters store whatever they are given, null
 * included.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable()
public class StoreCustomer extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 4127730918263345120L;


	public static final String NAME_FIELD = "sc_name";

	@DatabaseField(columnName = NAME_FIELD, defaultValue = "")
	private String name;

	public static final String MOBILE_FIELD = "sc_mobile";

	@DatabaseField(columnName = MOBILE_FIELD, defaultValue = "")
	private String mobile;

	public static final String EMAIL_FIELD = "sc_email";

	@DatabaseField(columnName = EMAIL_FIELD, defaultValue = "")
	private String email;

	public static final String NFC_FIELD = "sc_nfc_tag";

	@DatabaseField(columnName = NFC_FIELD, defaultValue = "")
	private String nfcTag;

	public static final String BALANCE_FIELD = "sc_balance";

	/**
	 * A primitive double, so an unset balance reads as 0.0, never null.
	 */
	@DatabaseField(columnName = BALANCE_FIELD, defaultValue = "0")
	private double balance;

	public static final String CREATED_FIELD = "sc_created";

	/**
	 * No default and no null mapping in its getter, so getCreated returns null until a date is
	 * set.
	 */
	@DatabaseField(columnName = CREATED_FIELD)
	private Date created;

	public String getName() {
		// Read into a local once, so the null check and the return use the same value; a name that
		// was never set returns an empty string rather than null.
		String name = this.name;
		return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		String mobile = this.mobile;
		return mobile == null ? "" : mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		String email = this.email;
		return email == null ? "" : email;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	public String getNfcTag() {
		String nfcTag = this.nfcTag;
		return nfcTag == null ? "" : nfcTag;
	}

	/**
	 * @param nfcTag
	 *            the nfcTag to set
	 */
	public void setNfcTag(String nfcTag) {
		this.nfcTag = nfcTag;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}


}
