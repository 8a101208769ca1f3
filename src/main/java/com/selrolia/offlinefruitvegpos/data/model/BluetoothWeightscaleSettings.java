/*
 * ORMLite-mapped settings row for a scale's network endpoint and the way its readings are handled:
 * host and port as text, plus three integer options. Each field has a column-name constant for
 * queries and a database default that is applied when the table is created.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class BluetoothWeightscaleSettings extends BaseEntity implements Serializable {
    /**
     * Fixed so that serialized copies stay readable; changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID =-2233984227379846699L;
    public BluetoothWeightscaleSettings() {
    }

    public static final String WEIGHT_IP_FIELD ="weightip";
    @DatabaseField(columnName = WEIGHT_IP_FIELD, defaultValue = "192.168.1.117")
    private String weightip;

        public String getWeightip() {
        return weightip;
    }

    public void setWeightip(String weightip) {
        this.weightip = weightip;
    }

    public static final String WEIGHT_PORT_FIELD ="weightport";
    /**
     * The port is stored as text, not as a number, so nothing here rejects a non-numeric value.
     */
    @DatabaseField(columnName = WEIGHT_PORT_FIELD, defaultValue = "20109")
    private String weightport;

    public String getWeightport() {
        return weightport;
    }

    public void setWeightport(String weightport) {
        this.weightport = weightport;
    }

    public static final String READING_COUNT_FIELD ="readingcount";
    /**
     * The three int settings take their defaults in the database only; a new Java object starts at
     * 0 for each until it is set or loaded.
     */
    @DatabaseField(columnName = READING_COUNT_FIELD, defaultValue = "5")
    private int readingcount;

    public int getReadingcount() {
        return readingcount;
    }

    public void setReadingcount(int readingcount) {
        this.readingcount = readingcount;
    }

    public  static final String READING_DIGIT_FIELD ="readingdigit";
    @DatabaseField(columnName = READING_DIGIT_FIELD, defaultValue = "6")
    private int readingdigit;

    public int getReadingdigit() {
        return readingdigit;
    }

    public void setReadingdigit(int readingdigit) {
        this.readingdigit = readingdigit;
    }

    public static final String READING_FORMATE_FIELD ="readingformat";
    @DatabaseField(columnName = READING_FORMATE_FIELD, defaultValue = "0")
    private int readingformat;

    public int getReadingformat() {
        return readingformat;
    }

    public void setReadingformat(int readingformat) {
        this.readingformat = readingformat;
    }
}
