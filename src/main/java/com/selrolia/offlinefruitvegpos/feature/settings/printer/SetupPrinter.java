/*
 * Lets the user choose a receipt printer, paper width, newline code, blank feed lines, characters
 * per line and graphics printing, then saves these to the PrintSettings record and to shared
 * preferences. onCreate builds the chip lists, then load() fills every widget from storage, and
 * only after that does watch() attach listeners, so loading never counts as an edit. Every later
 * edit passes through changed(), which sets the unsaved marker and refreshes the status tile and
 * the paper preview. Save and cancel both end in SellActivity; cancel and Back ask for
 * confirmation while edits are unsaved.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selrolia.offlinefruitvegpos.R;
import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;
import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.feature.reports.common.ReportUi;
import com.selrolia.offlinefruitvegpos.feature.sell.current.SellActivity;
import com.selrolia.offlinefruitvegpos.ui.Apputil;

import java.util.ArrayList;
import java.util.List;

/**
 * Printer settings.
 *
 * The printer is picked from click-to-select chip lists grouped by
 * connection type. Paper width and newline codes are radio tiles; a live
 * paper preview recalculates as the format changes.
 */
public class SetupPrinter extends PocketClinicalBaseActivity {

    /**
     * Row 1 of the PrintSettings table, read in load() and written back in save(); the printer
     * name and IP are stored here.
     */
    private PrintSettings printSett;
    private Context       context;
    /**
     * Name of the chosen printer, or empty when none is chosen; save() refuses to run while it is
     * empty.
     */
    private String        method = "";

    /**
     * In each row, element 0 is the group heading and the rest are printer names. The row order
     * must match GROUP_ICONS, and row 3 must stay the Wi-Fi row because of WIFI_GROUP.
     */
    private static final String[][] GROUPS = {
            {"Built into the device", "Telpo Printer", "TRENDIT"},
            {"Bluetooth", "HPRT Bluetooth", "Shenzhen"},
            {"USB cable", "HPRT USB", "X Printer - USB", "ESC/POS USB"},
            {"Wi-Fi / network", "HPRT Wifi", "ESC/POS - Epson"},
            {"Other", "Cloud Print", "Drop To Directory"}
    };

    /**
     * Every chip from every group, each tagged with its printer name; select() walks this list to
     * redraw the selection.
     */
    private final List<TextView> chips = new ArrayList<>();
    private EditText edtIp;
    private EditText edtChars;
    private TextView txtBlank;
    private RadioGroup rgPaper;
    private RadioGroup rgNewline;
    private Switch    swGraphics;
    private TextView  txtUnsaved;
    private View      dotUnsaved, screen;

    /**
     * Extra blank lines stored under PREF_ADDLINE; the stepper buttons keep it between 0 and 30.
     */
    private int blankLines = 8;
    /**
     * True while load() is filling the widgets, so changed() does not mark the form dirty.
     */
    private boolean loading = true;
    private boolean dirty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        DaoService.getInstance(this);

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        screen = layoutInflater.inflate(R.layout.activity_printer_settings, null);
        screen.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // layoutInflater and dataContainer are not declared in this class, so they come from
        // PocketClinicalBaseActivity; the screen is placed inside its container.
        dataContainer.addView(screen);

        ReportUi.header(screen, R.drawable.ic_ps_printer_white, "Printer settings",
                "Printer type and receipt format");
        // Hide the export tile; the secondary tile shows the printer status.
        screen.findViewById(R.id.btnRpExport).setVisibility(View.GONE);
        // The secondary header tile is shown but made unclickable, so it only displays the printer
        // status that updateStatus() writes.
        screen.findViewById(R.id.btnRpSecondary).setVisibility(View.VISIBLE);
        screen.findViewById(R.id.btnRpSecondary).setClickable(false);

        // Stack the two columns on a phone, sit them side by side on a tablet.
        if (getResources().getConfiguration().screenWidthDp < 600) {
            ((LinearLayout) screen.findViewById(R.id.layPsColumns))
                    .setOrientation(LinearLayout.VERTICAL);
            // Below 600dp the columns are stacked, so each one is resized to full width and
            // wrap-content height; the right column also gets a 10dp top margin to separate it
            // from the left one.
            screen.findViewById(R.id.colPsLeft).setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.topMargin = ReportUi.dp(context, 10);
            screen.findViewById(R.id.colPsRight).setLayoutParams(rp);
        }

