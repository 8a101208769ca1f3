/*
 * Static helpers for reports: one loads the sales whose payment date falls in a range, newest
 * first, and the other reduces a sale's payment method to one of three report buckets.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.common;

import android.content.Context;

import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sales queries shared by reports.
 */
public final class ReportData {

    private ReportData() {
    }

    public static List<Sale> sales(Context context, Date from, Date to) {
        try {
            // Called for its effect of setting up DaoService.dbHelper before that field is used on
            // the next line.
            DaoService.getInstance(context);
            QueryBuilder builder = DaoService.dbHelper.getDaoEx(Sale.class).queryBuilder();
            builder.orderBy("payment_date", false);
            // The between filter includes both ends, which suits ReportPeriod.to() ending at the
            // day's last millisecond.
            builder.where().between("payment_date", from, to);
            List<Sale> list = builder.query();
            List<Sale> result = new ArrayList<>();
            for (Sale sale : list) {
                // Sales without a payment date are dropped because callers format that date.
                if (sale.getPaymentDate() != null) result.add(sale);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static String method(Sale sale) {
        // " UPI " becomes "upi"; null, blank or any other method such as "card" counts as "cash".
        String m = sale.getPaymentMethod() == null ? "" : sale.getPaymentMethod().trim().toLowerCase();
        return m.equals("upi") || m.equals("credit") ? m : "cash";
    }
}
