/*
 * Persists one set of store details through ORMLite. The class maps to a table named from the
 * class, and each String field maps to its own column, created with the empty string as its
 * default. The row id comes from BaseEntity's generated column, so a new instance has id 0 until
 * the database assigns one on insert.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Row 1 is the store.
 */
@DatabaseTable
public class AppSetting extends BaseEntity implements Serializable {
    /**
     * Fixed so that Java serialization of an instance stays readable after the class is rebuilt;
     * changing it makes instances serialized earlier fail to load.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The columnName strings, not the Java field names, decide the stored column names. Renaming a
     * field is harmless, but changing a columnName points the field at a column that existing
     * tables do not have.
     */
    @DatabaseField(columnName = "store_name", defaultValue = "")
    private String storeName;
    @DatabaseField(columnName = "currency", defaultValue = "")
    private String currency;
    @DatabaseField(columnName = "contact_name", defaultValue = "")
    private String contactName;
    @DatabaseField(columnName = "phone", defaultValue = "")
    private String phone;
    @DatabaseField(columnName = "street1", defaultValue = "")
    private String street1;
    @DatabaseField(columnName = "street2", defaultValue = "")
    private String street2;
    @DatabaseField(columnName = "suburb", defaultValue = "")
    private String suburb;
    @DatabaseField(columnName = "city", defaultValue = "")
    private String city;
    @DatabaseField(columnName = "postcode", defaultValue = "")
    private String postcode;
    @DatabaseField(columnName = "state", defaultValue = "")
    private String state;
    /**
     * No column here has a width, not-null or uniqueness rule, so the setters can store any text,
     * including null.
     */
    @DatabaseField(columnName = "country", defaultValue = "")
    private String country;

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
