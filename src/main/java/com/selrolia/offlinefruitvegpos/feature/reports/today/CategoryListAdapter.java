package com.selrolia.offlinefruitvegpos.feature.reports.today;

import android.content.Context;

import com.selrolia.offlinefruitvegpos.feature.reports.bycategory.SBCListAdapter;

import java.util.ArrayList;

/**
 * Rows of SalesByMonth: the rows of SalesByCategory, in SalesByMonth's currency and number format.
 */
public class CategoryListAdapter extends SBCListAdapter {

	public CategoryListAdapter(Context context, ArrayList<String> catlist, double[][] catprice, boolean showSub, boolean showTax) {
		super(context, catlist, catprice, showSub, showTax);
	}

	@Override
	protected String money(double value) {
		return SalesByMonth.currsymbol + SalesByMonth.formatter.format(value);
	}
}
