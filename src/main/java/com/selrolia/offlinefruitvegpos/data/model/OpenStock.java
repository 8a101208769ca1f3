/*
 * ORMLite-mapped opening-stock row holding an int id, a name and a closing balance as plain
 * columns, plus a foreign Product.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class OpenStock extends BaseEntity implements Serializable {

    private static final long serialVersionUID = -5106157573346630963L;

    public OpenStock() {
    }

    /**
     * The int id and the name sit beside the Product reference as independent copies; nothing here
     * keeps them matching the referenced product.
     */
    public static final String OSPRID_FIELD = "ospr_id";
    @DatabaseField(columnName = OSPRID_FIELD,defaultValue = "0")
    private int osprid;

    public int getOsprid() {
        return osprid;
    }

    public void setOsprid(int osprid) {
        this.osprid = osprid;
    }

    public static final String OSPRNAME_FIELD = "ospr_name";
    @DatabaseField(columnName = OSPRNAME_FIELD,defaultValue = "")
    private String osprname;

    public String getOsprname() {
        return osprname;
    }

    public void setOsprname(String osprname) {
        this.osprname = osprname;
    }

    public static final String OSCLOSING_FIELD = "osclosing_bal";
    @DatabaseField(columnName = OSCLOSING_FIELD,defaultValue = "0")
    private double osclosebal;

    public double getOsclosebal() {
        return osclosebal;
    }

    public void setOsclosebal(double osclosebal) {
        this.osclosebal = osclosebal;
    }

    /**
     * Loading an OpenStock auto-refreshes its Product, and Product in turn auto-refreshes its
     * BaseUnit and Category, so one read can issue several queries; ORMLite's foreign auto-refresh
     * level limit caps how deep the chain goes.
     */
    public static final String OSPRODUCT_FIELD ="osproduct";
    @DatabaseField(columnName = OSPRODUCT_FIELD, foreign = true,foreignAutoRefresh = true)
    private Product osproductForeign;

    public Product getOsproductForeign() {
        return osproductForeign;
    }

    public void setOsproductForeign(Product osproductForeign) {
        this.osproductForeign = osproductForeign;
    }
}
