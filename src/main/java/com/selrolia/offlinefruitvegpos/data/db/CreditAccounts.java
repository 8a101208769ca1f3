/*
 * Keeps a per-customer credit ledger in the local ORMLite database. StoreCustomer rows carry a
 * running balance, and each CustomerLedger row records one change together with the balance it
 * left. Every data access first calls DaoService.getInstance so the shared static helper exists,
 * then takes a DAO from it. register creates a customer at zero and posts any opening balance
 * through addEntry, the only method here that moves a balance after creation. The read methods
 * list customers, a customer's entries, recently active customers and payment collections in a
 * date range, and toLedgerEntries maps entries to InvoiceApi transfer objects.
 */
package com.selrolia.offlinefruitvegpos.data.db;

import android.content.Context;

import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Local credit ledger helpers for store customers. */
public final class CreditAccounts {
    private CreditAccounts() {}

    /**
     * getInstance must run first because DaoService.dbHelper is static and is set only by the
     * DaoService constructor, so it is still null before that first call.
     */
    private static Dao<StoreCustomer, Long> customers(Context context) {
        DaoService.getInstance(context);
        return DaoService.dbHelper.getDaoEx(StoreCustomer.class);
    }

    private static Dao<CustomerLedger, Long> ledger(Context context) {
        DaoService.getInstance(context);
        return DaoService.dbHelper.getDaoEx(CustomerLedger.class);
    }

