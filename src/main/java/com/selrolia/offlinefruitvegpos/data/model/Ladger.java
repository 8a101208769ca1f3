/*
 * ORMLite-mapped quantity ledger row: a type label, document numbers and a date, quantities added
 * and removed, opening and closing balances, an id and a name held as plain columns, and a foreign
 * BaseUnit. No method computes anything; balances are stored exactly as set, so the writer must
 * keep them consistent.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class Ladger extends BaseEntity implements Serializable {
    private static final long serialVersionUID = 720344373288559015L;

    public Ladger() {
    }

    public static final String LADGERTYPE_FIELD = "ladger_type";
    @DatabaseField(columnName = LADGERTYPE_FIELD,defaultValue = "")
    private String ladgertype;

    /**
     * The foreign column holds the BaseUnit's id. With foreignAutoRefresh, each loaded row
     * triggers an extra query to fill the unit, and a null unit is stored as a null column.
     */
    public static final String LADGERPRBASETYPE_FIELD = "prbase_unit";
    @DatabaseField(columnName = LADGERPRBASETYPE_FIELD, foreign = true,foreignAutoRefresh = true)
    private BaseUnit lbaseunitForeign;

    /**
     * Added and removed quantities are separate double columns defaulting to 0; nothing here
     * rejects negatives or a row that sets both.
     */
    public static final String LADGERQTYPLUS_FIELD = "qty_plus";
    @DatabaseField(columnName = LADGERQTYPLUS_FIELD,defaultValue = "0")
    private double qtyplus;

    public static final String LADGERQTYMINUS_FIELD = "qty_minus";
    @DatabaseField(columnName = LADGERQTYMINUS_FIELD,defaultValue = "0")
    private double qtyminus;

    /**
     * Closing and opening balances are stored, never derived here. A reader cannot assume closing
     * equals opening plus added minus removed unless every writer sets it that way.
     */
    public static final String LADGERCLOSINGBAL_FIELD="prclose_bal";
    @DatabaseField(columnName = LADGERCLOSINGBAL_FIELD,defaultValue = "0")
    private double ldclosebal;

    public static final String LADGEROPENINGBAL_FIELD = "propen_bal";
    @DatabaseField(columnName = LADGEROPENINGBAL_FIELD,defaultValue = "0")
    private double ldopenbal;

    /**
     * The id and name are stored as plain values, not as a foreign reference, so nothing ties them
     * to another table or updates them later.
     */
    public static final String LADGERPRID_FIELD = "ladgerpr_id";
    @DatabaseField(columnName = LADGERPRID_FIELD,defaultValue = "0")
    private int ladgerprid;

    public static final String LADGERPRNAME_FIELD ="ladgerpr_name";
    @DatabaseField(columnName = LADGERPRNAME_FIELD,defaultValue = "")
    private String ladgerprname;

    /**
     * The column name spauto_no differs from the field name docautono, so queries must use this
     * constant.
     */
    public static final String LADGERSPAUTONO_FIELD="spauto_no";
    @DatabaseField(columnName = LADGERSPAUTONO_FIELD,defaultValue = "")
    private String docautono;

    public static final String LADGERDOCNO_FIELD ="doc_no";
    @DatabaseField(columnName = LADGERDOCNO_FIELD,defaultValue = "")
    private String docno;

    /**
     * The date has no column default and stays null until setLadgerDate is called.
     */
    public static final String LADGER_DATE_FIELD ="ladger_date";
    @DatabaseField(columnName = LADGER_DATE_FIELD)
    private Date ladgerDate;

    /**
     * Getters and setters pass values through unchanged; unlike CustomerLedger, they do not
     * replace null strings with empty text.
     */
    public double getLdopenbal() {
        return ldopenbal;
    }

    public void setLdopenbal(double ldopenbal) {
        this.ldopenbal = ldopenbal;
    }

    public int getLadgerprid() {
        return ladgerprid;
    }

    public void setLadgerprid(int ladgerprid) {
        this.ladgerprid = ladgerprid;
    }

    public String getLadgerprname() {
        return ladgerprname;
    }

    public void setLadgerprname(String ladgerprname) {
        this.ladgerprname = ladgerprname;
    }

    public Date getLadgerDate() {
        return ladgerDate;
    }

    public void setLadgerDate(Date ladgerDate) {
        this.ladgerDate = ladgerDate;
    }

    public String getLadgertype() {
        return ladgertype;
    }

    public void setLadgertype(String ladgertype) {
        this.ladgertype = ladgertype;
    }

    public String getDocno() {
        return docno;
    }

    public void setDocno(String docno) {
        this.docno = docno;
    }

    public String getDocautono() {
        return docautono;
    }

    public void setDocautono(String docautono) {
        this.docautono = docautono;
    }

    public double getQtyplus() {
        return qtyplus;
    }

    public void setQtyplus(double qtyplus) {
        this.qtyplus = qtyplus;
    }

    public double getQtyminus() {
        return qtyminus;
    }

    public void setQtyminus(double qtyminus) {
        this.qtyminus = qtyminus;
    }

    public double getLdclosebal() {
        return ldclosebal;
    }

    public void setLdclosebal(double ldclosebal) {
        this.ldclosebal = ldclosebal;
    }

    public BaseUnit getLbaseunitForeign() {
        return lbaseunitForeign;
    }

    public void setLbaseunitForeign(BaseUnit lbaseunitForeign) {
        this.lbaseunitForeign = lbaseunitForeign;
    }
}
