/*
 * Maps one line of a sale to an ORMLite table: item id and code, unit and category names, short
 * and long names, two prices, quantity, line total, tax values, and foreign links to the owning
 * Sale and a Category. Sale's lazy product collection finds lines by the sale column, so a line
 * saved without setSaleForeign is never listed under any sale. The unit and category names are
 * separate text columns beside the category link, so they keep their saved values even if the
 * Category row changes later.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable()
public class SaleProduct extends BaseEntity implements Serializable {

    private static final long serialVersionUID = -2935299684294912560L;


    public static final String ITEM_ID_FIELD = "item_id";

    /**
     * Text here, whereas PurchaseProduct keeps its item id as an int, so matching sale lines to
     * purchase lines by item needs a conversion.
     */
    @DatabaseField(columnName = ITEM_ID_FIELD, defaultValue = "")
    private String itemId;


    public final static String ITEMCODE_FIELD = "itemcode";

    @DatabaseField(columnName = ITEMCODE_FIELD, defaultValue = "")
    private String itemCodenm;


    public final static String BASEUNITNAME_FIELD = "baseunitname";

    @DatabaseField(columnName = BASEUNITNAME_FIELD, defaultValue = "")
    private String baseunitName;

    public final static String CATEGORYNAME_FIELD = "categoryname";

    @DatabaseField(columnName = CATEGORYNAME_FIELD, defaultValue = "")
    private String categoryName;

    public final static String ITEM_NAME_FIELD = "item_name";

    @DatabaseField(columnName = ITEM_NAME_FIELD, defaultValue = "")
    private String itemName;

    public final static String ITEM_LONG_NAME_FIELD = "item_long_name";

    @DatabaseField(columnName = ITEM_LONG_NAME_FIELD, defaultValue = "")
    private String itemLongName;

    public final static String ITEM_PRICE_FIELD = "item_price";

    /**
     * Boxed Double: a SaleProduct built in code holds null here until set, and unboxing it into a
     * double throws NullPointerException.
     */
    @DatabaseField(columnName = ITEM_PRICE_FIELD, defaultValue = "0")
    private Double itemPrice;

    public final static String ITEM_MAINPRICE_FIELD = "item_mainprice";

    /**
     * A second price column beside item_price; the class stores both as given and relates neither
     * to the other.
     */
    @DatabaseField(columnName = ITEM_MAINPRICE_FIELD, defaultValue = "0")
    private Double itemmainprice;

    public final static String ITEM_QTY_FIELD = "item_qty";

    @DatabaseField(columnName = ITEM_QTY_FIELD, defaultValue = "0")
    private double itemQty;

    public final static String ITEM_TTL_PRICE_FIELD = "item_ttl_price";

    /**
     * Not computed from price and quantity here; a line with quantity 3 at price 20 has a total of
     * 60 only if the writer sets 60.
     */
    @DatabaseField(columnName = ITEM_TTL_PRICE_FIELD, defaultValue = "0")
    private Double itemTtlPrice;


    public final static String ITEM_TAX_TTL_FIELD = "item_tax_ttl";

    /**
     * Both tax columns are stored as given; whatever amount they carry is set by the writer, not
     * derived from the price.
     */
    @DatabaseField(columnName = ITEM_TAX_TTL_FIELD, defaultValue = "0")
    private Double itemTaxTtl;

    public final static String ITEM_TAX_FIELD = "item_tax";

    @DatabaseField(columnName = ITEM_TAX_FIELD, defaultValue = "0")
    private Double itemTax;


    public static final String SALE_FIELD = "sale";

    /**
     * Only the Sale id is stored; auto-refresh loads the full Sale with an extra query on every
     * read of a line, while that Sale's product collection stays lazy.
     */
    @DatabaseField(columnName = SALE_FIELD, foreign = true, foreignAutoRefresh = true)
    private Sale saleForeign;


    public static final String CATEGORY_FIELD = "category";

    /**
     * Auto-refresh loads the Category on read; the categoryName column above is stored separately
     * from it.
     */
    @DatabaseField(columnName = CATEGORY_FIELD, foreign = true, foreignAutoRefresh = true)
    private Category catForeign;

    public String getItemCodenm() {
        return itemCodenm;
    }

    public void setItemCodenm(String itemCodenm) {
        this.itemCodenm = itemCodenm;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getBaseunitName() {
        return baseunitName;
    }

    public void setBaseunitName(String baseunitName) {
        this.baseunitName = baseunitName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(Double itemPrice) {
        this.itemPrice = itemPrice;
    }

    public Double getItemmainprice() {
        return itemmainprice;
    }

    public void setItemmainprice(Double itemmainprice) {
        this.itemmainprice = itemmainprice;
    }

    public Category getCatForeign() {
        return catForeign;
    }

    public void setCatForeign(Category catForeign) {
        this.catForeign = catForeign;
    }

    public String getItemLongName() {
        return itemLongName;
    }

    public void setItemLongName(String itemLongName) {
        this.itemLongName = itemLongName;
    }

    public Sale getSaleForeign() {
        return saleForeign;
    }

    public void setSaleForeign(Sale saleForeign) {
        this.saleForeign = saleForeign;
    }

    public String getItemName() {
        return itemName;
    }

    public double getItemQty() {
        return itemQty;
    }

    public void setItemQty(double itemQty) {
        this.itemQty = itemQty;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public Double getItemTtlPrice() {
        return itemTtlPrice;
    }

    public void setItemTtlPrice(Double itemTtlPrice) {
        this.itemTtlPrice = itemTtlPrice;
    }

    public Double getItemTaxTtl() {
        return itemTaxTtl;
    }

    public void setItemTaxTtl(Double itemTaxTtl) {
        this.itemTaxTtl = itemTaxTtl;
    }

    public Double getItemTax() {
        return itemTax;
    }

    public void setItemTax(Double itemTax) {
        this.itemTax = itemTax;
    }
}
