/*
 * ORMLite-mapped category row with a name column and a lazy collection of the products whose
 * categoryType foreign column points at it.
 */
package com.selrolia.offlinefruitvegpos.data.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Category extends BaseEntity implements Serializable {
    private static final long serialVersionUID = -466576459096510102L;
    public static final String CATEGORY_NAME_FIELD = "category_name";
    //attributes
    @DatabaseField(columnName = CATEGORY_NAME_FIELD, defaultValue = "")
    private String categoryName;
    //foreign collection
    @ForeignCollectionField(eager = false)
    private ForeignCollection<Product> selectProductsCategory;

    public Category() {
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * The collection is lazy (eager = false): ORMLite assigns it when a row is read, and iterating
     * it queries the Product table rather than holding rows in memory. It is null on an object
     * built with the constructor.
     */
    public ForeignCollection<Product> getSelectProductsCategory() {
        return selectProductsCategory;
    }

    public void setSelectProductsCategory(ForeignCollection<Product> selectProductsCategory) {
        this.selectProductsCategory = selectProductsCategory;
    }
}
