/*
 * Reuses the product rows of SBCListAdapter1 but formats numbers and money from SalesByMonthPrd's
 * static fields.
 */
package com.selrolia.offlinefruitvegpos.feature.reports.today;

import android.content.Context;

import com.selrolia.offlinefruitvegpos.feature.reports.bycategory.SBCListAdapter1;

import java.util.ArrayList;

/**
 * Rows of SalesByMonthPrd: the rows of SalesByCategoryPrd, in SalesByMonthPrd's currency and number
 * format.
 */
public class CategoryListAdapter1 extends SBCListAdapter1 {

	public CategoryListAdapter1(Context context, ArrayList<String> prdlist, ArrayList<String> catlist, double[][] catprice,
			boolean showSub, boolean showTax) {
		super(context, prdlist, catlist, catprice, showSub, showTax);
	}

	@Override
	protected String number(double value) {
		return SalesByMonthPrd.formatter.format(value);
	}

	@Override
	protected String money(double value) {
		// Overriding number alone would still prefix SalesByCategoryPrd's symbol through the
		// inherited money, so both methods are replaced.
		return SalesByMonthPrd.currsymbol + number(value);
	}
}
