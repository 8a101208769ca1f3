/*
 * Holds a long and two Date values behind plain getters and setters. Nothing is checked, so null
 * dates and zero or negative counts are kept, and each Date is the object passed in, not a copy.
 */
package com.selrolia.offlinefruitvegpos.data.db;

import java.util.Date;

/**
 * Paging and date range for DaoService queries.
 */
public class ExtraParams {
    private long maxrecord;
    private Date stdt;
    private Date eddt;

    public long getMaxrecord() {
        return maxrecord;
    }

    public void setMaxrecord(long maxrecord) {
        this.maxrecord = maxrecord;
    }

    public Date getStdt() {
        return stdt;
    }

    public void setStdt(Date stdt) {
        this.stdt = stdt;
    }

    public Date getEddt() {
        return eddt;
    }

    public void setEddt(Date eddt) {
        this.eddt = eddt;
    }
}