    /**
     * Sorts ascending on the sc_name column. Any query error is printed and gives an empty list
     * instead of an exception.
     */
    public static List<StoreCustomer> all(Context context) {
        try {
            QueryBuilder<StoreCustomer, Long> qb = customers(context).queryBuilder();
            qb.orderBy("sc_name", true);
            return qb.query();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public static StoreCustomer get(Context context, long id) {
        try { return customers(context).queryForId(id); } catch (Exception e) { e.printStackTrace(); return null; }
    }

    /**
     * Removes every non-digit and keeps at most the last ten digits. For example, "+91
     * 98765-43210" becomes "919876543210" and then "9876543210". A null input gives an empty
     * string.
     */
    public static String normalizeMobile(String mobile) {
        String digits = mobile == null ? "" : mobile.replaceAll("[^0-9]", "");
        if (digits.length() > 10) digits = digits.substring(digits.length() - 10);
        return digits;
    }

    /**
     * Scans every customer and compares normalized numbers, so stored numbers with spaces or a
     * country code still match. An input with no digits returns null without querying. If several
     * customers share a number, the first in name order wins.
     */
    public static StoreCustomer findByMobile(Context context, String mobile) {
        String normalized = normalizeMobile(mobile);
        if (normalized.length() == 0) return null;
        for (StoreCustomer c : all(context)) if (normalized.equals(normalizeMobile(c.getMobile()))) return c;
        return null;
    }

    /**
     * Runs the same normalized scan over the sale Customer table using getCustMobilenew, with no
     * ordering imposed. Errors are printed and give null.
     */
    public static Customer findSellCustomer(Context context, String mobile) {
        String normalized = normalizeMobile(mobile);
        if (normalized.length() == 0) return null;
        try {
            DaoService.getInstance(context);
            for (Customer c : DaoService.dbHelper.getDaoEx(Customer.class).queryForAll()) {
                if (normalized.equals(normalizeMobile(c.getCustMobilenew()))) return c;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * name and mobile must not be null, or the resulting exception is caught and null is returned.
     * A null email or NFC tag is stored as an empty string.
     */
    public static StoreCustomer register(Context context, String name, String mobile, String email, String nfcTag, double openingBalance, boolean debitedByStore) {
        try {
            StoreCustomer customer = new StoreCustomer();
            customer.setName(name.trim());
            customer.setMobile(mobile.trim());
            customer.setEmail(email == null ? "" : email.trim());
            customer.setNfcTag(nfcTag == null ? "" : nfcTag.trim());
            customer.setBalance(0d);
            customer.setCreated(new Date());
            // create must run before addEntry, because addEntry looks the customer up again by id.
            customers(context).create(customer);
            // Only a positive opening balance is posted. debitedByStore selects CREDIT, otherwise
            // DEBIT is used, so an opening balance of 500 with debitedByStore true leaves -500. If
            // that entry fails, the customer is still returned with a zero balance.
            if (openingBalance > 0d) {
                addEntry(context, customer, "Opening Balance", debitedByStore ? "CREDIT" : "DEBIT", openingBalance, "", "", "Opening balance");
            }
            return customer;
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    /**
     * Synchronized on the class so that concurrent addEntry calls cannot both read the same old
     * balance. It rereads the stored customer instead of trusting the passed object, writes the
     * ledger row, then saves the new balance. Returns null if the customer is not stored or any
     * step throws.
     */
    public static synchronized CustomerLedger addEntry(Context context, StoreCustomer customer, String txnType, String entryType, double amount, String saleRef, String paymentMode, String remark) {
        try {
            StoreCustomer managed = customers(context).queryForId(customer.getId());
            if (managed == null) return null;
            // Example: a stored balance of 200 plus a DEBIT of 50 gives a closing balance of 250,
            // while a CREDIT of 50 gives 150.
            double closing = managed.getBalance();
            // CREDIT lowers the stored balance, any other entry type raises it.
            closing = "CREDIT".equals(entryType) ? closing - amount : closing + amount;
            CustomerLedger entry = new CustomerLedger();
            entry.setCustomerId(managed.getId());
            entry.setDate(new Date());
            entry.setEntryType(entryType);
            entry.setTxnType(txnType);
            entry.setAmount(amount);
            entry.setClosingBalance(closing);
            entry.setSaleRef(saleRef == null ? "" : saleRef);
            entry.setPaymentMode(paymentMode == null ? "" : paymentMode);
            entry.setRemark(remark == null ? "" : remark);
            ledger(context).create(entry);
            managed.setBalance(closing);
            customers(context).update(managed);
            // Copies the result back into the caller's object so it shows the new balance without
            // being re-read.
            customer.setBalance(closing);
            return entry;
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    /**
     * Returns newest rows first, ordered by id. A limit of zero or less means no limit.
     */
    public static List<CustomerLedger> entries(Context context, long customerId, long limit) {
        try {
            QueryBuilder<CustomerLedger, Long> qb = ledger(context).queryBuilder();
            qb.orderBy("id", false);
            if (limit > 0) qb.limit(limit);
            qb.where().eq("cl_customer_id", customerId);
            return qb.query();
        } catch (Exception e) { e.printStackTrace(); return new ArrayList<>(); }
    }

    /**
     * Walks at most the 200 newest ledger rows and collects each distinct customer once, in order
     * of latest activity, until limit is reached. Customers whose last entry falls outside those
     * 200 rows are not returned, and ids with no customer row are skipped. With a limit of zero or
     * less the loop stops after the first row.
     */
    public static List<StoreCustomer> recent(Context context, int limit) {
        List<StoreCustomer> result = new ArrayList<>();
        try {
            QueryBuilder<CustomerLedger, Long> qb = ledger(context).queryBuilder();
            qb.orderBy("id", false);
            qb.limit(200L);
            List<Long> seen = new ArrayList<>();
            for (CustomerLedger e : qb.query()) {
                if (seen.contains(e.getCustomerId())) continue;
                seen.add(e.getCustomerId());
                StoreCustomer c = customers(context).queryForId(e.getCustomerId());
                if (c != null) result.add(c);
                if (result.size() >= limit) break;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }

    /**
     * Matches only the exact transaction type "Payment Collect" with a date inside the SQL BETWEEN
     * range, which includes both ends, and returns newest first.
     */
    public static List<CustomerLedger> payments(Context context, Date start, Date end) {
        try {
            QueryBuilder<CustomerLedger, Long> qb = ledger(context).queryBuilder();
            qb.orderBy("id", false);
            qb.where().eq("cl_txn_type", "Payment Collect").and().between("cl_date", start, end);
            return qb.query();
        } catch (Exception e) { e.printStackTrace(); return new ArrayList<>(); }
    }

    /**
     * Uses one English formatter with a 12-hour clock and AM/PM, and turns a null date into an
     * empty string. The sale reference fills saleId only for "Sale" rows, and the ledger row id
     * fills paymentCollectionId only for "Payment Collect" rows.
     */
    public static java.util.List<com.selrolia.offlinefruitvegpos.online.InvoiceApi.LedgerEntry> toLedgerEntries(java.util.List<CustomerLedger> entries) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
        java.util.List<com.selrolia.offlinefruitvegpos.online.InvoiceApi.LedgerEntry> out = new ArrayList<>();
        for (CustomerLedger e : entries) {
            com.selrolia.offlinefruitvegpos.online.InvoiceApi.LedgerEntry item = new com.selrolia.offlinefruitvegpos.online.InvoiceApi.LedgerEntry();
            item.transactionDate = e.getDate() == null ? "" : format.format(e.getDate());
            item.entryType = e.getEntryType(); item.transactionType = e.getTxnType(); item.amount = e.getAmount();
            item.closingBalance = e.getClosingBalance(); item.remark = e.getRemark();
            if ("Sale".equals(e.getTxnType())) item.saleId = e.getSaleRef();
            else if ("Payment Collect".equals(e.getTxnType())) item.paymentCollectionId = String.valueOf(e.getId());
            out.add(item);
        }
        return out;
    }
}
