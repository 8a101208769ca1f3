/*
 * ORMLite-mapped printer settings row: a print method label and a printer network address, both
 * text with database defaults.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class PrintSettings extends BaseEntity implements Serializable {
    private static final long serialVersionUID = -7972047283182675727L;

    /**
     * The method is free text; nothing here restricts it to known command sets, so code reading it
     * must handle values other than the default.
     */
    public static final String PRINT_METHOD_FIELD ="printMethod";
    @DatabaseField(columnName = PRINT_METHOD_FIELD, defaultValue = "ESC/POS - Epson")
    private String printMethod;

    /**
     * The address is kept as text without validation.
     */
    public static final String PRINTER_IP_FIELD ="printeripadd";
    @DatabaseField(columnName = PRINTER_IP_FIELD, defaultValue = "192.168.1.111")
    private String printerIpAdress;

    public PrintSettings() {
    }

    public String getPrinterIpAdress() {
        return printerIpAdress;
    }

    public void setPrinterIpAdress(String printerIpAdress) {
        this.printerIpAdress = printerIpAdress;
    }

    public String getPrintMethod() {
        return printMethod;
    }

    public void setPrintMethod(String printMethod) {
        this.printMethod = printMethod;
    }
}
