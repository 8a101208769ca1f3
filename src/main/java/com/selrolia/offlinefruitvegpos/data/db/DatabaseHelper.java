/*
 * Opens and versions the app's single SQLite database through ORMLite and gives the rest of the
 * app generic access to its entity tables. getHelper hands out one shared instance. Its
 * constructor registers each entity class by simple name, onCreate builds every table from the
 * classes array and seeds default rows, and onUpgrade adds columns and tables step by step for
 * older installs. Callers go through getDaoEx and getTableConfig, which cache one DAO and one
 * table config per class until close() clears them. The find-style methods turn a filled-in
 * example entity into a paged LIKE query joined by AND, and most methods rethrow ORMLite's checked
 * SQLException as Android's unchecked android.database.SQLException.
 */
package com.selrolia.offlinefruitvegpos.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selrolia.offlinefruitvegpos.data.model.AppSetting;
import com.selrolia.offlinefruitvegpos.data.model.Area;
import com.selrolia.offlinefruitvegpos.data.model.BaseEntity;
import com.selrolia.offlinefruitvegpos.data.model.BaseUnit;
import com.selrolia.offlinefruitvegpos.data.model.Category;
import com.selrolia.offlinefruitvegpos.data.model.Customer;
import com.selrolia.offlinefruitvegpos.data.model.CustomerLedger;
import com.selrolia.offlinefruitvegpos.data.model.Ladger;
import com.selrolia.offlinefruitvegpos.data.model.OpenStock;
import com.selrolia.offlinefruitvegpos.data.model.Pincode;
import com.selrolia.offlinefruitvegpos.data.model.PrintSettings;
import com.selrolia.offlinefruitvegpos.data.model.Product;
import com.selrolia.offlinefruitvegpos.data.model.Purchase;
import com.selrolia.offlinefruitvegpos.data.model.PurchaseProduct;
import com.selrolia.offlinefruitvegpos.data.model.Sale;
import com.selrolia.offlinefruitvegpos.data.model.SaleProduct;
import com.selrolia.offlinefruitvegpos.data.model.StoreCustomer;
import com.selrolia.offlinefruitvegpos.data.model.Vendor;
import com.selrolia.offlinefruitvegpos.data.model.WeightscaleSettings;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "VegFruitPOS.db";
    /**
     * Raising this number makes Android call onUpgrade on existing installs. The steps there are
     * keyed to versions 3, 5, 6 and 7, so a new schema change needs both a higher number here and
     * a matching oldVersion branch.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Single shared instance, created lazily by getHelper; it keeps the Context passed on the
     * first call.
     */
    private static DatabaseHelper helper = null;
    /**
     * Maps each entity's simple class name to its class, so code holding only a name can reach the
     * class. It is static but filled by the constructor, so it stays empty until getHelper has run
     * once.
     */
    public static final Map<String, Class<? extends BaseEntity>> classesMap = new HashMap<>();
    /**
     * Every entity that has a table; onCreate creates tables in this order. An entity added here
     * is created on fresh installs but needs its own onUpgrade step to reach existing databases.
     */
    private final Class<? extends BaseEntity>[] classes = new Class[]{
            Product.class,
            Category.class,
            BaseUnit.class,
            Sale.class,
            SaleProduct.class,
            AppSetting.class,
            PrintSettings.class,
            WeightscaleSettings.class,
            Customer.class,
            Vendor.class,
            Purchase.class,
            PurchaseProduct.class,
            OpenStock.class,
            Ladger.class,
            Area.class,
            Pincode.class,
            StoreCustomer.class,
            CustomerLedger.class};
    /**
     * Per-class caches filled on first use by getDaoEx and getTableConfig and emptied by close().
     */
    private final Map<Class<? extends BaseEntity>, Dao<? extends BaseEntity, Long>> daos = new HashMap<>();
    private final Map<Class<? extends BaseEntity>, DatabaseTableConfig<? extends BaseEntity>> tableConfigs = new HashMap<>();

    private Context myContext;

    /**
     * Private so that instances come only from getHelper. The loop registers each class under
     * getSimpleName(), e.g. Sale.class under "Sale".
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
        for (int i = 0; i < classes.length; i++) {
            Log.i(TAG, "name-0;" + classes[i].getSimpleName());
            classesMap.put(classes[i].getSimpleName(), classes[i]);
        }

    }

    /**
     * Synchronized so that two threads making the first call at the same time can't build two
     * helpers. Later calls return the existing instance and ignore their context argument.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        return helper;
    }


    /**
     * Runs only when the database file doesn't exist yet. It creates every table, then inserts the
     * default rows; a table creation failure throws out of this method before any defaults are
     * written.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

        createTables(sqLiteDatabase, connectionSource);
        dumpDefaultData();
        Log.e(TAG, "createTables Successfull done....");

    }

    /**
     * Each branch tests oldVersion alone, so an install runs every step it missed, in order. For
     * example, upgrading from 4 to 7 adds sale.store_customer_id, then saleproduct.item_id, then
     * the two customer tables. The steps rely on the helpers swallowing errors, so a column or
     * table that already exists doesn't abort the upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.e(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
        if (oldVersion < 3) {
            addColumnIfMissing(db, "sale", "payment_method", "VARCHAR DEFAULT ''");
            addColumnIfMissing(db, "sale", "invoice_id", "VARCHAR DEFAULT ''");
            // Older sales get the fixed text 'legacy' as invoice id. getNextLocalInvoiceIdNumber
            // can't parse that as a number, so it returns 1 when such a row is the newest sale
            // with an invoice id.
            try {
                db.execSQL("UPDATE `sale` SET `invoice_id` = 'legacy' WHERE `invoice_id` IS NULL OR `invoice_id` = ''");
            } catch (Exception e) {
                Log.e(TAG, "legacy invoice_id backfill: " + e.getMessage());
            }
        }
        if (oldVersion < 5) {
            addColumnIfMissing(db, "sale", "store_customer_id", "VARCHAR DEFAULT ''");
        }
        if (oldVersion < 6) {
            addColumnIfMissing(db, "saleproduct", "item_id", "VARCHAR DEFAULT ''");
        }
        if (oldVersion < 7) {
            createTableIfMissing(StoreCustomer.class, connectionSource);
            createTableIfMissing(CustomerLedger.class, connectionSource);
        }
    }

    /**
     * Uses the IF NOT EXISTS form, so rerunning is harmless. Any other failure is only logged, and
     * the upgrade continues without that table.
     */
    private void createTableIfMissing(Class<? extends BaseEntity> entityClass, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, entityClass);
        } catch (Exception e) {
            Log.e(TAG, "createTableIfMissing(" + entityClass.getSimpleName() + "): " + e.getMessage());
        }
    }

    /**
     * SQLite has no ADD COLUMN IF NOT EXISTS, so the ALTER is simply tried. The duplicate-column
     * error, like any other error, is logged and swallowed. Table and column names are spliced
     * into the SQL text, and every caller here passes fixed literals.
     */
    private void addColumnIfMissing(SQLiteDatabase db, String table, String column, String columnDefSql) {
        try {
            db.execSQL("ALTER TABLE `" + table + "` ADD COLUMN `" + column + "` " + columnDefSql);
            Log.e(TAG, "Added column " + column + " to " + table);
        } catch (Exception e) {
            Log.e(TAG, "addColumnIfMissing(" + column + "): " + e.getMessage());
        }
    }

    /**
     * Clears both local caches after closing, so a later getDaoEx or getTableConfig call asks
     * ORMLite again instead of returning objects from the closed session.
     */
    @Override
    public void close() {
        super.close();
        daos.clear();
        tableConfigs.clear();
    }

    /**
     * Cache-first lookup: the first call per class asks OrmLiteSqliteOpenHelper.getDao and stores
     * the result. A failure becomes an unchecked android.database.SQLException carrying only the
     * message, not the original cause. The unchecked cast holds because daos is filled only here,
     * each time with the DAO for that same class.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseEntity> Dao<T, Long> getDaoEx(Class<T> cls) {

        if (daos.containsKey(cls)) {
            return (Dao<T, Long>) daos.get(cls);
        } else {

            Dao<T, Long> dao = null;
            try {
                dao = getDao(cls);
                daos.put(cls, dao);
            } catch (SQLException e) {
                throw new android.database.SQLException(e.getMessage());
            }
            return dao;
        }
    }

    /**
     * Same cache-first pattern as getDaoEx, building the table config from the entity's
     * annotations through the current connection source.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseEntity> DatabaseTableConfig<T> getTableConfig(Class<T> cls) {
        if (tableConfigs.containsKey(cls)) {
            return (DatabaseTableConfig<T>) tableConfigs.get(cls);
        } else {
            DatabaseTableConfig<T> tableConfig = null;
            try {
                tableConfig = DatabaseTableConfig.fromClass(getConnectionSource(), cls);
                tableConfigs.put(cls, tableConfig);
            } catch (SQLException e) {
                throw new android.database.SQLException(e.getMessage());
            }
            return tableConfig;
        }
    }

    @SuppressWarnings("unused")
    public <T extends BaseEntity> String getTableName(Class<T> clazz) {
        return getTableConfig(clazz).getTableName();
    }

    /**
     * Lists column names in the order of the config's field types. With onlyForeign true, only
     * foreign-key fields are kept, so an entity without foreign fields yields an empty array
     * rather than null.
     */
    public <T extends BaseEntity> String[] getColumnNames(Class<T> clazz, boolean onlyForeign) {
        List<String> columnNames = new ArrayList<>();

        try {
            for (FieldType fieldType : getTableConfig(clazz).getFieldTypes(new SqliteAndroidDatabaseType())) {

                if (onlyForeign && !fieldType.isForeign()) {
                    continue;
                }

                columnNames.add(fieldType.getColumnName());
            }
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }

        return columnNames.toArray(new String[0]);
    }

    /**
     * Returns whatever queryForId yields, which is null when no row has that id.
     */
    @SuppressWarnings("unused")
    public <T extends BaseEntity> T queryById(long id, Class<T> cls) {
        T t;
        try {
            t = getDaoEx(cls).queryForId(id);
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
        return t;
    }

    /**
     * Returns the entity's id when the DAO reports exactly one inserted row, else -1. For a
     * generated id, ORMLite writes the new key back into the entity during create, which is why
     * entity.getId() is read afterwards. clazz.cast throws ClassCastException if entity isn't an
     * instance of clazz.
     */
    public <T extends BaseEntity> long create(BaseEntity entity, Class<T> clazz) {
        try {
            T obj = clazz.cast(entity);
            return getDaoEx(clazz).create(obj) == 1 ? entity.getId() : -1;
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }

    }

    /**
     * Unlike the other methods, ORMLite's checked SQLException reaches the caller here, as do the
     * reflection exceptions in the signature.
     */
    public <T extends BaseEntity> void update(BaseEntity entity, Class<T> clazz) throws IllegalArgumentException,
            IllegalAccessException, SQLException {

        T obj = clazz.cast(entity);
        getDaoEx(clazz).update(obj);
    }

    /**
     * Deleting an id with no row is not an error; the DAO returns the number of rows removed, and
     * this method drops that count.
     */
    public <T extends BaseEntity> void deleteById(long id, Class<T> clazz) {
        try {
            getDaoEx(clazz).deleteById(id);
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    public <T extends BaseEntity> void deleteIds(Collection<Long> ids, Class<T> clazz) {
        try {
            getDaoEx(clazz).deleteIds(ids);
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    /**
     * Query by example. Each non-empty annotated field of entity becomes a LIKE condition on the
     * matching column of clazz, joined with AND. Rows are paged with from as the offset and to as
     * the row limit. For instance, an entity whose name is "App%" and whose other fields are null,
     * empty or zero, with from 20 and to 10, skips 20 matching rows and returns at most 10.
     */
    public <T extends BaseEntity> List<? extends BaseEntity> find(BaseEntity entity, Class<T> clazz, long from, long to) {
        try {
            QueryBuilder<T, Long> qb = getDaoEx(clazz).queryBuilder()
                    .offset(from)
                    .limit(to);
            Where<T, Long> where = qb.where();


            int cnt = 0;
            try {
                // Only fields declared directly on entity's own class are read, so fields
                // inherited from a superclass never become filters.
                for (Field field : entity.getClass().getDeclaredFields()) {
                    Annotation annotation = field.getAnnotation(DatabaseField.class);
                    if ((annotation instanceof DatabaseField)) {
                        String property = field.getName();
                        field.setAccessible(true);
                        Object fieldValue = field.get(entity);
                        // A value counts as unset when it is null, the empty string, or text equal
                        // to "0" or "0.0". So a numeric 0 can't be searched for, while any other
                        // value, a boolean false included, becomes a filter.
                        if (fieldValue != null && fieldValue != null && !fieldValue.equals("") && !fieldValue.toString().equalsIgnoreCase("0") && !fieldValue.toString().equalsIgnoreCase("0.0")) {
                            DatabaseField anno;

                            Object v;
                            // The column comes from the field of clazz with the same name,
                            // ignoring case, so entity may be another class with matching field
                            // names. A field with no counterpart, or no annotation there, adds
                            // nothing.
                            for (Field fieldd : clazz.getDeclaredFields()) {
                                if (fieldd.getName().equalsIgnoreCase(property)) {

                                    annotation = fieldd.getAnnotation(DatabaseField.class);
                                    if (annotation instanceof DatabaseField) {
                                        anno = (DatabaseField) annotation;
                                        // The value goes into LIKE unchanged, so partial matches
                                        // need % or _ in the value itself. Without them the whole
                                        // value must match, with SQLite's default
                                        // case-insensitivity for ASCII letters.
                                        v = field.get(entity);

                                        // cnt records that a condition already exists, so and() is
                                        // inserted only between conditions, never before the
                                        // first.
                                        if (cnt != 0)
                                            where = where.and();
                                        where.like(anno.columnName(), v);
                                        cnt = 1;


                                    }
                                }
                            }
                        }

                    }
                }
            } catch (Exception e) {
                // A reflection failure ends the loop early, but the query still runs with the
                // conditions built so far, possibly none.
                e.printStackTrace();
            }

            // Both checks detect that no condition was added: an empty text, or text mentioning
            // "empty". The added id > -1 then matches every row with a non-negative id, so the
            // call returns the requested page of all rows.
            if (where.toString().equals(""))
                where = where.gt("id", "-1");

            if (where.toString().toLowerCase().indexOf("empty") >= 0)
                where = where.gt("id", "-1");

            PreparedQuery<T> prepareqry = where.prepare();
            Log.d(TAG, "query find:" + prepareqry.getStatement());
            return getDaoEx(clazz).query(prepareqry);
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    /**
     * Same filtering and paging as find, with rows ordered by the seqid column ascending; clazz
     * needs a seqid column for this ordering.
     */
    public <T extends BaseEntity> List<? extends BaseEntity> findsequence(BaseEntity entity, Class<T> clazz, long from, long to) {
        try {
            QueryBuilder<T, Long> qb = getDaoEx(clazz).queryBuilder()
                    .offset(from)
                    .limit(to).orderBy("seqid", true);
            Where<T, Long> where = qb.where();


            int cnt = 0;
            try {
                for (Field field : entity.getClass().getDeclaredFields()) {
                    Annotation annotation = field.getAnnotation(DatabaseField.class);
                    if ((annotation instanceof DatabaseField)) {
                        String property = field.getName();
                        field.setAccessible(true);
                        Object fieldValue = field.get(entity);
                        if (fieldValue != null && fieldValue != null && !fieldValue.equals("") && !fieldValue.toString().equalsIgnoreCase("0") && !fieldValue.toString().equalsIgnoreCase("0.0")) {
                            DatabaseField anno;

                            Object v;
                            for (Field fieldd : clazz.getDeclaredFields()) {
                                if (fieldd.getName().equalsIgnoreCase(property)) {

                                    annotation = fieldd.getAnnotation(DatabaseField.class);
                                    if (annotation instanceof DatabaseField) {
                                        anno = (DatabaseField) annotation;
                                        v = field.get(entity);

                                        if (cnt != 0)
                                            where = where.and();
                                        where.like(anno.columnName(), v);
                                        cnt = 1;


                                    }
                                }
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Same fallback as in find when the example entity supplied no filter.
            if (where.toString().equals(""))
                where = where.gt("id", "-1");

            if (where.toString().toLowerCase().indexOf("empty") >= 0)
                where = where.gt("id", "-1");

            PreparedQuery<T> prepareqry = where.prepare();
            Log.d(TAG, "query find:" + prepareqry.getStatement());
            return getDaoEx(clazz).query(prepareqry);
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    /**
     * Filters and pages like find, then orders by prdShortName twice: in SQL, and again in memory
     * ignoring case.
     */
    public <T extends BaseEntity> List<? extends BaseEntity> findsortbyname(BaseEntity entity, Class<T> clazz, long from, long to) {
        try {
            QueryBuilder<T, Long> qb = getDaoEx(clazz).queryBuilder()
                    .offset(from)
                    .limit(to).orderBy("prdShortName", true);
            Where<T, Long> where = qb.where();


            int cnt = 0;
            try {
                for (Field field : entity.getClass().getDeclaredFields()) {
                    Annotation annotation = field.getAnnotation(DatabaseField.class);
                    if ((annotation instanceof DatabaseField)) {
                        String property = field.getName();
                        field.setAccessible(true);
                        Object fieldValue = field.get(entity);
                        if (fieldValue != null && fieldValue != null && !fieldValue.equals("") && !fieldValue.toString().equalsIgnoreCase("0") && !fieldValue.toString().equalsIgnoreCase("0.0")) {
                            DatabaseField anno;

                            Object v;
                            for (Field fieldd : clazz.getDeclaredFields()) {
                                if (fieldd.getName().equalsIgnoreCase(property)) {

                                    annotation = fieldd.getAnnotation(DatabaseField.class);
                                    if (annotation instanceof DatabaseField) {
                                        anno = (DatabaseField) annotation;
                                        v = field.get(entity);

                                        if (cnt != 0)
                                            where = where.and();
                                        where.like(anno.columnName(), v);
                                        cnt = 1;


                                    }
                                }
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (where.toString().equals(""))
                where = where.gt("id", "-1");

            if (where.toString().toLowerCase().indexOf("empty") >= 0)
                where = where.gt("id", "-1");

            PreparedQuery<T> prepareqry = where.prepare();
            Log.d(TAG, "query find:" + prepareqry.getStatement());

            List<T> dataList = getDaoEx(clazz).query(prepareqry);
            try {
                // The in-memory sort reads prdShortName by reflection on clazz. If clazz declares
                // no such field, the lookup throws, the error is printed, and the list keeps the
                // SQL order.
                final Field fieldsortByIndex = clazz.getDeclaredField("prdShortName");
                fieldsortByIndex.setAccessible(true);
                Collections.sort(dataList, new Comparator<T>() {
                    @Override
                    public int compare(T c1, T c2) {
                        int compare;
                        try {
                            // String.valueOf turns a null name into the text "null", so such rows
                            // sort as if named null. Comparing "apple" with "Banana" gives a
                            // negative result, putting apple first regardless of case.
                            compare = String.valueOf(fieldsortByIndex.get(c1)).compareToIgnoreCase(String.valueOf(fieldsortByIndex.get(c2)));
                        } catch (Exception e) {

                            // A reflection failure treats the pair as equal, leaving their
                            // relative order to the stable sort.
                            return 0;
                        }
                        return compare;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return dataList;
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    /**
     * Loads every row of the table, with no paging or filter.
     */
    public <T extends BaseEntity> List<? extends BaseEntity> getAll(Class<T> clazz) {
        try {
            return getDaoEx(clazz).queryForAll();
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    /**
     * Counts rows in the database without loading them.
     */
    public <T extends BaseEntity> long getRecordCount(Class<T> clazz) {
        try {
            return getDaoEx(clazz).countOf();
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    /**
     * Selects sales not yet marked as uploaded: uploaded is NULL or anything other than the exact
     * text "Yes". The isNull branch is needed because in SQL a NULL compared with <> gives no
     * match, so ne alone would skip rows never marked.
     */
    public List<Sale> getPendingSales() {
        try {
            QueryBuilder<Sale, Long> queryBuilder = getDaoEx(Sale.class).queryBuilder();
            Where<Sale, Long> saleLongWhere = queryBuilder.where();
            saleLongWhere.isNull("uploaded").
                    or().
                    ne("uploaded", "Yes");
            return queryBuilder.query();
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    /**
     * Returns the next number for a local invoice id, based on the numeric
     * {@code invoice_id} of the most recent sale that has one; 1 otherwise.
     */
    public int getNextLocalInvoiceIdNumber() {
        try {
            QueryBuilder<Sale, Long> qb = getDaoEx(Sale.class).queryBuilder();
            // Picks the newest row by id, not by invoice number. If the latest sale's invoice id
            // is 41 while an older sale carries 99, the result is 42.
            qb.orderBy("id", false).limit(1L);
            Where<Sale, Long> w = qb.where();
            w.isNotNull("invoice_id").and().ne("invoice_id", "");
            List<Sale> rows = qb.query();
            if (rows == null || rows.isEmpty()) {
                return 1;
            }
            String inv = rows.get(0).getInvoiceId();
            // Whitespace is trimmed, so " 41 " yields 42. Text such as 'legacy' from the upgrade
            // backfill fails to parse and gives 1.
            if (inv == null || inv.trim().length() == 0) {
                return 1;
            }
            try {
                return Integer.parseInt(inv.trim()) + 1;
            } catch (NumberFormatException nfe) {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    // Create all tables
    private void createTables(SQLiteDatabase db, ConnectionSource cs) {
        // Uses plain createTable, so an existing table makes the call throw and stops the
        // remaining creations.
        for (Class<? extends BaseEntity> classz : classes) {
            createTable(classz, cs);
        }
    }

    // Delete all tables
    private void deleteTables(SQLiteDatabase db, ConnectionSource cs) {
        // Drops tables in the order of classes. Because dropTable doesn't ignore errors, the first
        // missing table throws and the tables after it stay.
        for (Class<? extends BaseEntity> classz : classes) {
            dropTable(classz, cs);
        }
    }

    // Create a table
    private void createTable(Class<? extends BaseEntity> clazz, ConnectionSource cs) {
        try {
            TableUtils.createTable(cs, clazz);
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    // Drop a table
    private void dropTable(Class<? extends BaseEntity> clazz, ConnectionSource cs) {
        try {
            TableUtils.dropTable(cs, clazz, false);
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    /**
     * Drops and recreates a table (loses all rows). Use with care.
     */
    public void resetTables(Class<? extends BaseEntity> clazz) throws SQLException {
        // Runs the drop, then the create, so the table exists again but empty. If the create fails
        // after the drop, the table is left missing.
        dropTable(clazz, connectionSource);
        createTable(clazz, connectionSource);
    }

    public void clearTables(Class<? extends BaseEntity> clazz) throws SQLException {
        // Deletes all rows but keeps the table and its schema, unlike resetTables.
        TableUtils.clearTable(connectionSource, clazz);
    }

    /**
     * Query by example like find, except that a Date-typed field set on entity turns into an
     * inclusive BETWEEN on the two dates from eparam's getStdt and getEddt. The entity's own date
     * only switches that range filter on. eparam is read only when such a date field is set, so
     * for other filters its value is not used.
     */
    public <T extends BaseEntity> List<? extends BaseEntity> salebydate(BaseEntity entity, Class<T> clazz, long from, long to, ExtraParams eparam) {
        try {
            QueryBuilder<T, Long> qb = getDaoEx(clazz).queryBuilder()
                    .offset(from)
                    .limit(to);
            Where<T, Long> where = qb.where();


            int cnt = 0;
            try {
                for (Field field : entity.getClass().getDeclaredFields()) {
                    Annotation annotation = field.getAnnotation(DatabaseField.class);
                    if ((annotation instanceof DatabaseField)) {
                        String property = field.getName();
                        field.setAccessible(true);
                        Object fieldValue = field.get(entity);
                        if (fieldValue != null && fieldValue != null && !fieldValue.equals("") && !fieldValue.toString().equalsIgnoreCase("0") && !fieldValue.toString().equalsIgnoreCase("0.0")) {
                            DatabaseField anno;

                            Object v;
                            for (Field fieldd : clazz.getDeclaredFields()) {
                                if (fieldd.getName().equalsIgnoreCase(property)) {

                                    annotation = fieldd.getAnnotation(DatabaseField.class);
                                    if (annotation instanceof DatabaseField) {
                                        anno = (DatabaseField) annotation;
                                        v = field.get(entity);

                                        if (cnt != 0) where = where.and();

                                        // The type check uses the field of clazz, so the range
                                        // applies whenever the target column is a Date, whatever
                                        // the type of entity's same-named field.
                                        if (fieldd.getType() == Date.class) {
                                            Date low = eparam.getStdt();
                                            Date high = eparam.getEddt();
                                            System.out.println("low=" + low + " & high=" + high);
                                            where.between(anno.columnName(), low, high);
                                        } else {
                                            where.like(anno.columnName(), v);
                                        }

                                        cnt = 1;


                                    }
                                }
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (where.toString().equals("")) where = where.gt("id", "-1");

            if (where.toString().toLowerCase().indexOf("empty") >= 0)
                where = where.gt("id", "-1");

            PreparedQuery<T> prepareqry = where.prepare();
            Log.d(TAG, "query status salebydate:" + prepareqry.getStatement());
            return getDaoEx(clazz).query(prepareqry);
        } catch (SQLException e) {
            throw new android.database.SQLException(e.getMessage());
        }
    }

    /*
    @ Dump deafult data
     */
    private void dumpDefaultData() {
        try {
            Log.i(TAG, "Dumping started....");
            PrintSettings ps = new PrintSettings();
            ps.setPrinterIpAdress("192.168.1.111");
            ps.setPrintMethod("ESC/POS - Epson");
            getDaoEx(PrintSettings.class).create(ps);

            WeightscaleSettings weightscaleSettings = new WeightscaleSettings();
            weightscaleSettings.setWeightip("192.168.1.117");
            weightscaleSettings.setWeightport("20109");
            weightscaleSettings.setReadingcount(5);
            weightscaleSettings.setReadingdigit(6);
            weightscaleSettings.setReadingformat(0);
            getDaoEx(WeightscaleSettings.class).create(weightscaleSettings);

            // One BaseUnit variable is reused, but a new instance is built before each insert, so
            // every call adds its own row.
            BaseUnit obj;
            obj = new BaseUnit();
            obj.setBaseUnitName("Qty");
            getDaoEx(BaseUnit.class).create(obj);

            obj = new BaseUnit();
            obj.setBaseUnitName("gm");
            getDaoEx(BaseUnit.class).create(obj);

            obj = new BaseUnit();
            obj.setBaseUnitName("Kg");
            getDaoEx(BaseUnit.class).create(obj);

            obj = new BaseUnit();
            obj.setBaseUnitName("Ltr");
            getDaoEx(BaseUnit.class).create(obj);

            obj = new BaseUnit();
            obj.setBaseUnitName("Small");
            getDaoEx(BaseUnit.class).create(obj);

            obj = new BaseUnit();
            obj.setBaseUnitName("Med");
            getDaoEx(BaseUnit.class).create(obj);

            obj = new BaseUnit();
            obj.setBaseUnitName("Large");
            getDaoEx(BaseUnit.class).create(obj);


            AppSetting appSetting = new AppSetting();
            appSetting.setStoreName("Sample Store");
            appSetting.setCurrency("Rs.");
            appSetting.setContactName("Store Owner");
            appSetting.setPhone("0000000000");
            appSetting.setStreet1("Example Complex");
            appSetting.setStreet2("Main Road");
            appSetting.setSuburb("Central");
            appSetting.setPostcode("000000");
            appSetting.setCity("Sample City");
            appSetting.setState("Sample State");
            appSetting.setCountry("India");
            getDaoEx(AppSetting.class).create(appSetting);

        } catch (SQLException e) {
            // Failures inside getDaoEx arrive as android.database.SQLException, an unchecked class
            // this catch doesn't intercept, so they propagate out of onCreate.
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

}
