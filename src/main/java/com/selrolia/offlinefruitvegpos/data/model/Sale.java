/*
 * Maps one sale bill to an ORMLite table: bill number, upload marker, customer and invoice
 * details, payment date and method, invoice and store-customer ids, four money totals, and a lazy
 * collection of the SaleProduct rows that point back to it. ORMLite sets the fields when it reads
 * a row and reads them back on save, and the accessors only pass values through. Nothing in the
 * class keeps the totals consistent with each other or with the product lines, so whatever writes
 * a sale has to set them all.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class Sale extends BaseEntity implements Serializable {

	/**
	 * Kept fixed so that earlier serialized Sale instances still deserialize; a new value makes
	 * them fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 3560593567690945725L;

	public static final String BILLID_FIELD = "bill_id";

	@DatabaseField(columnName = BILLID_FIELD, defaultValue = "0")
	private int billid;

	public static final String UPLOAD_FIELD = "uploaded";

	/**
	 * Free text with an empty default rather than a boolean column, so any code that filters on it
	 * must match the exact strings the writer stores.
	 */
	@DatabaseField(columnName = UPLOAD_FIELD, defaultValue = "")
	private String uploadyesno;

	public static final String CUSTOMER_NAME_FIELD = "cust_name";

	/**
	 * canBeNull = true is ORMLite's default anyway; it marks these customer columns as optional in
	 * the schema.
	 */
	@DatabaseField(columnName = CUSTOMER_NAME_FIELD, canBeNull = true, defaultValue = "")
	private String custName;

	public static final String CUSTOMER_MOBILE_FIELD = "cust_mobile";

	@DatabaseField(columnName = CUSTOMER_MOBILE_FIELD, canBeNull = true, defaultValue = "")
	private String custMobile;

	public static final String INVOICE_NAME_FIELD = "invoice_name";

	@DatabaseField(columnName = INVOICE_NAME_FIELD, canBeNull = true, defaultValue = "")
	private String invoiceName;

	public static final String CUSTOMER_AREA_FIELD = "custarea_name";

	@DatabaseField(columnName = CUSTOMER_AREA_FIELD, canBeNull = true, defaultValue = "")
	private String custareaName;


	public static final String CUSTOMER_PINCODE_FIELD = "custpincode_name";

	@DatabaseField(columnName = CUSTOMER_PINCODE_FIELD, canBeNull = true, defaultValue = "")
	private String custpincodeName;


	public static final String PAYMENT_DATE_FIELD = "payment_date";

	/**
	 * Unlike the other columns it has no default, so it stays null unless a writer sets it.
	 */
	@DatabaseField(columnName = PAYMENT_DATE_FIELD)
	private Date paymentDate;
	
	public static final String PAYMENT_METHOD_FIELD = "payment_method";

	@DatabaseField(columnName = PAYMENT_METHOD_FIELD, defaultValue = "")
	private String paymentMethod;
	
	public static final String INVOICE_ID_FIELD = "invoice_id";
	
    @DatabaseField(columnName = INVOICE_ID_FIELD, defaultValue = "")
    private String invoiceId;
    
    public static final String STORE_CUSTOMER_ID_FIELD = "store_customer_id";

    /**
     * Plain text, not a foreign key: ORMLite neither checks it against any customer row nor loads
     * a customer object from it.
     */
    @DatabaseField(columnName = STORE_CUSTOMER_ID_FIELD, defaultValue = "")
    private String storeCustomerId;
    
    public static final String SUB_TOTAL_FIELD = "sub_total";

    /**
     * The four totals are separate columns with no arithmetic here: a sub total of 100, tax of 5
     * and discount of 10 are stored as given, and the grand total holds whatever was set, not a
     * computed 95.
     */
    @DatabaseField(columnName = SUB_TOTAL_FIELD, defaultValue = "0")
    private double subTotal;
    
    public static final String TAX_TOTAL_FIELD = "tax_total";
    
    @DatabaseField(columnName = TAX_TOTAL_FIELD, defaultValue = "0")
    private double taxTotal;
    
    public static final String DISCOUNT_TOTAL_FIELD = "discount_total";
    
    @DatabaseField(columnName = DISCOUNT_TOTAL_FIELD, defaultValue = "0")
    private double discountTotal;
    
    public static final String GRAND_TOTAL_FIELD = "grand_total";
    
    @DatabaseField(columnName = GRAND_TOTAL_FIELD, defaultValue = "0")
    private double grandTotal;
    
    /**
     * Lazy: filled by ORMLite when a Sale is read through its DAO, and each iteration queries the
     * SaleProduct rows whose sale column holds this id. Because it is lazy, SaleProduct's
     * auto-refresh of its Sale does not also pull in every line of that sale.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<SaleProduct> saleProductCollection;

    public String getInvoiceName() {
        return invoiceName;
    }

    public void setInvoiceName(String invoiceName) {
        this.invoiceName = invoiceName;
    }

    public String getCustareaName() {
        return custareaName;
    }

    public void setCustareaName(String custareaName) {
        this.custareaName = custareaName;
    }

    public String getCustpincodeName() {
        return custpincodeName;
    }

    public void setCustpincodeName(String custpincodeName) {
        this.custpincodeName = custpincodeName;
    }

    public String getUploadyesno() {
        return uploadyesno;
    }

    public void setUploadyesno(String uploadyesno) {
        this.uploadyesno = uploadyesno;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getCustMobile() {
        return custMobile;
    }

    public void setCustMobile(String custMobile) {
        this.custMobile = custMobile;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public int getBillid() {
        return billid;
    }

    public void setBillid(int billid) {
        this.billid = billid;
    }

    public double getTaxTotal() {
		return taxTotal;
	}

	public void setTaxTotal(double taxTotal) {
		this.taxTotal = taxTotal;
	}

	public double getDiscountTotal() {
		return discountTotal;
	}

	public void setDiscountTotal(double discountTotal) {
		this.discountTotal = discountTotal;
	}

	public double getGrandTotal() {
		return grandTotal;
	}

	public void setGrandTotal(double grandTotal) {
		this.grandTotal = grandTotal;
	}

	public Date getPaymentDate() {
		return paymentDate;
	}

	public void setPaymentDate(Date paymentDate) {
		this.paymentDate = paymentDate;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}

    public String getStoreCustomerId() {
        return storeCustomerId;
    }

    public void setStoreCustomerId(String storeCustomerId) {
        this.storeCustomerId = storeCustomerId;
    }

	public ForeignCollection<SaleProduct> getSaleProductCollection() {
		return saleProductCollection;
	}

	public void setSaleProductCollection(ForeignCollection<SaleProduct> saleProductCollection) {
		this.saleProductCollection = saleProductCollection;
	}

}