        edtIp       = screen.findViewById(R.id.edtprintipadd);
        edtChars    = screen.findViewById(R.id.edtcharsperline);
        txtBlank    = screen.findViewById(R.id.txtPsBlank);
        rgPaper     = screen.findViewById(R.id.rgPsPaper);
        rgNewline   = screen.findViewById(R.id.rgPsNewline);
        swGraphics  = screen.findViewById(R.id.swPsGraphics);
        txtUnsaved  = screen.findViewById(R.id.txtAsUnsaved);
        dotUnsaved  = screen.findViewById(R.id.dotAsUnsaved);

        // buildGroups() must run before load(), because load() calls select(), which styles the
        // chips. watch() comes last, so the values set by load() do not fire its listeners.
        buildGroups();
        load();
        watch();

        // Blank-line steppers and the graphics row toggle.
        screen.findViewById(R.id.btnPsMinus).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Lowering the count stops at 0; each step updates the label and marks the form
                // dirty.
                if (blankLines > 0) { blankLines--; txtBlank.setText(blankLines + ""); changed(); }
            }
        });
        screen.findViewById(R.id.btnPsPlus).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Raising the count stops at 30.
                if (blankLines < 30) { blankLines++; txtBlank.setText(blankLines + ""); changed(); }
            }
        });
        screen.findViewById(R.id.rowPsGraphics).setOnClickListener(new View.OnClickListener() {
            // Tapping the whole row flips the switch; the switch's own listener from watch() then
            // calls changed().
            @Override public void onClick(View v) { swGraphics.setChecked(!swGraphics.isChecked()); }
        });
        screen.findViewById(R.id.btnprintersettingsave).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { save(); }
        });
        screen.findViewById(R.id.btnprintersettingcancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { leave(); }
        });
    }

    /** Builds the grouped printer chip lists. */
    private void buildGroups() {
        // Each group adds a heading row (icon and label) and then a horizontal scroll strip with
        // one chip per printer name.
        LinearLayout root = screen.findViewById(R.id.layPsGroups);
        int primary = ContextCompat.getColor(context, R.color.colorPrimary);
        for (int gi = 0; gi < GROUPS.length; gi++) {
            LinearLayout head = new LinearLayout(context);
            head.setGravity(Gravity.CENTER_VERTICAL);
            ImageView ic = new ImageView(context);
            ic.setImageResource(GROUP_ICONS[gi]);
            head.addView(ic, new LinearLayout.LayoutParams(
                    ReportUi.dp(context, 14), ReportUi.dp(context, 14)));
            TextView gt = new TextView(context);
            gt.setText(GROUPS[gi][0]);
            gt.setTextColor(Color.parseColor("#5A6B85"));
            gt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            gt.setPadding(ReportUi.dp(context, 5), 0, 0, 0);
            head.addView(gt);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first heading has no top margin; later headings get 10dp to separate the groups.
            hp.topMargin = ReportUi.dp(context, gi == 0 ? 0 : 10);
            hp.bottomMargin = ReportUi.dp(context, 5);
            root.addView(head, hp);

            HorizontalScrollView sc = new HorizontalScrollView(context);
            sc.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(context);
            sc.addView(row);
            // The loop starts at 1 because index 0 holds the group heading, not a printer.
            for (int i = 1; i < GROUPS[gi].length; i++) {
                final String name = GROUPS[gi][i];
                TextView chip = new TextView(context);
                chip.setTag(name);
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                chip.setTextColor(primary);
                chip.setPadding(ReportUi.dp(context, 12), ReportUi.dp(context, 8),
                        ReportUi.dp(context, 12), ReportUi.dp(context, 8));
                chip.setOnClickListener(new View.OnClickListener() {
                    // A chip tap makes its printer the selection and marks the form dirty.
                    @Override public void onClick(View v) { select(name); changed(); }
                });
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                cp.rightMargin = ReportUi.dp(context, 6);
                row.addView(chip, cp);
                // Chips are added without text; select() later sets the text and the styling.
                chips.add(chip);
            }
            root.addView(sc);
        }
    }

    private static final int[] GROUP_ICONS = {
            R.drawable.ic_ps_device, R.drawable.ic_ps_bluetooth, R.drawable.ic_ps_usb,
            R.drawable.ic_ps_wifi, R.drawable.ic_ps_cloud
    };

    /**
     * Index of the "Wi-Fi / network" row in GROUPS; only printers in this row show the IP address
     * field.
     */
    private static final int WIFI_GROUP = 3;

    /**
     * Matches the printer name case-insensitively against every printer entry and skips the
     * heading entries. For example, "hprt wifi" returns 3. Returns -1 for an unknown name, an
     * empty name or a heading label.
     */
    private int groupOf(String name) {
        for (int g = 0; g < GROUPS.length; g++) {
            for (int i = 1; i < GROUPS[g].length; i++) {
                if (GROUPS[g][i].equalsIgnoreCase(name)) return g;
            }
        }
        return -1;
    }

    /** Selects a printer chip (or none when {@code name} is unknown). */
    private void select(String name) {
        // null becomes "", so no chip matches and method.length() stays safe to call in
        // updateStatus() and save().
        method = name == null ? "" : name;
        for (TextView chip : chips) {
            // Selected chips get a check mark, a selected background, bold text and the primary
            // colour. All other chips are reset, so at most one chip per name appears selected.
            boolean on = chip.getTag().toString().equalsIgnoreCase(method);
            chip.setText((on ? "✓ " : "") + chip.getTag());
            chip.setBackgroundResource(on ? R.drawable.bg_pm_selected : R.drawable.bg_ps_chip);
            chip.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            chip.setTextColor(on ? ContextCompat.getColor(context, R.color.colorPrimary)
                    : Color.parseColor("#0B2E5C"));
        }
        // The IP field and its hint take turns: Wi-Fi printers show the field, and all others show
        // the hint.
        boolean wifi = groupOf(method) == WIFI_GROUP;
        screen.findViewById(R.id.layPsIp).setVisibility(wifi ? View.VISIBLE : View.GONE);
        screen.findViewById(R.id.layPsIpHint).setVisibility(wifi ? View.GONE : View.VISIBLE);
        updateStatus();
    }

    /**
     * Indexed by paperIndex(); it must stay aligned with AUTO_COLUMNS.
     */
    private static final String[] PAPER_LABELS = {"58mm", "80mm", "88mm"};

    private int paperIndex() {
        int id = rgPaper.getCheckedRadioButtonId();
        // Any other id, including -1 when nothing is checked, counts as 58mm (index 0).
        return id == R.id.rbPs80 ? 1 : (id == R.id.rbPs88 ? 2 : 0);
    }

    private int newlineIndex() {
        int id = rgNewline.getCheckedRadioButtonId();
        // Newline option 0 is also the fallback when no button matches.
        return id == R.id.rbPsNl1 ? 1 : (id == R.id.rbPsNl2 ? 2 : 0);
    }

    private int charsValue() {
        // A blank, non-numeric or out-of-range entry gives 0, and a negative number is clamped to
        // 0. A value of 0 means the column count is taken from the paper size.
        try { return Math.max(0, Integer.parseInt(edtChars.getText().toString().trim())); }
        catch (Exception e) { return 0; }
    }

    /** Printer status tile + live paper preview, recalculated on every change. */
    private void updateStatus() {
        // An unknown or empty printer gives -1, which shows the plain printer icon. The tile text
        // then reads, for example, "No printer · 58mm".
        int g = groupOf(method);
        int[] GROUP_ICONS = {R.drawable.ic_ps_device, R.drawable.ic_ps_bluetooth,
                R.drawable.ic_ps_usb, R.drawable.ic_ps_wifi, R.drawable.ic_ps_cloud};
        ((ImageView) screen.findViewById(R.id.imgRpSecondary))
                .setImageResource(g >= 0 ? GROUP_ICONS[g] : R.drawable.ic_ps_printer);
        ((TextView) screen.findViewById(R.id.txtRpSecondary)).setText(
                (method.length() > 0 ? method : "No printer")
                        + " · " + PAPER_LABELS[paperIndex()]);
        // The preview is refreshed with the status, so paper-size changes reach it through the
        // radio listener.
        refreshPreview();
    }

    /**
     * Default columns per line for 58, 80 and 88mm paper, used when the characters-per-line field
     * is 0.
     */
    private static final int[] AUTO_COLUMNS = {32, 48, 53};

    private static String pad(String left, String right, int width) {
        // Keeps at least one space even when the text is too long for the line. For example,
        // pad("TOTAL", "115.00", 32) puts 32 - 5 - 6 = 21 spaces between them, so the line is
        // exactly 32 characters.
        int gap = Math.max(1, width - left.length() - right.length());
        StringBuilder sb = new StringBuilder(left);
        for (int i = 0; i < gap; i++) sb.append(' ');
        return sb.append(right).toString();
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }

    private static String center(String s, int width) {
        // Text longer than the width is cut off. Shorter text gets only left padding, so "Fruit &
        // Veg Store" (17 characters) at width 32 gets (32 - 17) / 2 = 7 leading spaces.
        if (s.length() >= width) return s.substring(0, width);
        return repeat(' ', (width - s.length()) / 2) + s;
    }

    /** Renders a mock receipt scaled to the chosen width / character count. */
    private void refreshPreview() {
        int chars = charsValue();
        // A column count the user typed takes priority. Otherwise the paper size decides, for
        // example 48 columns on 80mm paper. The subtitle shows "(set)" or the paper name to tell
        // the two cases apart.
        int width = chars > 0 ? chars : AUTO_COLUMNS[paperIndex()];
        ((TextView) screen.findViewById(R.id.txtPsPreviewSub))
                .setText(width + " characters per line"
                        + (chars > 0 ? " (set)" : " on " + PAPER_LABELS[paperIndex()]));

        // The rule line and the padded item lines all take the chosen width. With very small
        // widths the centred title is cut short, while the padded lines grow past the width.
        String rule = repeat('-', width);
        String body = center("Fruit & Veg Store", width) + "\n"
                + rule + "\n"
                + pad("Tomato  1.000 x 40.00", "40.00", width) + "\n"
                + pad("Potato  2.500 x 30.00", "75.00", width) + "\n"
                + rule + "\n"
                + pad("TOTAL", "115.00", width);
        ((TextView) screen.findViewById(R.id.txtPsPaper)).setText(body);
    }

    // ---------------- Load / save ----------------

    private void load() {
        // Stays true until all widgets are filled, so any change callback during loading does not
        // mark the form dirty.
        loading = true;
        printSett = (PrintSettings) DaoService.getInstance(context)
                .executeService("PrintSettings", "get", new BaseEntity(1L), null);

        String ip = printSett.getPrinterIpAdress();
        // A missing IP, or the literal text "null", shows as an empty field.
        edtIp.setText((ip == null || ip.equals("null")) ? "" : ip);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int paper = prefs.getInt(Apputil.PREF_PAPER_SIZE, 0);
        // The radio button is checked before select() runs, so the status tile and the preview
        // show the stored paper size.
        rgPaper.check(paper == 1 ? R.id.rbPs80 : (paper == 2 ? R.id.rbPs88 : R.id.rbPs58));

        int nl = prefs.getInt(Apputil.NEWLINE_PREF, 0);
        rgNewline.check(nl == 1 ? R.id.rbPsNl1 : (nl == 2 ? R.id.rbPsNl2 : R.id.rbPsNl0));

        // Defaults to 8 blank lines when the preference has never been saved.
        blankLines = prefs.getInt(Apputil.PREF_ADDLINE, 8);
        txtBlank.setText(blankLines + "");

        // A stored 0 shows as "0", which means the column count follows the paper size.
        edtChars.setText(prefs.getInt(Apputil.PREF_CHARS_PER_LINE, 0) + "");

        swGraphics.setChecked(SharedPrefrenceManager.getBool(this,
                SharedPrefrenceManager.IS_GRAPHICS_PRINT_ENABLED));

        method = printSett.getPrintMethod() == null ? ""
                : printSett.getPrintMethod().toString().trim();
        // A stored name that is not in GROUPS selects nothing, so the user must pick a printer
        // before save() will run.
        select(groupOf(method) >= 0 ? method : "");
        setDirty(false);
        loading = false;
    }

    private void watch() {
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Typing in the IP or characters field refreshes the preview directly, because
            // charsValue() is read there.
            @Override public void afterTextChanged(Editable event) { refreshPreview(); changed(); }
        };
        edtIp.addTextChangedListener(watcher);
        edtChars.addTextChangedListener(watcher);
        RadioGroup.OnCheckedChangeListener rg = new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int id) {
                // Both radio groups share this listener. The tile shows the paper size, and the
                // preview uses it when no column count is set.
                updateStatus(); changed();
            }
        };
        rgPaper.setOnCheckedChangeListener(rg);
        rgNewline.setOnCheckedChangeListener(rg);
        swGraphics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) { changed(); }
        });
    }

    /**
     * Every edit path goes through this method.
     */
    private void changed() { if (!loading) setDirty(true); }

    private void setDirty(boolean value) {
        dirty = value;
        // The dot and the label always show the same state as the dirty field.
        dotUnsaved.setVisibility(value ? View.VISIBLE : View.GONE);
        txtUnsaved.setText(value ? "Unsaved changes" : "All changes saved");
    }

    private void save() {
        // Nothing is written until a printer is chosen.
        if (method.length() == 0) {
            Toast.makeText(context, "Pick a printer first.", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences.Editor edit =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(Apputil.PREF_CHARS_PER_LINE, charsValue());
        edit.putInt(Apputil.PREF_PAPER_SIZE, paperIndex());
        edit.putInt(Apputil.PREF_ADDLINE, blankLines);
        edit.putInt(Apputil.NEWLINE_PREF, newlineIndex());
        // commit() writes synchronously, so the preferences are stored before the database update
        // and the navigation that may follow.
        edit.commit();

        SharedPrefrenceManager.setBool(this,
                SharedPrefrenceManager.IS_GRAPHICS_PRINT_ENABLED, swGraphics.isChecked());

        // The IP is stored whatever group the printer is in; it is simply not shown unless the
        // printer is in the Wi-Fi group.
        printSett.setPrinterIpAdress(edtIp.getText().toString().trim());
        printSett.setPrintMethod(method);
        // Both flags are rewritten on every save: "1" only for these exact printer names (ignoring
        // case), "0" for everything else.
        SharedPref.setString(this, SharedPref.PRINTER,
                method.equalsIgnoreCase("Telpo Printer") ? "1" : "0");
        SharedPref.setString(this, SharedPref.USBPRINTER,
                method.equalsIgnoreCase("X Printer - USB") ? "1" : "0");

        // Updates the PrintSettings record loaded in load(), now holding the new IP and printer
        // name.
        DaoService.getInstance(context).executeService("PrintSettings", "update", printSett, null);
        setDirty(false);
        Toast.makeText(context, "Printer settings saved.", Toast.LENGTH_SHORT).show();
    }

    private void goToSell() {
        // The activity finishes before SellActivity starts. CLEAR_TOP with SINGLE_TOP brings an
        // existing SellActivity back to the top instead of stacking a new one.
        finish();
        Intent intent = new Intent(SetupPrinter.this, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        SetupPrinter.this.startActivity(intent);
    }

    private void leave() {
        // With no unsaved edits, the screen goes straight back to SellActivity.
        if (!dirty) { goToSell(); return; }
        new AlertDialog.Builder(context)
                .setTitle("Discard changes?")
                .setMessage("Your printer settings haven't been saved.")
                .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                    // Discard leaves without saving. "Keep editing" has no listener, so it just
                    // closes the dialog and keeps the edits.
                    @Override public void onClick(DialogInterface dialog, int which) { goToSell(); }
                })
                .setNegativeButton("Keep editing", null)
                .show();
    }

    /**
     * Back follows the same path as Cancel, so it also asks before discarding edits.
     */
    @Override
    public void onBackPressed() { leave(); }
}
