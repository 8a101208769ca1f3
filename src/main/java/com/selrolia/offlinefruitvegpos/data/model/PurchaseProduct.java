/*
 * Maps one line of a purchase to an ORMLite table: item id, base unit, quantity, short and long
 * names, unit and total price, plus foreign links to a Vendor, the owning Purchase and a Category.
 * Purchase's lazy product collection matches on the purchase column, so a line saved without
 * setPurchaseForeign never shows up in that collection. Each foreign link stores only the other
 * row's id and is auto-refreshed into a full object on read.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable()
public class PurchaseProduct extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 6610629708206326071L;
	
	/**
	 * The public column-name constants let query code name columns; changing a string renames the
	 * column, so an existing table would no longer match the mapping.
	 */
	public static final String PITEMID_FIELD = "pitmid";

	@DatabaseField(columnName = PITEMID_FIELD, defaultValue = "0")
	private int ppitmidd;

	public static final String BASEUNIT_FIELD = "pbaseunt";

	@DatabaseField(columnName = BASEUNIT_FIELD, defaultValue = "")
	private String pitmbaseunt;

	public static final String PVENDOR_FIELD = "pvendor";
	@DatabaseField(columnName = PVENDOR_FIELD, foreign = true, foreignAutoRefresh = true)
	private Vendor pvendorForeign;
    
    public final static String PITEM_QTY_FIELD = "pitem_qty";
    
    @DatabaseField(columnName = PITEM_QTY_FIELD, defaultValue = "0")
    private double pitemQty;

	public static final String PITEM_NAME_FIELD = "pitem_name";

    @DatabaseField(columnName = PITEM_NAME_FIELD, defaultValue = "")
    private String pitemName;

    public static final String PITEM_LONG_NAME_FIELD = "pitem_long_name";

    @DatabaseField(columnName = PITEM_LONG_NAME_FIELD, defaultValue = "")
    private String pitemLongName;


	
	public final static String PITEM_PRICE_FIELD = "pitem_price";

    /**
     * A boxed Double, unlike the primitive quantity: a PurchaseProduct built in code holds null
     * here until it is set, and unboxing that null throws NullPointerException.
     */
    @DatabaseField(columnName = PITEM_PRICE_FIELD, defaultValue = "0")
    private Double pitemPrice;

	public final static String PITEM_TTL_PRICE_FIELD = "pitem_ttl_price";

    /**
     * Stored as its own column and not derived from price and quantity here, so a line with
     * quantity 2.5 at price 40 holds 100 only if the caller sets 100.
     */
    @DatabaseField(columnName = PITEM_TTL_PRICE_FIELD, defaultValue = "0")
    private Double pitemTtlPrice;




	public static final String PURCHASE_FIELD = "purchase";
	
	/**
	 * Auto-refresh here loads the whole Purchase, including its own Vendor, with extra queries
	 * each time a line is read.
	 */
	@DatabaseField(columnName = PURCHASE_FIELD, foreign = true, foreignAutoRefresh = true)
    private Purchase purchaseForeign;


    public static final String PCATEGORY_FIELD = "pcategory";
    @DatabaseField(columnName = PCATEGORY_FIELD, foreign = true, foreignAutoRefresh = true)
    private Category pcatForeign;

	public int getPpitmidd() {
		return ppitmidd;
	}

	public void setPpitmidd(int ppitmidd) {
		this.ppitmidd = ppitmidd;
	}

	public String getPitmbaseunt() {
		return pitmbaseunt;
	}

	public void setPitmbaseunt(String pitmbaseunt) {
		this.pitmbaseunt = pitmbaseunt;
	}

	public Vendor getPvendorForeign() {
		return pvendorForeign;
	}

	public void setPvendorForeign(Vendor pvendorForeign) {
		this.pvendorForeign = pvendorForeign;
	}

	public double getPitemQty() {
		return pitemQty;
	}

	public void setPitemQty(double pitemQty) {
		this.pitemQty = pitemQty;
	}

	public String getPitemName() {
		return pitemName;
	}

	public void setPitemName(String pitemName) {
		this.pitemName = pitemName;
	}

	public String getPitemLongName() {
		return pitemLongName;
	}

	public void setPitemLongName(String pitemLongName) {
		this.pitemLongName = pitemLongName;
	}

	public Double getPitemPrice() {
		return pitemPrice;
	}

	public void setPitemPrice(Double pitemPrice) {
		this.pitemPrice = pitemPrice;
	}

	public Double getPitemTtlPrice() {
		return pitemTtlPrice;
	}

	public void setPitemTtlPrice(Double pitemTtlPrice) {
		this.pitemTtlPrice = pitemTtlPrice;
	}

	public Purchase getPurchaseForeign() {
		return purchaseForeign;
	}

	public void setPurchaseForeign(Purchase purchaseForeign) {
		this.purchaseForeign = purchaseForeign;
	}

	public Category getPcatForeign() {
		return pcatForeign;
	}

	public void setPcatForeign(Category pcatForeign) {
		this.pcatForeign = pcatForeign;
	}

}
