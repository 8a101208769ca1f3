/*
 * ORMLite-mapped customer row whose seven declared columns are all text with empty defaults,
 * including the id, the discount and an upload marker. Each getter and setter reads or writes one
 * field directly, with no parsing, so numeric-looking values such as the discount stay strings.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Customer extends BaseEntity implements Serializable {
    public Customer() {
    }

    private static final long serialVersionUID = 7532199872687953481L;

    /**
     * Stored as an ordinary text column with no unique flag, so nothing here prevents two
     * customers from sharing an id. Lookups by it must pass this exact mixed-case constant as the
     * column name.
     */
    public static final String CUSTOMER_ID_FIELDnew = "CUSTOMER_Id_FIELDnew";
    @DatabaseField(columnName = CUSTOMER_ID_FIELDnew,defaultValue = "")
    private String custIdNew;

    /**
     * ORMLite maps the field itself, not these accessors, so renaming the methods does not change
     * the stored column.
     */
    public String getCUSTOMERIdnew() {
        return custIdNew;
    }

    public void setCUSTOMERIdnew(String custIdNew) {
        this.custIdNew = custIdNew;
    }

    /**
     * The discount is stored as text with no range or format check, so any value the setter
     * receives is persisted as given.
     */
    public static final String CUSTOMER_Discount_FIELDnew ="CUSTOMER_Discount_FIELDnew";
    @DatabaseField(columnName = CUSTOMER_Discount_FIELDnew,defaultValue = "")
    private String custDiscountNew;

    public String getCUSTOMERDiscountnew() {
        return custDiscountNew;
    }

    public void setCUSTOMERDiscountnew(String custDiscountNew) {
        this.custDiscountNew = custDiscountNew;
    }

    public static final String CUSTUPLOAD_FIELDnew ="custuploadnew";
    @DatabaseField(columnName = CUSTUPLOAD_FIELDnew,defaultValue = "")
    private  String custupldNew;

    public String getCustupldNew() {
        return custupldNew;
    }

    public void setCustupldNew(String custupldNew) {
        this.custupldNew = custupldNew;
    }

    public static final String AREA_NAME_FIELDnew = "areanew";
    @DatabaseField(columnName  = AREA_NAME_FIELDnew,defaultValue = "")
    private String areaNew;

    public String getAreaNew() {
        return areaNew;
    }

    public void setAreaNew(String areaNew) {
        this.areaNew = areaNew;
    }

    public static final String PINCODE_MOBILE_FIELDnew = "pincodenew";
    @DatabaseField(columnName = PINCODE_MOBILE_FIELDnew, defaultValue = "")
    private String pincodeNew;

    public String getPincodeNew() {
        return pincodeNew;
    }

    public void setPincodeNew(String pincodeNew) {
        this.pincodeNew = pincodeNew;
    }

    public static final String CUSTOMER_NAME_FIELDnew = "cust_namenew";
    @DatabaseField(columnName = CUSTOMER_NAME_FIELDnew, defaultValue = "")
    private String custNamenew;

    public String getCustNamenew() {
        return custNamenew;
    }

    public void setCustNamenew(String custNamenew) {
        this.custNamenew = custNamenew;
    }

    /**
     * The mobile number is text, so leading zeros and symbols are preserved.
     */
    public static final String CUSTOMER_MOBILE_FIELDnew = "cust_mobilenew";
    @DatabaseField(columnName = CUSTOMER_MOBILE_FIELDnew, defaultValue = "")
    private String custMobilenew;

    public String getCustMobilenew() {
        return custMobilenew;
    }

    public void setCustMobilenew(String custMobilenew) {
        this.custMobilenew = custMobilenew;
    }
}
