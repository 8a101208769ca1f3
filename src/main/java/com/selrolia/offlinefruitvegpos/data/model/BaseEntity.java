/*
 * Gives every subclassed table a long id column whose value the database generates.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base of every table: the generated id column "id".
 */
public class BaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String ID_FIELD = "id";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    private long id;

    /**
     * The no-argument constructor lets ORMLite create instances when it reads rows.
     */
    public BaseEntity() {
    }

    public BaseEntity(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
