/*
 * ORMLite-mapped customer ledger entry: a dated debit or credit with its transaction kind, its
 * amount and the balance after it, plus an optional sale reference, payment mode and remark. The
 * customer is a plain indexed id column rather than a foreign object, so reading an entry never
 * loads the customer row.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class CustomerLedger extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 2290457361830044217L;

    // Txn types
    public static final String TXN_OPENING = "Opening Balance";
    public static final String TXN_SALE = "Sale";
    public static final String TXN_PAYMENT = "Payment Collect";

    // Entry types
    public static final String ENTRY_DEBIT = "DEBIT";
    public static final String ENTRY_CREDIT = "CREDIT";

    /**
     * A new object holds 0 here until setCustomerId is called. Because this is an indexed plain id
     * with no foreign-key check, nothing stops an id that matches no customer.
     */
    public static final String CUSTOMER_FIELD = "cl_customer_id";
    @DatabaseField(columnName = CUSTOMER_FIELD, defaultValue = "0", index = true)
    private long customerId;

    /**
     * The date has no default and may be null until it is set; ordering entries by it needs the
     * date set on every row.
     */
    public static final String DATE_FIELD = "cl_date";
    @DatabaseField(columnName = DATE_FIELD)
    private Date date;

    public static final String ENTRY_TYPE_FIELD = "cl_entry_type";
    @DatabaseField(columnName = ENTRY_TYPE_FIELD, defaultValue = "")
    private String entryType; // DEBIT / CREDIT

    public static final String TXN_TYPE_FIELD = "cl_txn_type";
    @DatabaseField(columnName = TXN_TYPE_FIELD, defaultValue = "")
    private String txnType; // TXN_OPENING / TXN_SALE / TXN_PAYMENT

    public static final String AMOUNT_FIELD = "cl_amount";
    @DatabaseField(columnName = AMOUNT_FIELD, defaultValue = "0")
    private double amount;

    /**
     * The closing balance is stored, not recomputed, because this class does no arithmetic.
     * Whoever writes entries must set it from the previous entry's balance and this amount, and
     * entries edited later keep their old stored totals.
     */
    public static final String CLOSING_FIELD = "cl_closing_balance";
    @DatabaseField(columnName = CLOSING_FIELD, defaultValue = "0")
    private double closingBalance; // running total after this entry

    public static final String SALE_REF_FIELD = "cl_sale_ref";
    @DatabaseField(columnName = SALE_REF_FIELD, defaultValue = "")
    private String saleRef;

    public static final String PAYMENT_MODE_FIELD = "cl_payment_mode";
    @DatabaseField(columnName = PAYMENT_MODE_FIELD, defaultValue = "")
    private String paymentMode;

    public static final String REMARK_FIELD = "cl_remark";
    @DatabaseField(columnName = REMARK_FIELD, defaultValue = "")
    private String remark;

    // ---------------------------------------------------------------
    // Getters / Setters
    // ---------------------------------------------------------------

    public long getCustomerId() { return customerId; }
    public void setCustomerId(long customerId) { this.customerId = customerId; }

    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }

    /**
     * Returns empty text instead of null, so comparing with ENTRY_DEBIT or ENTRY_CREDIT needs no
     * null check. The setter accepts any string, so an unlisted value is stored and matches
     * neither constant.
     */
    public String getEntryType() { return entryType != null ? entryType : ""; }
    public void setEntryType(String entryType) { this.entryType = entryType; }

    public String getTxnType() { return txnType != null ? txnType : ""; }
    public void setTxnType(String txnType) { this.txnType = txnType; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public double getClosingBalance() { return closingBalance; }
    public void setClosingBalance(double closingBalance) { this.closingBalance = closingBalance; }

    public String getSaleRef() { return saleRef != null ? saleRef : ""; }
    public void setSaleRef(String saleRef) { this.saleRef = saleRef; }

    public String getPaymentMode() { return paymentMode != null ? paymentMode : ""; }
    public void setPaymentMode(String paymentMode) { this.paymentMode = paymentMode; }

    public String getRemark() { return remark != null ? remark : ""; }
    public void setRemark(String remark) { this.remark = remark; }
}
