package com.selrolia.offlinefruitvegpos.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrolia.offlinefruitvegpos.data.model.Sale;

/**
 * Preference keys shared by the screens, and the server addresses. The addresses below are the
 * built-in ones; the URL setting ("offlinemodepref", "baseurlpref", "imagebaseurlpref") replaces
 * their origin.
 */
public class Apputil {

    public static final String DEFAULT_BASE_URL = "https://api.pos-server.example";

    // licence
    public static final String Varified_Url1 = DEFAULT_BASE_URL + "/verifyapp?imei=<imei>&name=<name>&mob=<mob>&email=<email>";
    public static final String PREF_IMEI = "imeipref";
    public static final String PREF_LICENCE1 = "licence1pref";
    public static final String PREF_LICENCE_NAME1 = "licencename1pref";
    public static final String PREF_LICENCE_MOBILE1 = "licencemobile1pref";
    public static final String PREF_LICENCE_EMAIL1 = "licenceemail1pref";

    // counter sign-in
    public static final String TOKEN_PREF = "tokenpref";
    public static final String COMPANYID_PREF = "companyidpref";
    public static final String COMPANYNAME_PREF = "companynamepref";
    public static final String COUNTERNAME_PREF = "counternamepref";
    public static final String STOREID_PREF = "storeidpref";
    public static final String STORENAME_PREF = "storenamepref";
    public static final String USERNAME_PREF = "usernamepref";
    public static final String PASSWORD_PREF = "passwordpref";
    public static final String LOGINPASSWORD_PREF = "loginpasswordpref";
    public static final String STATUS_PREF = "statuspref";
    public static final String CONTACTPERSON_PREF = "contactpersonpref";
    public static final String MOBILENO_PREF = "mobilenopref";
    public static final String EMAIL_PREF = "emailpref";
    public static final String AREA_PREF = "areapref";
    public static final String PINCODE_PREF = "pincodepref";

    // customer of the current sale
    public static final String CUSTID_PREF = "custidpref";
    public static final String PREF_CUST_NAME = "custnamepref";
    public static final String PREF_CUST_MOBILE = "custmobilepref";
    public static final String PREF_CUST_DISCOUNT = "custdiscountpref";

    // printer and bill
    public static final String PREF_PAPER_SIZE = "papersizepref";
    public static final String PREF_ADDLINE = "addlinepref";
    public static final String NEWLINE_PREF = "newlinepref";
    public static final String PREF_CHARS_PER_LINE = "charsperlinepref";
    public static final String PREF_INVOICE_NO = "invoicenopref";

    // product ledger
    public static final String PREF_PRDID_LADGER = "prdidladgerpref";
    public static final String PREF_PRDNM_LADGER = "prdnmladgerpref";

    /** The API address in use: the saved custom base URL when switched on, else the built-in one. */
    public static String baseUrl(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String base = sp.getString("baseurlpref", "");
        return sp.getBoolean("offlinemodepref", false) && base.length() > 0 ? base : DEFAULT_BASE_URL;
    }

    /** The image address in use: the custom image URL, else the custom base URL, else the built-in one. */
    public static String imageBaseUrl(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String images = sp.getString("imagebaseurlpref", "");
        return sp.getBoolean("offlinemodepref", false) && images.length() > 0 ? images : baseUrl(context);
    }

    /** The template with its origin (scheme and host) replaced by baseUrl. */
    public static String resolve(Context context, String template) {
        return template.replaceFirst("^https?://[^/]+", baseUrl(context));
    }

    /** The template with its origin replaced by imageBaseUrl. */
    public static String resolveImage(Context context, String template) {
        return template.replaceFirst("^https?://[^/]+", imageBaseUrl(context));
    }

    public static String counterLoginSessionUrl(Context context) {
        return baseUrl(context) + "/counterloginsession";
    }

    /** The server's invoice id once known, else the local bill number. */
    public static String displayInvoiceId(Context context, Sale sale) {
        String id = sale.getInvoiceId();
        if (id == null || id.trim().length() == 0 || id.equals("legacy")) {
            return String.valueOf(sale.getBillid());
        }
        return id.trim();
    }
}
