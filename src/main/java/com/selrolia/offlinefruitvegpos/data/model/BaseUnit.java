/*
 * ORMLite-mapped unit row with one text column; Product and Ladger reference it through foreign
 * columns and reload it when they are read.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class BaseUnit extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 1372035646905288923L;
    public static final String BASE_UNIT_FIELD = "base_unit";

    public BaseUnit() {
    }

    /**
     * The empty-text column default applies in the database only; a freshly constructed object
     * holds null here until it is set or loaded.
     */
    @DatabaseField(columnName = BASE_UNIT_FIELD, defaultValue = "")
    private String baseUnitName;

    public String getBaseUnitName() {
        return baseUnitName;
    }

    public void setBaseUnitName(String baseUnitName) {
        this.baseUnitName = baseUnitName;
    }
}
