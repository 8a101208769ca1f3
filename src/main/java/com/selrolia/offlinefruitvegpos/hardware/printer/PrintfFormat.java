package com.selrolia.offlinefruitvegpos.hardware.printer;

import java.util.Locale;

/**
 * A printf-style format kept for reuse, e.g. "%-32.32s" (left-aligned, padded and cut to 32) or "%10.10s"
 * (right-aligned). sprintf fills it with java.util.Formatter rules.
 */
public class PrintfFormat {

	private final String format;

	public PrintfFormat(String format) {
		this.format = format;
	}

	public String sprintf(Object[] values) {
		return String.format(Locale.US, format, values);
	}

	public String sprintf(String value) {
		return sprintf(new Object[]{value});
	}
}
