/*
 * Drives the credit customer list from the Stock tab: accounts are added through the form dialog,
 * and then the totals, filter chips, search, a cash collection, the ledger and the shared
 * statement are checked. The add helper returns its dialog so that a refused save can be
 * inspected.
 */
package com.selrolia.offlinefruitvegpos.stock;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.CreditAccounts;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.feature.stock.customer.StoreCustomerListActivity;
import com.selrolia.offlinefruitvegpos.reports.Shop;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Its own class: the share goes through the FileProvider, which keeps the first test's storage folder. */
public class CreditCustomersTest extends Shop {

    private static Dialog add(StoreCustomerListActivity list, String name, String mobile, String opening, boolean advance) {
        // Opens the add form, fills the name, mobile and opening amount, picks advance or owes,
        // and saves; a refused form stays open for the caller.
        list.findViewById(R.id.btnRpSecondary).performClick();
        idle();
        Dialog d = latestDialog();
        ((TextView) d.findViewById(R.id.edtAcName)).setText(name);
        ((TextView) d.findViewById(R.id.edtAcMobile)).setText(mobile);
        ((TextView) d.findViewById(R.id.edtAcOpening)).setText(opening);
        d.findViewById(advance ? R.id.rbAcAdvance : R.id.rbAcOwes).performClick();
        d.findViewById(R.id.btnAcSave).performClick();
        idle();
        return d;
    }

    @Test
    public void aCustomerWhoOwes500PaysBack200InCash() throws Exception {
        SellActivity sell = startDemo();
        menu(sell, R.id.tabStock, "Customer list");
        StoreCustomerListActivity list = follow(StoreCustomerListActivity.class);
        add(list, "Meena Shah", "9800000001", "500", false);
        add(list, "Kiran", "9800000002", "100", true);
        // This mobile differs from the first account's only by a space, yet it is refused as
        // already registered; the form stays open and is closed by hand.
        Dialog again = add(list, "Meena again", "98000 00001", "", false);
        assertEquals("Already registered", ((EditText) again.findViewById(R.id.edtAcMobile)).getError().toString());
        again.dismiss();

        // Amounts owed and advances are totalled apart: 500 due from one account and 100 held for
        // the other.
        assertEquals("Accounts = 2 | Total due = Rs. 500.00 | Advance held = Rs. 100.00 | Collected · this month = Rs. 0.00", kpis(list));
        tap(list, "Advance 1");
        assertEquals(1, rows(list));
        assertEquals("Advance", text(row(list, 0), R.id.txtCcState));
        tap(list, "All 2");
        // A search with no match shows the empty state; an empty search brings the rows back.
        search(list, "zz");
        assertTrue(emptyShown(list));
        search(list, "");

        View meena = row(list, 0);
        assertEquals("Meena Shah", text(meena, R.id.txtCcName));
        meena.findViewById(R.id.btnCcCollect).performClick();
        idle();
        Dialog collect = latestDialog();
        // Confirming with no amount is refused.
        collect.findViewById(R.id.btnCpConfirm).performClick();
        assertEquals("Enter an amount above 0", ((EditText) collect.findViewById(R.id.edtCpAmount)).getError().toString());
        ((EditText) collect.findViewById(R.id.edtCpAmount)).setText("200");
        // The preview updates as the amount is typed: 500 due less 200 leaves 300 due.
        assertEquals("Balance after: Rs. 300.00 due", text(collect.getWindow().getDecorView(), R.id.txtCpAfter));
        collect.findViewById(R.id.rbCpCash).performClick();
        collect.findViewById(R.id.btnCpConfirm).performClick();
        idle();

        // After the cash payment, the row, the month's collected total and the stored balance all
        // show 300 due.
        assertEquals("Rs. 300.00", text(row(list, 0), R.id.txtCcBalance));
        assertEquals("Due", text(row(list, 0), R.id.txtCcState));
        assertTrue(kpis(list).endsWith("Collected · this month = Rs. 200.00"));
        assertEquals(300.0, CreditAccounts.findByMobile(list, "9800000001").getBalance(), 0.001);

        row(list, 0).findViewById(R.id.btnCcLedger).performClick();
        idle();
        View ledger = latestDialog().getWindow().getDecorView();
        assertEquals("Rs. 300.00", text(ledger, R.id.txtClDue));
        assertEquals("Rs. 200.00", text(ledger, R.id.txtClPaid));
        assertNotNull(findText(ledger, "Payment · CASH"));
        // The ledger shows the payment with a Unicode minus sign, while the shared statement uses
        // an ASCII hyphen.
        assertNotNull(findText(ledger, "−200.00"));
        assertNotNull(findText(ledger, "bal 300.00 due"));
        ledger.findViewById(R.id.btnClShare).performClick();
        idle();
        String statement = read(shared());
        // The statement opens with the name, mobile and balance, lists the opening +500.00 entry,
        // and ends with the payment line.
        assertTrue(statement, statement.startsWith("Statement: Meena Shah\nMobile: 9800000001\nBalance: Rs. 300.00 due\n\n"));
        assertTrue(statement, statement.contains("Opening Balance  +500.00  bal Rs. 500.00 due\n"));
        assertTrue(statement, statement.endsWith("Payment · CASH  -200.00  bal Rs. 300.00 due\n"));
    }
}
