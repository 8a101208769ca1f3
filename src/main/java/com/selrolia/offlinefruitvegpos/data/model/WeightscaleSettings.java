/*
 * Maps the weighing-scale connection settings to an ORMLite table: a host address, a port, and
 * three integer reading settings, each with a schema default. The accessors pass values through
 * unchanged, with no validation.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable()
public class WeightscaleSettings extends BaseEntity implements Serializable {

	private static final long serialVersionUID = -2233984227379846699L;
	
	public static final String WEIGHT_IP_FIELD = "weightip";
	@DatabaseField(columnName = WEIGHT_IP_FIELD, defaultValue = "192.168.1.117")
	private String weightip;
	public static final String WEIGHT_PORT_FIELD = "weightport";
	/**
	 * The port is kept as text, so code that opens a connection has to parse it, and a non-numeric
	 * value fails there rather than when it is saved.
	 */
	@DatabaseField(columnName = WEIGHT_PORT_FIELD, defaultValue = "20109")
	private String weightport;
	public static final String READING_COUNT_FIELD = "readingcount";
	/**
	 * Primitive ints, so a settings object built in code holds 0 in each until it is set; the
	 * column defaults of 5, 6 and 0 come from the schema, not from the Java object.
	 */
	@DatabaseField(columnName = READING_COUNT_FIELD, defaultValue = "5")
	private int readingcount;
	public static final String READING_DIGIT_FIELD = "readingdigit";
	@DatabaseField(columnName = READING_DIGIT_FIELD, defaultValue = "6")
	private int readingdigit;
	public static final String READING_FORMATE_FIELD = "readingformat";
	@DatabaseField(columnName = READING_FORMATE_FIELD, defaultValue = "0")
	private int readingformat;


	public String getWeightip() {
		return weightip;
	}


	public void setWeightip(String weightip) {
		this.weightip = weightip;
	}

	public String getWeightport() {
		return weightport;
	}
	
	
	public void setWeightport(String weightport) {
		this.weightport = weightport;
	}


	public int getReadingcount() {
		return readingcount;
	}


	public void setReadingcount(int readingcount) {
		this.readingcount = readingcount;
	}


	public int getReadingdigit() {
		return readingdigit;
	}


	public void setReadingdigit(int readingdigit) {
		this.readingdigit = readingdigit;
	}


	public int getReadingformat() {
		return readingformat;
	}


	public void setReadingformat(int readingformat) {
		this.readingformat = readingformat;
	}


}
