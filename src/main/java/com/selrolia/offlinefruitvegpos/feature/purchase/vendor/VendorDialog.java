/*
 * Shows a modal form for a vendor's name, mobile and address, checks the input and that no other
 * vendor has the same name, then writes the vendor through DaoService as an insert or an update.
 * show attaches the Cancel and Save handlers to one Dialog. Save reads the fields and runs the
 * checks in a fixed order. It then changes the passed vendor, or a new one, and puts the old field
 * values back if the DAO call throws. The caller's OnVendorSaved runs only after a successful
 * write and after the dialog closes. allVendors has package access and VendorReport also uses it
 * to load the full vendor list.
 */
package com.selrolia.offlinefruitvegpos.feature.purchase.vendor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.db.ExtraParams;
import com.selrolia.offlinefruitvegpos.data.model.Vendor;

import java.util.List;

/**
 * Add / edit a vendor. The caller passes a vendor to edit (non-null) or null to add
 * a new one, and is notified through an OnVendorSaved callback.
 */
public class VendorDialog {

    /**
     * Gets the saved vendor object; when editing, it is the same instance that was passed to show.
     */
    public interface OnVendorSaved {
        void onSaved(Vendor vendor);
    }

    /**
     * callback may be null, in which case a save only writes and dismisses; existing also sets the
     * operation string sent to the DAO.
     */
    public static void show(final Context context, final Vendor existing, final OnVendorSaved callback) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_vendor);
        // Back presses and outside taps don't close it, so only Cancel or a successful Save
        // dismiss it.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText edtName = (EditText) dialog.findViewById(R.id.edtVdName);
        final EditText edtMobile = (EditText) dialog.findViewById(R.id.edtVdMobile);
        final EditText edtAddress = (EditText) dialog.findViewById(R.id.edtVdAddress);
        final Button btnSave = (Button) dialog.findViewById(R.id.btnOsDialogSave);
        btnSave.setText("Save vendor");

        if (existing != null) {
            ((TextView) dialog.findViewById(R.id.txtVdTitle)).setText("Edit vendor");
            edtName.setText(existing.getVendNamenew());
            edtMobile.setText(existing.getVendMobilenew());
            String addr = existing.getVendaddressnew();
            // The stored placeholder NA shows as an empty field, and Save turns an empty field
            // back into NA, so the two forms round-trip.
            edtAddress.setText("NA".equals(addr) ? "" : addr);
        }

        dialog.findViewById(R.id.btnOsDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edtName.getText().toString().trim();
                String mobile = edtMobile.getText().toString().trim();
                String address = edtAddress.getText().toString().trim();

                if (name.length() == 0) {
                    Toast.makeText(context, "Enter the vendor name.", Toast.LENGTH_LONG).show();
                    return;
                }
                // matches needs the whole trimmed string to be exactly ten digits: 9876543210
                // passes, while +919876543210, 98765 43210 or a nine-digit number fail.
                if (!mobile.matches("\\d{10}")) {
                    Toast.makeText(context, "Enter a 10-digit mobile number.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (address.length() == 0) address = "NA";

                // Duplicate-name check, skipping the vendor being edited.
                for (Vendor other : allVendors(context)) {
                    // Skips by id, so saving an edit with the vendor's own name, or only a change
                    // of case, isn't reported as a duplicate.
                    if (existing != null && other.getId() == existing.getId()) continue;
                    // Ignores case: with Apple Farm stored, apple farm is rejected for any other
                    // vendor. A stored null name never matches.
                    if (name.equalsIgnoreCase(other.getVendNamenew())) {
                        Toast.makeText(context, "A vendor named " + name + " already exists. Use a different name.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Vendor vend = (existing != null) ? existing : new Vendor();
                // Keeps the current values before they are overwritten, so a failed write can
                // restore them.
                String oldName = vend.getVendNamenew(), oldMobile = vend.getVendMobilenew(), oldAddress = vend.getVendaddressnew();
                vend.setVendNamenew(name);
                vend.setVendMobilenew(mobile);
                vend.setVendaddressnew(address);

                try {
                    DaoService.getInstance(context).executeService("Vendor", existing != null ? "update" : "insert", vend, null);
                } catch (Exception e) {
                    // Puts the caller's instance back as it was, so a failed edit doesn't leave
                    // the list showing unsaved values. The dialog stays open for a retry.
                    vend.setVendNamenew(oldName);
                    vend.setVendMobilenew(oldMobile);
                    vend.setVendaddressnew(oldAddress);
                    Toast.makeText(context, "Couldn't save the vendor. Try again.", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(context, existing != null ? "Vendor updated." : "Vendor added.", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                // Runs after dismiss; the callbacks in VendorReport reload the screen here.
                if (callback != null) callback.onSaved(vend);
            }
        });

        dialog.show();
    }

    /**
     * Gets the vendor count first and passes it as maxrecord, so find is asked for up to that many
     * rows, which is every vendor that existed at the time of the count.
     */
    static List<Vendor> allVendors(Context context) {
        long count = (Long) DaoService.getInstance(context).executeService("Vendor", "count", new Vendor(), null);
        ExtraParams ep = new ExtraParams();
        ep.setMaxrecord(count);
        return (List<Vendor>) DaoService.getInstance(context).executeService("Vendor", "find", new Vendor(), ep);
    }
}
