/*
 * ORMLite-mapped row with a single text column for a pincode name.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Pincode extends BaseEntity implements Serializable {
    private static final long serialVersionUID = -4571910168410554131L;
    /**
     * A text column with an empty default and no uniqueness or format check, so duplicates and
     * non-digit values are stored as given.
     */
    public static final String PINCODE_NAME_FIELD ="pincode_name";
    @DatabaseField(columnName = PINCODE_NAME_FIELD, defaultValue = "")
    private String pincodeName;

    public String getPincodeName() {
        return pincodeName;
    }

    public void setPincodeName(String pincodeName) {
        this.pincodeName = pincodeName;
    }
}
