/*
 * Maps one text column to an ORMLite table that also has BaseEntity's generated id.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Area extends BaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Public so that code querying by this column can use the same name the annotation below
     * declares, which keeps the two in step.
     */
    public static final String AREA_NAME_FIELD = "area_name";
    @DatabaseField(columnName = AREA_NAME_FIELD, defaultValue = "")
    private String areaName;

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }
}
