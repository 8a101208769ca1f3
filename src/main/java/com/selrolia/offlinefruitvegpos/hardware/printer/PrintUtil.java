/*
 * Builds plain-text receipts for a sale and sends them toward a printer. print and printPreview
 * fill a StringBuilder line by line, using PrintfFormat column layouts from the helper methods,
 * and every width comes from receiptColumns. print stores the finished text in preferences or
 * writes it to a file. printPreview opens the Epson activity directly. doPrint later takes a
 * finished text and picks a printer path from the vendor string: one path is the TRENDIT internal
 * printer, and the USB and Bluetooth paths can also print a bitmap. The static fields cont and
 * printerVendor are shared state set by print or printPreview, so one of those must run before the
 * helpers, doPrint or the print paths read them.
 */
package com.selrolia.offlinefruitvegpos.hardware.printer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.selrolia.offlinefruitvegpos.data.db.DaoService;
import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.model.SaleProduct;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPref;
import com.selrolia.offlinefruitvegpos.data.prefs.SharedPrefrenceManager;
import com.selrolia.offlinefruitvegpos.hardware.printer.usb.UsbPrinterManager;
import com.selrolia.offlinefruitvegpos.online.InvoiceApi;
import com.selrolia.offlinefruitvegpos.ui.Apputil;
import com.trendit.basesdk.POSDeviceManager;
import com.trendit.basesdk.device.printer.OnPrintTaskListener;
import com.trendit.basesdk.device.printer.PrinterDevice;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintUtil {

	/**
	 * Gives at least one integer digit and exactly two decimals, e.g. 5 becomes "5.00" and 0.5
	 * becomes "0.50". Prices, totals and ledger balances all go through it.
	 */
	private static NumberFormat formatter = new DecimalFormat("#0.00");
	/**
	 * Used for the "Date:" line, which is stamped with the time of printing (new Date()).
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
	static final String tag = "PrintUtil";
	/**
	 * Characters per line for each paper size. receiptColumns returns one of these unless a custom
	 * chars-per-line count is saved.
	 */
	private static final int COLUMNS_2INCH = 32;
	private static final int COLUMNS_3INCH = 48;
	private static final int COLUMNS_3INCH_WIDE = 53;
	/**
	 * Context captured by the most recent print or printPreview call. Every preference read,
	 * activity launch and toast in this class goes through it.
	 */
	private static Context cont;
	/**
	 * Set from the print settings on each print or printPreview call; a fixed default is used when
	 * the lookup throws.
	 */
	static String printerIPAddress = "";
	/**
	 * Selects the branch taken in doPrint and printPreview. It stays empty until the first print
	 * or printPreview call, and doPrint does nothing while it is empty.
	 */
	static String printerVendor = "";

	/**
	 * Resolve the display name for a sale line honoring the item language toggle.
	 *
	 * @param saleProduct sale line
	 * @param showByLocale language mode local (local name only)
	 * @param showByBoth language mode both (English + local name)
	 */
	private static String resolvePrintItemName(SaleProduct saleProduct, boolean showByLocale, boolean showByBoth) {
		// A null name becomes "". The local name is trimmed, so a name made only of whitespace
		// counts as missing. The English name is kept as stored.
		String englishName = saleProduct.getItemName() == null ? "" : saleProduct.getItemName();
		String localName = saleProduct.getItemLongName() == null ? "" : saleProduct.getItemLongName().trim();
		// Local mode wins whenever a local name exists. For example, English "Tomato" with a local
		// name "TM" prints just "TM".
		if (showByLocale && localName.length() > 0) {
			return localName;
		}
		// Both mode adds the local name only when it differs from the English name, ignoring case.
		// "Tomato" with local "TM" prints "Tomato - TM", but "Tomato" with local "tomato " prints
		// "Tomato".
		if (showByBoth && localName.length() > 0 && !localName.equalsIgnoreCase(englishName.trim())) {
			return englishName + " - " + localName;
		}
		// Reached when neither mode applies or the local name is blank.
		return englishName;
	}

	public static void print(Sale sale, PrintSettings printSettings,String header, Context context, String prtysno2){
		// Passes null ledger entries, so both ledger sections of the receipt are skipped.
		print( sale,  printSettings, header,  context,  prtysno2, null);
	}

	/**
	 * Prints the receipt for a sale with the optional customer ledger (history) and balance details.
	 *
	 * @param sale Sale object to print.
	 * @param printerSettings Printer settings object.
	 * @param header Receipt header text.
	 * @param context Context of the application.
	 * @param prtysno2 Location the receipt file is written to.
	 * @param ledgerEntries Customer ledger entries to show at the bottom of the bill (may be null).
	 */
	public static void print(Sale sale,PrintSettings printerSettings,String header,Context context, String prtysno2, List<InvoiceApi.LedgerEntry> ledgerEntries){
		// Must be stored first, because receiptColumns and the format helpers read preferences
		// through cont.
		cont=context;
		// The AppSetting row with id 1 supplies the shop address and phone for the licensed
		// header.
		AppSetting appSetting = DaoService.dbHelper.queryById(1L, AppSetting.class);
		StringBuilder printStr =  new StringBuilder(200);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
		// Style 0 selects the two-line item layout and the fixed 2" total layout. This holds even
		// when a custom chars-per-line count is set.
		int style = prefs.getInt(Apputil.PREF_PAPER_SIZE, 0);
		// If printerSettings or its print method is null, toString throws. The catch then falls
		// back to the ESC/POS Epson vendor, which doPrint reads later.
		try{
			printerVendor=printerSettings.getPrintMethod().toString();
		}catch (final Exception e){
			printerVendor = "ESC/POS - Epson";
		}
		try{
			printerIPAddress=printerSettings.getPrinterIpAdress();
		}catch (final Exception e){
			printerIPAddress = "192.168.1.111";
		}

        // One width shared by the line-splitting regex, the full-width header format and the
        // separator.
        int col = receiptColumns();
		PrintfFormat pf_header1 = getHeader1PF(printerSettings);
		String splitString;
		Pattern p;

		// The regex ".{1,col}" greedily matches runs of up to col characters. Because '.' does not
		// match line terminators, text breaks every col characters and at any newline. For
		// example, a 70-character header with col 32 becomes chunks of 32, 32 and 6.
		splitString = ".{1,"+col+"}";
		p = Pattern.compile(splitString);

			// The licence flag chooses between the real shop header and fixed demo lines. It
			// defaults to false, so the demo lines print until the flag is set.
			final boolean lic = prefs.getBoolean(Apputil.PREF_LICENCE1, false);
            if(lic){

                ArrayList<String> headerLines = new ArrayList<String>();
                Pattern pattern = p;
                Matcher matcher = pattern.matcher(header);
                while (matcher.find()) {headerLines.add(matcher.group());}

                int l = 0;
                while (l < headerLines.size()) {
                    // pf_header1 pads or cuts each chunk to exactly col characters. Every receipt
                    // line ends with "\n\r".
                    printStr.append(pf_header1.sprintf(headerLines.get(l++)));
                    printStr.append("\n\r");
                }

            	// The address fields are joined with single spaces and then wrapped with the same
            	// pattern. Through string concatenation, a null field would appear as the text
            	// "null".
            	String cAddress = appSetting.getStreet1() + " "
            			+ appSetting.getStreet2() + " "
            			+ appSetting.getSuburb() + " "
            			+ appSetting.getCity() + " "
            			+ appSetting.getPostcode() + " "
            			+ appSetting.getState() + " "
            			+ appSetting.getCountry();

                ArrayList<String> addLines = new ArrayList<String>();
                Pattern patternAddr = p;
                Matcher matcherAddr = patternAddr.matcher(cAddress);
                while (matcherAddr.find()) {addLines.add(matcherAddr.group());}

                int m = 0;
                while (m < addLines.size()) {
                    printStr.append(pf_header1.sprintf(addLines.get(m++)));
                  printStr.append("\n\r");
                 }
                // The phone line has no line ending of its own; the "\n\r" after the if/else ends
                // it. With an empty phone, that same "\n\r" leaves a blank line instead.
                if(appSetting.getPhone().length()>0){
                	printStr.append(pf_header1.sprintf("Phone: " + appSetting.getPhone()));
                }
            }else{

            	ArrayList<String> headerLines = new ArrayList<String>();
                Pattern pattern = p;
                // Demo mode wraps fixed banner lines with the same pattern.
                Matcher matcher = pattern.matcher("Mobile POS Software - DEMO VERSION");
                while (matcher.find()) {headerLines.add(matcher.group());}

                int l = 0;
                while (l < headerLines.size()) {
                	printStr.append(pf_header1.sprintf(headerLines.get(l++)));
                	printStr.append("\n\r");
                }

            	ArrayList<String> addLines = new ArrayList<String>();
                Pattern patternAddr = p;
                Matcher matcherAddr = patternAddr.matcher("To Purchase License Contact - 0000000000");
                while (matcherAddr.find()) {addLines.add(matcherAddr.group());}

                int m = 0;
                while (m < addLines.size()) {
                	printStr.append(pf_header1.sprintf(addLines.get(m++)));
                	printStr.append("\n\r");
                }
                printStr.append(pf_header1.sprintf("*** www.till-one.example ***"));
               printStr.append("\n\r");
                printStr.append(pf_header1.sprintf("*** www.till-two.example ***"));
            }

			// Ends the last header line (phone or banner), which was appended without a line
			// ending.
			printStr.append("\n\r");
            printStr.append(pf_header1.sprintf(separatorLine()));
			printStr.append("\n\r");
			printStr.append(pf_header1.sprintf("Receipt / Tax Invoice"));
			printStr.append("\n\r");
			// The invoice number comes from Apputil.displayInvoiceId; printPreview prints
			// getBillid instead.
			printStr.append(pf_header1.sprintf("Invoice #: " + Apputil.displayInvoiceId(cont, sale)));
			printStr.append("\n\r");
			printStr.append(pf_header1.sprintf("Date: " + format.format(new Date())));
			printStr.append("\n\r");
			// The customer line appears only when a name is set, with the mobile number after two
			// spaces.
			if(sale.getCustName().length()>0){printStr.append(pf_header1.sprintf(sale.getCustName() +"  "+ sale.getCustMobile()));
			printStr.append("\n\r");}
			printStr.append(pf_header1.sprintf(separatorLine()));
			printStr.append("\n\r");

			// Item name language toggle (local only / both)
			String itemLanguageMode = SharedPrefrenceManager.getString(cont, SharedPrefrenceManager.ITEM_LANGUAGE_MODE);
			final boolean showLocal = SharedPrefrenceManager.ITEM_LANGUAGE_LOCAL.equalsIgnoreCase(itemLanguageMode);
			final boolean showBoth = SharedPrefrenceManager.ITEM_LANGUAGE_BOTH.equalsIgnoreCase(itemLanguageMode);

			// The two-line layout puts the name on its own full-width line, with a Qty/Rate/Value
			// row below it in three right-aligned 10-character fields.
			if(style==0){
				printStr.append(pf_header1.sprintf("Item"));
				printStr.append("\n\r");
                PrintfFormat pf_line = getLineItemPF(printerSettings);
				printStr.append(pf_line.sprintf(new Object[]{"Qty", "Rate", "Value"}));
				printStr.append("\n\r");
				printStr.append(pf_header1.sprintf(separatorLine()));
				printStr.append("\n\r");

				for (SaleProduct saleProduct : sale.getSaleProductCollection()) {
					printStr.append(pf_header1.sprintf(resolvePrintItemName(saleProduct, showLocal, showBoth)));
					printStr.append("\n\r");
                    // Quantity is converted by plain string concatenation with no formatting; rate
                    // and value use the two-decimal formatter.
                    printStr.append(pf_line.sprintf(new Object[]{saleProduct.getItemQty()+"", formatter.format(saleProduct.getItemPrice()), formatter.format(saleProduct.getItemTtlPrice())}));
					printStr.append("\n\r");
				}
			} else {

					// Single-row layout: name, qty, rate and value share one line of exactly col
					// characters.
					PrintfFormat pf_line1 = getLineItemPF1(printerSettings);

					printStr.append(pf_line1.sprintf(new Object[]{"Item", "Qty", "Rate", "Value"}));
					printStr.append("\n\r");
					printStr.append(pf_header1.sprintf(separatorLine()));
					printStr.append("\n\r");

					for (SaleProduct saleProduct : sale.getSaleProductCollection()) {
						// Names longer than the first column are cut to its width, e.g. 12
						// characters at 32 columns.
						printStr.append(pf_line1.sprintf(new Object[]{resolvePrintItemName(saleProduct, showLocal, showBoth),saleProduct.getItemQty() + "",formatter.format(saleProduct.getItemPrice()),formatter.format(saleProduct.getItemTtlPrice())}));
						printStr.append("\n\r");

				}
			}

				printStr.append(pf_header1.sprintf(separatorLine()));
                printStr.append("\n\r");
                // Total rows leave the first column blank, left-align the label and right-align
                // the value.
                PrintfFormat pf_totalLine = getTotalLinePF(printerSettings);
                printStr.append(pf_totalLine.sprintf(new Object[]{"", "Sub Total", formatter.format(sale.getSubTotal())}));
                printStr.append("\n\r");
				printStr.append(pf_totalLine.sprintf(new Object[]{"", "Tax", formatter.format(sale.getTaxTotal())}));
                printStr.append("\n\r");
				printStr.append(pf_totalLine.sprintf(new Object[]{"", "Discount", formatter.format(sale.getDiscountTotal())}));
                printStr.append("\n\r");
				// The Payment row shows the text label from InvoiceApi.rcPaymentLabel rather than
				// an amount.
				printStr.append(pf_totalLine.sprintf(new Object[]{"", "Payment", InvoiceApi.rcPaymentLabel(sale.getPaymentMethod())}));
                printStr.append("\n\r");
                printStr.append(pf_totalLine.sprintf(new Object[]{"", "Total", formatter.format(sale.getGrandTotal())}));
                printStr.append("\n\r");

				// --- Customer credit balance (credit sales only) ---
				if ("credit".equalsIgnoreCase(sale.getPaymentMethod())
						&& ledgerEntries != null && !ledgerEntries.isEmpty()) {
					printStr.append(pf_header1.sprintf(separatorLine()));
					printStr.append("\n\r");
					// For example, col 32 gives a 12-character left-aligned label and a
					// 20-character right-aligned value. Any longer text is cut to these widths.
					int labelW = (int) Math.floor(col * 0.4);
					int valueW = col - labelW;
					PrintfFormat pf_balLine = new PrintfFormat(
							"%-" + labelW + "." + labelW + "s%" + valueW + "." + valueW + "s");
					printStr.append(pf_balLine.sprintf(new Object[]{"Customer:", sale.getCustName()}));
					printStr.append("\n\r");
					printStr.append(pf_balLine.sprintf(new Object[]{"Prev Bal:",
							InvoiceApi.formatLedgerBalance(InvoiceApi.ledgerPreviousBalance(ledgerEntries))}));
					printStr.append("\n\r");
					printStr.append(pf_balLine.sprintf(new Object[]{"Current Bal:",
							InvoiceApi.formatLedgerBalance(InvoiceApi.ledgerCurrentBalance(ledgerEntries))}));
					printStr.append("\n\r");
				}

				// --- Customer ledger history ---
				if (ledgerEntries != null && !ledgerEntries.isEmpty()) {
					printStr.append(pf_header1.sprintf(separatorLine()));
					printStr.append("\n\r");
					printStr.append(pf_header1.sprintf("Ledger History"));
					printStr.append("\n\r");
					for (InvoiceApi.LedgerEntry entry : ledgerEntries) {
						// Each entry takes three lines: the date as stored, then type and signed
						// amount, then the running balance.
						printStr.append(pf_header1.sprintf(entry.transactionDate));
						printStr.append("\n\r");
						printStr.append(pf_totalLine.sprintf(new Object[]{"", entry.transactionType,
								InvoiceApi.formatLedgerAmount(entry.entryType, entry.amount)}));
						printStr.append("\n\r");
						// The balance is printed as an absolute value with a (CR) or (DR) suffix
						// chosen by isLedgerBalanceCredit, so only the suffix carries the sign.
						// For example, -150.5 prints "150.50" plus the suffix.
						final boolean isCredit = InvoiceApi.isLedgerBalanceCredit(entry.closingBalance);
						printStr.append(pf_totalLine.sprintf(new Object[]{"", "Balance",
								formatter.format(Math.abs(entry.closingBalance)) + (isCredit ? " (CR)" : " (DR)")}));
						printStr.append("\n\r");
					}
				}

				printStr.append(pf_header1.sprintf(separatorLine()));
            	printStr.append("\n\r");
            	printStr.append(pf_header1.sprintf("Thanks for shopping."));
            	printStr.append("\n\r");


			Log.i(tag, printStr.toString());
            // The flags are checked in order, so PRINTER "1" wins over USBPRINTER "1". If neither
            // is set, the text is written to a file named after the invoice in the prtysno2
            // location. print itself never calls doPrint.
            String printer=SharedPref.getString(cont, SharedPref.PRINTER);
            String usbprinter=SharedPref.getString(cont, SharedPref.USBPRINTER);
            if(printer.equalsIgnoreCase("1")){
                SharedPref.setString(cont, SharedPref.VALUEPRINTING ,printStr.toString());
            }
            else if(usbprinter.equalsIgnoreCase("1")){
            	SharedPref.setString(cont, SharedPref.USBVALUEPRINTING ,printStr.toString());
            }
            else {
    			DaoService.writeFile(printStr.toString(), sale.getInvoiceName(), prtysno2);
			}

	}

    /**
     * Repeats print's layout with these differences: the invoice number comes from getBillid, the
     * phone and customer lines always print, item names are always English, and the Payment row
     * and ledger sections are left out. Printing happens only through the Epson activity.
     */
    public static void printPreview(Sale sale,PrintSettings printerSettings ,String header, Context context){
		cont=context;
		AppSetting appSetting = DaoService.dbHelper.queryById(1L, AppSetting.class);
		StringBuilder printStr =  new StringBuilder(200);
		try{
			printerVendor=printerSettings.getPrintMethod().toString();
		}catch (final Exception e){
			printerVendor = "ESC/POS - Epson";
		}
		try{
			printerIPAddress=printerSettings.getPrinterIpAdress();
		}catch (final Exception e){
			printerIPAddress = "192.168.1.111";
		}
		// Same style rule as print: 0 selects the two-line item layout.
		int style = PreferenceManager.getDefaultSharedPreferences(cont).getInt(Apputil.PREF_PAPER_SIZE, 0);
		 int col = receiptColumns();
		PrintfFormat pf_header1 = getHeader1PF(printerSettings);

				String splitString;
				Pattern p;

				splitString = ".{1,"+col+"}";
				p = Pattern.compile(splitString);


					final boolean lic1 = PreferenceManager.getDefaultSharedPreferences(cont).getBoolean(Apputil.PREF_LICENCE1, false);
					if(lic1){

						ArrayList<String> headerLines = new ArrayList<String>();
		                        Pattern pattern = p;
		                        Matcher matcher = pattern.matcher(header);
		                        while (matcher.find()) {headerLines.add(matcher.group());}

		                        int l = 0;
		                        while (l < headerLines.size()) {
		                        	printStr.append(pf_header1.sprintf(headerLines.get(l++)));
		                        	printStr.append("\n\r");
		                     	}

                	// Unlike print, this adds "\n\r" after the suburb and after the postcode. The
                	// splitting regex stops at line terminators, so the address always breaks
                	// there, giving at least three lines.
                	String cAddress = appSetting.getStreet1() + " "
                			+ appSetting.getStreet2() + " "
                			+ appSetting.getSuburb() + "\n\r"
                			+ appSetting.getCity() + " "
                			+ appSetting.getPostcode() + "\n\r"
                			+ appSetting.getState() + " "
                			+ appSetting.getCountry();

		                        ArrayList<String> addLines = new ArrayList<String>();
		                        Pattern patternAddr = p;
		                        Matcher matcherAddr = patternAddr.matcher(cAddress);
		                        while (matcherAddr.find()) {addLines.add(matcherAddr.group());}

		                        int m = 0;
		                        while (m < addLines.size()) {
		                        	printStr.append(pf_header1.sprintf(addLines.get(m++)));
		                        	 printStr.append("\n\r");
		                        }
		                        // Printed even when the phone is empty, giving just "Phone: ".
		                        printStr.append(pf_header1.sprintf("Phone: " + appSetting.getPhone()));
							}else{

								ArrayList<String> headerLines = new ArrayList<String>();
		                        Pattern pattern = p;
		                        Matcher matcher = pattern.matcher("Mobile POS Software - DEMO VERSION");
		                        while (matcher.find()) {headerLines.add(matcher.group());}

		                        int l = 0;
		                        while (l < headerLines.size()) {
		                        	printStr.append(pf_header1.sprintf(headerLines.get(l++)));
		                        	printStr.append("\n\r");
		                        }

								ArrayList<String> addLines = new ArrayList<String>();
		                        Pattern patternAddr = p;
		                        Matcher matcherAddr = patternAddr.matcher("To Purchase License Contact - 0000000000");
		                        while (matcherAddr.find()) {addLines.add(matcherAddr.group());}

		                        int m = 0;
		                        while (m < addLines.size()) {
		                        	printStr.append(pf_header1.sprintf(addLines.get(m++)));
		                        	printStr.append("\n\r");
		                        }

		                        printStr.append(pf_header1.sprintf("*** www.till-one.example ***"));
		                        printStr.append("\n\r");
		                        printStr.append(pf_header1.sprintf("*** www.till-two.example ***"));
							}

					printStr.append("\n\r");
                    printStr.append(pf_header1.sprintf(separatorLine()));
					printStr.append("\n\r");
					printStr.append(pf_header1.sprintf("Receipt / Tax Invoice"));
					printStr.append("\n\r");
					// Uses the raw bill id rather than the display invoice id.
					printStr.append(pf_header1.sprintf("Invoice #: " + sale.getBillid()));
					printStr.append("\n\r");
					printStr.append(pf_header1.sprintf("Date: " + format.format(new Date())));
					printStr.append("\n\r");
                 // Printed even when the name and mobile are empty.
                 printStr.append(pf_header1.sprintf(sale.getCustName() +"  "+ sale.getCustMobile()));
	             printStr.append("\n\r");
                 printStr.append(pf_header1.sprintf(separatorLine()));
                	printStr.append("\n\r");

					if(style==0){
						printStr.append(pf_header1.sprintf("Item"));
						printStr.append("\n\r");
                        PrintfFormat pf_line = getLineItemPF(printerSettings);
						printStr.append(pf_line.sprintf(new Object[]{"Qty", "Rate", "Value"}));
						printStr.append("\n\r");
						printStr.append(pf_header1.sprintf(separatorLine()));
						printStr.append("\n\r");

						for (SaleProduct saleProduct : sale.getSaleProductCollection()) {
							// No language toggle here: the stored English name is printed.
							printStr.append(pf_header1.sprintf(saleProduct.getItemName()));
							printStr.append("\n\r");
                            printStr.append(pf_line.sprintf(new Object[]{saleProduct.getItemQty()+"", formatter.format(saleProduct.getItemPrice()), formatter.format(saleProduct.getItemTtlPrice())}));
							printStr.append("\n\r");
						}
					} else {

							PrintfFormat pf_line1 = getLineItemPF1(printerSettings);

							printStr.append(pf_line1.sprintf(new Object[]{"Item", "Qty", "Rate", "Value"}));
							printStr.append("\n\r");
							printStr.append(pf_header1.sprintf(separatorLine()));
							printStr.append("\n\r");

							for (SaleProduct saleProduct : sale.getSaleProductCollection()) {
								printStr.append(pf_line1.sprintf(new Object[]{saleProduct.getItemName(),saleProduct.getItemQty() + "",formatter.format(saleProduct.getItemPrice()),formatter.format(saleProduct.getItemTtlPrice())}));
								printStr.append("\n\r");

						}
					}

						printStr.append(pf_header1.sprintf(separatorLine()));
                        printStr.append("\n\r");
                        PrintfFormat pf_totalLine = getTotalLinePF(printerSettings);
                        printStr.append(pf_totalLine.sprintf(new Object[]{"", "Sub Total", formatter.format(sale.getSubTotal())}));
                        printStr.append("\n\r");
						printStr.append(pf_totalLine.sprintf(new Object[]{"", "Tax", formatter.format(sale.getTaxTotal())}));
                        printStr.append("\n\r");
						printStr.append(pf_totalLine.sprintf(new Object[]{"", "Discount", formatter.format(sale.getDiscountTotal())}));
                        printStr.append("\n\r");
                        // The Total row follows Discount directly, with no Payment row.
                        printStr.append(pf_totalLine.sprintf(new Object[]{"", "Total", formatter.format(sale.getGrandTotal())}));
                        printStr.append("\n\r");
                		printStr.append(pf_header1.sprintf(separatorLine()));
                    	printStr.append("\n\r");
                    	printStr.append(pf_header1.sprintf("Thanks for shopping."));
                    	printStr.append("\n\r");


					Log.i(tag, printStr.toString());
					Log.e("TAG", "printerVendor  " + printerVendor);
					// Only the ESC/POS Epson vendor gets the text passed to an activity. For any
					// other vendor the preview is only logged.
					if(printerVendor.equalsIgnoreCase("ESC/POS - Epson")){
						System.out.println("#############enter to print esc/pos------------------------");
						final Intent intent = new Intent(cont, SampleCodeforEpsonComActivity.class);
				        intent.putExtra("print", printStr.toString());
				        cont.startActivity(intent);
					}
	}

	/**
	 * Builds a four-column row: a left-aligned item column, then three right-aligned fields whose
	 * widths come in the order col3, col2, col4. col3 gets one extra character unless col % 4 is
	 * 3, and col4 takes the remainder, so the row is exactly col wide. At 32 this gives 12+7+7+6,
	 * at 48 it gives 19+9+10+10, and at 53 it gives 21+10+11+11.
	 */
	public static PrintfFormat getLineItemPF1(PrintSettings printerSettings){

		int col = receiptColumns();
		int mod = col % 4;

		int col1 = (int) Math.floor(0.4 * col);
		int col2 = (int) Math.floor(0.22 * col);
		int col3 = (int) Math.ceil(0.16 * col);

		if(mod==0 || mod==1 || mod==2){
			col3 = col3 + 1;
		}
			int col4 = col - col1 - col2 - col3;
		StringBuilder fmt = new StringBuilder(100);
		fmt.append("%-").append(col1).append(".").append(col1).append("s");
		fmt.append("%").append(col3).append(".").append(col3).append("s");
		fmt.append("%").append(col2).append(".").append(col2).append("s");
		fmt.append("%").append(col4).append(".").append(col4).append("s");
		return new PrintfFormat(fmt.toString());
	}

	/**
	 * Always three right-aligned fields of floor(0.33*32) = 10 characters, 30 in total, whatever
	 * the paper or custom width.
	 */
	public static PrintfFormat getLineItemPF(PrintSettings printerSettings){

		// Always laid out for the 2" column count
		int col = COLUMNS_2INCH;
		int col1 = (int) Math.floor(0.33 * col);
		StringBuilder fmt = new StringBuilder(100);
		fmt.append("%").append(col1).append(".").append(col1).append("s");
		fmt.append("%").append(col1).append(".").append(col1).append("s");
		fmt.append("%").append(col1).append(".").append(col1).append("s");
		return new PrintfFormat(fmt.toString());
	}

	/**
	 * A saved chars-per-line count above 0 overrides the paper size, e.g. 42 gives 42 columns.
	 * Otherwise paper size 0 gives 32, 2 gives 53, and any other value gives 48.
	 */
	public static int receiptColumns() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
		final int override = prefs.getInt(Apputil.PREF_CHARS_PER_LINE, 0);
		if (override > 0) return override;		// custom text-column count
		switch (prefs.getInt(Apputil.PREF_PAPER_SIZE, 0)) {
			case 0:  return COLUMNS_2INCH;		// 2"
			case 2:  return COLUMNS_3INCH_WIDE;	// 3" wide
			default: return COLUMNS_3INCH;		// 3"
		}
	}

	/**
	 * A run of exactly col dashes. printTrenditReceipt recognises it by its "---" content.
	 */
	public static String separatorLine() {
		int col = receiptColumns();
		StringBuilder separatorLine = new StringBuilder(col);
		for (int i = 0; i < col; i++) {
			separatorLine.append('-');
		}
		return separatorLine.toString();
	}
	/**
	 * Style 0 ignores receiptColumns and uses fixed widths 6, 13 and 12 (31 characters). Other
	 * styles split col as floor 40%, ceil 30% and the remainder, e.g. 19, 15 and 14 at 48 columns.
	 */
	public static PrintfFormat getTotalLinePF(PrintSettings printerSettings){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
		int style = prefs.getInt(Apputil.PREF_PAPER_SIZE, 0);
		StringBuilder sPrefMessageColumns = new StringBuilder(100);

		if(style==0){
			int col = 32;
			int col1 = (int) Math.floor(0.2 * col);
			int col2 = (int) Math.ceil(0.4 * col);
			int col4 = col2 - 1;

			sPrefMessageColumns.append("%-");
			sPrefMessageColumns.append(col1);
			sPrefMessageColumns.append(".");
			sPrefMessageColumns.append(col1);
			sPrefMessageColumns.append("s");

			sPrefMessageColumns.append("%-");
			sPrefMessageColumns.append(col2);
			sPrefMessageColumns.append(".");
			sPrefMessageColumns.append(col2);
			sPrefMessageColumns.append("s");


			sPrefMessageColumns.append("%");
			sPrefMessageColumns.append(col4);
			sPrefMessageColumns.append(".");
			sPrefMessageColumns.append(col4);
			sPrefMessageColumns.append("s");
		}else{
			int col = receiptColumns();
			int col1 = (int) Math.floor(0.4 * col);
			int col2 = (int) Math.ceil(0.3 * col);
			int col4 = col - col1 - col2;

			sPrefMessageColumns.append("%-");
			sPrefMessageColumns.append(col1);
			sPrefMessageColumns.append(".");
			sPrefMessageColumns.append(col1);
			sPrefMessageColumns.append("s");

			sPrefMessageColumns.append("%-");
			sPrefMessageColumns.append(col2);
			sPrefMessageColumns.append(".");
			sPrefMessageColumns.append(col2);
			sPrefMessageColumns.append("s");


			sPrefMessageColumns.append("%");
			sPrefMessageColumns.append(col4);
			sPrefMessageColumns.append(".");
			sPrefMessageColumns.append(col4);
			sPrefMessageColumns.append("s");
		}
		return new PrintfFormat(sPrefMessageColumns.toString());
	}

    /**
     * A single left-aligned field of width col. Shorter text is padded with spaces and longer text
     * is cut, e.g. "Item" at 32 columns becomes "Item" plus 28 spaces.
     */
    public static PrintfFormat getHeader1PF(PrintSettings printerSettings) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);

		int col = receiptColumns();
		StringBuilder sPrefMessageColumns = new StringBuilder(100);
		sPrefMessageColumns.append("%-").append(col).append(".").append(col).append("s");

		return new PrintfFormat(sPrefMessageColumns.toString());
	}

	/**
	 * Two halves of floor(col/2): left-aligned, then right-aligned. An odd width loses one
	 * character, e.g. 53 gives 26 + 26.
	 */
	public static PrintfFormat getTenderDetailPF(PrintSettings printerSettings){

		int col = receiptColumns();
		int col1 = (int) Math.floor(0.5 * col);
		StringBuilder fmt = new StringBuilder(100);
		fmt.append("%-").append(col1).append(".").append(col1).append("s");
		fmt.append("%").append(col1).append(".").append(col1).append("s");

		return new PrintfFormat(fmt.toString());
	}


	/**
	 * Does nothing when prtysno2 is "No" in any case, or when no vendor is set yet. Otherwise the
	 * vendor string left by the last print or printPreview chooses the path, and an unmatched
	 * vendor prints nothing. Cloud Print sends the file at filelocation as text with path as its
	 * title. The Epson, HPRT Wifi and HPRT USB activities get the text in the "print" extra.
	 */
	public static void doPrint(String data, String filelocation, String path, String prtysno2){

		Log.e("TAG", "data :  "+data);
		Log.e("TAG", "filelocation :  "+filelocation);
		Log.e("TAG", "path :  "+path);
		Log.e("TAG", "prtysno2 :  "+prtysno2);
		Log.e("TAG", "printerVendor :  "+printerVendor);
		if(!prtysno2.equalsIgnoreCase("No")){
			if(printerVendor!=null && !printerVendor.equals("")){
	      	      	System.out.println("printerVendor=" + printerVendor);
	      	      	if(printerVendor.equalsIgnoreCase("Cloud Print")){
	      	      	 	final File file = new File(filelocation);
						final Intent printIntent = new Intent(cont, GooglePrintActivity.class);
			      	    printIntent.setDataAndType(Uri.fromFile(file), "text/*");
			      	    printIntent.putExtra("title", path);
			      	    cont.startActivity(printIntent);
	      	      	}else if(printerVendor.equalsIgnoreCase("ESC/POS - Epson")){

	      	      	Log.e("TAG", "\n\nprinterVendor                " + printerVendor);
	      	      	System.out.println("#############enter to print esc/pos------------------------");
	      	      	final Intent intent = new Intent(cont, SampleCodeforEpsonComActivity.class);
	     	        intent.putExtra("print", data);
	     	        cont.startActivity(intent);

	      	     }else if(printerVendor.equalsIgnoreCase("Shenzhen")){
	      	     		System.out.println("shenzan enter if");
	      	     		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
	      	     		// commit writes synchronously, so the text is already stored under
	      	     		// "billdate" when PrintDemo starts and reads it.
	      	     		SharedPreferences.Editor sharedEditor = prefs.edit();
	      	     		sharedEditor.putString("billdate",data);
						sharedEditor.commit();
	      	    		Intent serverService = new Intent(cont, PrintDemo.class);
	      	    		cont.startActivity(serverService);
	      	    	}
	      	      	else if(printerVendor.equalsIgnoreCase("HPRT Wifi")){
	      	      		System.out.println("#############enter to print HPRT Wifi------------------------");
	      	      		final Intent intent = new Intent(cont, WifiActivity.class);
	     	        	intent.putExtra("print", data);
	     	        	cont.startActivity(intent);
	      	      	 }
	      	      else if(printerVendor.equalsIgnoreCase("HPRT USB")){
	      	      		System.out.println("#############enter to print HPRT USB------------------------");
	      	      		final Intent intent = new Intent(cont, UsbActivity.class);
	     	        	intent.putExtra("print", data);
	     	        	cont.startActivity(intent);
	      	      	 }
				else if (printerVendor.equalsIgnoreCase("HPRT Bluetooth")) {
					printBtData(data);
				}
				else if (printerVendor.equalsIgnoreCase("TRENDIT")) {
					// TRENDIT POS device internal printer
					printTrenditReceipt(data);
				}
				else if (printerVendor.equalsIgnoreCase("ESC/POS USB")) {
					printUsbData(data);
				}


			}
		}
	}

	/**
	 * Print receipt directly to TRENDIT POS device internal printer
	 */
	private static void printTrenditReceipt(String data) {
		try {
			// printText calls build the job and startPrint runs it. The result comes back only
			// through the listener.
			PrinterDevice printerDevice = POSDeviceManager.getInstance().getPrinterDevice();

			// Create TextFormat objects for different text styles
			com.trendit.basesdk.device.printer.format.TextFormat headerFormat = new com.trendit.basesdk.device.printer.format.TextFormat();
			headerFormat.setAlign(com.trendit.basesdk.device.printer.format.PrintAlign.FORMAT_ALIGN_CENTER);
			headerFormat.setFontSize(40); // Biggest font
			headerFormat.setBold(true);

			com.trendit.basesdk.device.printer.format.TextFormat subHeaderFormat = new com.trendit.basesdk.device.printer.format.TextFormat();
			subHeaderFormat.setAlign(com.trendit.basesdk.device.printer.format.PrintAlign.FORMAT_ALIGN_CENTER);
			subHeaderFormat.setFontSize(32); // Smaller font
			subHeaderFormat.setBold(true);

			com.trendit.basesdk.device.printer.format.TextFormat centerFormat = new com.trendit.basesdk.device.printer.format.TextFormat();
			centerFormat.setAlign(com.trendit.basesdk.device.printer.format.PrintAlign.FORMAT_ALIGN_CENTER);
			centerFormat.setFontSize(32); // Smaller font

			com.trendit.basesdk.device.printer.format.TextFormat leftFormat = new com.trendit.basesdk.device.printer.format.TextFormat();
			leftFormat.setAlign(com.trendit.basesdk.device.printer.format.PrintAlign.FORMAT_ALIGN_LEFT);
			leftFormat.setFontSize(24); // Smaller font

			com.trendit.basesdk.device.printer.format.TextFormat rightFormat = new com.trendit.basesdk.device.printer.format.TextFormat();
			rightFormat.setAlign(com.trendit.basesdk.device.printer.format.PrintAlign.FORMAT_ALIGN_LEFT);
			rightFormat.setFontSize(24); // Smaller font

			// Receipt lines end with "\n\r", so each later piece starts with "\r". trim removes it
			// along with the padding spaces the column formats add, so a line holding only padding
			// prints as a bare newline.
			String[] lines = data.split("\n");
			boolean isFirstLine = true;
			boolean isItemsSection = false;

			for (String line : lines) {
				line = line.trim();

				if (line.isEmpty()) {
					printerDevice.printText(null, "\n");
				} else if (line.contains("---")) {
					printerDevice.printDottedLines(null, 1);
					if (line.contains("Item") || line.contains("Qty")) {
						isItemsSection = true;
					}
					if (line.contains("Sub Total")) {
						isItemsSection = false;
					}
				} else if (line.contains("Receipt / Tax Invoice") || line.contains("Tax Invoice")) {
					// Big header (invoice title)
					printerDevice.printText(headerFormat, line + "\n");
					isFirstLine = false;
				} else if (line.contains("Invoice #:") || line.contains("Date:")) {
					// Sub header (invoice details)
					printerDevice.printText(subHeaderFormat, line + "\n");
				} else if (line.contains("Thanks for shopping")) {
					// Big centered footer
					printerDevice.printText(headerFormat, line + "\n");
				} else if (line.contains("Sub Total") || line.contains("Tax") || line.contains("Discount") || line.contains("Total")) {
					// Total section
					printerDevice.printText(subHeaderFormat, line + "\n");
				} else if (isFirstLine) {
					// Shop header lines before the invoice title
					printerDevice.printText(centerFormat, line + "\n");
				} else if (isItemsSection) {
					// Items/columns (left aligned)
					printerDevice.printText(rightFormat, line + "\n");
				} else {
					// Regular text (left aligned)
					printerDevice.printText(leftFormat, line + "\n");
				}
			}

			// Feed paper at the end
			printerDevice.printText(null, "\n\n\n\n");

			printerDevice.startPrint(new OnPrintTaskListener() {
				@Override
				public void onPrintResult(int result) {
					// 0 means success, after which the device is released with cancel. Any other
					// code is shown to the user in a toast.
					if (result == 0) {
						Log.i(tag, "TRENDIT printer success");
						printerDevice.cancel();
					} else {
						Log.e(tag, "TRENDIT printer failed with code: " + result);
						Toast.makeText(cont, "Print failed: " + result, Toast.LENGTH_SHORT).show();
					}
				}
			});

		} catch (Exception e) {
			Log.e(tag, "Error printing with TRENDIT: " + e.getMessage());
			e.printStackTrace();
			Toast.makeText(cont, "Print error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * When "Print as image" is enabled, render the receipt text to a bitmap at
	 * the configured receipt width.
	 */
	private static Bitmap renderReceiptBitmap(final String text) {
		// Pixel width and characters per line come from the saved receipt size, not from
		// receiptColumns.
		final ReceiptSize rs = ReceiptSize.from(cont);
		final int widthPx = rs.getWidthPx();
		final int cols = rs.getCharsPerLine();
		// A null text becomes "". Removing "\r" turns each "\n\r" into a single break. The -1
		// limit keeps trailing empty strings, so text ending in a newline gets a final blank row.
		final String safe = text == null ? "" : text.replace("\r", "");
		final String[] lines = safe.split("\n", -1);
		if (lines.length == 0) {
			return null;
		}
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(24f);
		// Scale the text so that cols characters exactly fill the bitmap width.
		float measured = paint.measureText("0");
		if (measured > 0) {
			paint.setTextSize((float) widthPx / cols * 24f / measured);
		}
		final Paint.FontMetrics fm = paint.getFontMetrics();
		// Each row is ascent-to-descent tall, plus an 8 px margin in total. For example, 40 lines
		// at 23.4 px give ceil(936) + 8 = 944 px.
		final float lineHeight = fm.descent - fm.ascent;
		final int height = (int) Math.ceil(lines.length * lineHeight) + 8;
		if (height <= 0) {
			return null;
		}
		final Bitmap bitmap = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		// Starting the baseline at -ascent puts the top of the first line at the top edge of the
		// bitmap.
		float y = -fm.ascent;
		for (String line : lines) {
			canvas.drawText(line, 0, y, paint);
			y += lineHeight;
		}
		return bitmap;
	}

	/**
	 * Print receipt to a USB/ESC-POS thermal printer.
	 *
	 * If "Print as image" is on, render the receipt text to a bitmap and print
	 * it as an image; otherwise, or if rendering fails, print it as text.
	 */
	public static void printUsbData(final String data) {
		// Reads the "Print as image" setting. The log line records it with the paper size and text
		// length, using -1 for null text.
		final boolean image = SharedPrefrenceManager.getBool(cont, SharedPrefrenceManager.IS_GRAPHICS_PRINT_ENABLED);
		Log.e(tag, "printUsbData ENTER: graphics=" + image
				+ " paperSizePref=" + PreferenceManager.getDefaultSharedPreferences(cont).getInt(Apputil.PREF_PAPER_SIZE, 0)
				+ " dataChars=" + (data == null ? -1 : data.length()));
		final UsbPrinterManager usbManager = new UsbPrinterManager(cont);
		if (image) {
			// The try covers both rendering and printReceiptImage, so an exception from either
			// falls back to text printing, as does a null bitmap.
			try {
				final Bitmap bitmap = renderReceiptBitmap(data);
				if (bitmap != null) {
					usbManager.printReceiptImage(bitmap);
					return;
				}
			} catch (Exception e) {
				Log.e(tag, "receipt image render failed, printing as text: " + e);
			}
		}
		usbManager.printUsb(data);
	}

	/**
	 * Print receipt over Bluetooth.
	 *
	 * If "Print as image" is on, render the receipt text to a bitmap and print
	 * it as an image, like the USB path; otherwise, or if rendering fails,
	 * print it as text.
	 */
	public static void printBtData(final String data) {
		// A new manager is created for each call; nothing is kept between prints.
		final com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.BluetoothPrinterManager btManager =
				new com.selrolia.offlinefruitvegpos.hardware.printer.bluetooth.BluetoothPrinterManager(cont);
		final boolean image = SharedPrefrenceManager.getBool(cont, SharedPrefrenceManager.IS_GRAPHICS_PRINT_ENABLED);
		// Same fallback as the USB path: a null bitmap or any exception while rendering or
		// printing leads to printBluetooth with the raw text.
		if (image) {
			try {
				final Bitmap bitmap = renderReceiptBitmap(data);
				if (bitmap != null) {
					btManager.printReceiptImage(bitmap);
					return;
				}
			} catch (Exception e) {
				Log.e(tag, "receipt image render failed, printing as text: " + e);
			}
		}
		btManager.printBluetooth(data);
	}
}
