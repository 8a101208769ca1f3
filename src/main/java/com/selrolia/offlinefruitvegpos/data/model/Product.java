/*
 * ORMLite-mapped product row holding identifiers and a sequence number, short and long names, an
 * image reference, retail price and tax rate, two text flags, a text base value, and foreign links
 * to BaseUnit and Category. Category's lazy product collection is built from the categoryType
 * column here. Both foreign fields auto-refresh, so loading a product also queries its unit and
 * its category.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Product extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 8094267261255720889L;

    public Product() {
    }

    /**
     * There is no column default; a new object holds 0 here, and nothing marks this column unique.
     */
    public static final String PRD_ID_FIELD = "prdid";
    @DatabaseField(columnName = PRD_ID_FIELD)
    private int idprd;

    public int getIdprd() {
        return idprd;
    }

    public void setIdprd(int idprd) {
        this.idprd = idprd;
    }

    /**
     * The sequence number is a plain int with no default and no uniqueness, so any ordering by it
     * depends on queries that use this constant.
     */
    public static final String PRD_SEQUENCE_FIELD = "seqid";
    @DatabaseField(columnName = PRD_SEQUENCE_FIELD)
    private int prdseq;

    public int getPrdseq() {
        return prdseq;
    }

    public void setPrdseq(int prdseq) {
        this.prdseq = prdseq;
    }

    /**
     * The weight-auto and price-edit flags are free text rather than booleans, so what their
     * values mean is decided by the code that reads them.
     */
    public static final String WEIGHT_AUTO_FIELD = "weightAuto";
    @DatabaseField(columnName = WEIGHT_AUTO_FIELD, defaultValue = "")
    private String weightAuto;
    public String getWeightAuto() {
        return weightAuto;
    }

    public void setWeightAuto(String weightAuto) {
        this.weightAuto = weightAuto;
    }

    public static final String PRICE_EDIT_FIELD = "prdPriceEdit";
    @DatabaseField(columnName = PRICE_EDIT_FIELD, defaultValue = "")
    private String prdPriceEdit;

    public String getPrdPriceEdit() {
        return prdPriceEdit;
    }

    public void setPrdPriceEdit(String prdPriceEdit) {
        this.prdPriceEdit = prdPriceEdit;
    }

    /**
     * Price and tax rate are boxed Doubles. The column defaults to 0, but a newly constructed
     * object returns null until the value is set, so unboxing it throws NullPointerException.
     */
    public static final String PRD_TAXRATE_FIELD = "prdTaxrate";
    @DatabaseField(columnName = PRD_TAXRATE_FIELD, defaultValue = "0")
    private Double prdTaxRate;

    public Double getPrdTaxRate() {
        return prdTaxRate;
    }

    public void setPrdTaxRate(Double prdTaxRate) {
        this.prdTaxRate = prdTaxRate;
    }

    public static final String PRD_SHORT_NAME_FIELD = "prdShortName";
    @DatabaseField(columnName = PRD_SHORT_NAME_FIELD, defaultValue = "")
    private String prdShortName;

    public String getPrdShortName() {
        return prdShortName;
    }

    public void setPrdShortName(String prdShortName) {
        this.prdShortName = prdShortName;
    }

    public static final String PRD_LONG_NAME_FIELD = "prdLongName";
    @DatabaseField(columnName = PRD_LONG_NAME_FIELD, defaultValue = "")
    private String prdLongName;

    public String getPrdLongName() {
        return prdLongName;
    }

    public void setPrdLongName(String prdLongName) {
        this.prdLongName = prdLongName;
    }

    public static final String PRD_IMAGE_FIELD = "prdImage";
    @DatabaseField(columnName = PRD_IMAGE_FIELD, defaultValue = "")
    private String prdImage;

    public String getPrdImage() {
        return prdImage;
    }

    public void setPrdImage(String prdImage) {
        this.prdImage = prdImage;
    }

    public static final String PRD_RETAIL_PRICE_FIELD = "prdRetailPrice";
    @DatabaseField(columnName = PRD_RETAIL_PRICE_FIELD, defaultValue = "0")
    private Double prdRetailPrice;

    public Double getPrdRetailPrice() {
        return prdRetailPrice;
    }

    public void setPrdRetailPrice(Double prdRetailPrice) {
        this.prdRetailPrice = prdRetailPrice;
    }

    /**
     * The text base column and the BaseUnit foreign column below are separate; setting one does
     * not update the other.
     */
    public static final String BASE_FIELD ="base";
    @DatabaseField(columnName = BASE_FIELD,defaultValue = "")
    private String base;

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    /**
     * This constant's value differs from BaseUnit.BASE_UNIT_FIELD even though the names match, so
     * queries on Product must use Product.BASE_UNIT_FIELD. The column stores the unit's id.
     */
    public static final String BASE_UNIT_FIELD ="baseUnitType";
    @DatabaseField(columnName = BASE_UNIT_FIELD,foreign = true,foreignAutoRefresh = true)
    private BaseUnit baseUnitType;

    public BaseUnit getBaseUnitType() {
        return baseUnitType;
    }

    public void setBaseUnitType(BaseUnit baseUnitType) {
        this.baseUnitType = baseUnitType;
    }

    /**
     * Category's lazy product collection is matched through this foreign field of type Category,
     * so removing it or changing its type breaks that collection.
     */
    public static final String CATEGORY_FIELD = "categoryType";
    @DatabaseField(columnName = CATEGORY_FIELD,foreign = true,foreignAutoRefresh = true)
    private Category categoryType;

    public Category getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(Category categoryType) {
        this.categoryType = categoryType;
    }
}
