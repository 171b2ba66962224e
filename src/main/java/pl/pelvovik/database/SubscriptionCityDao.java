/*
 * Maps SubscriptionCity rows of the SUBSCRIPTION_CITY table for greenDAO and reads back the cities
 * of one subscription. The static createTable and dropTable manage the table, bindValues writes an
 * entity into a statement, and both readEntity forms read one cursor row in the column order fixed
 * by Properties. The table has no key column, so the key type is Void and every key method returns
 * null.
 */
package pl.pelvovik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class SubscriptionCityDao extends AbstractDao<SubscriptionCity, Void> {

    public static final String TABLENAME = "SUBSCRIPTION_CITY";

    /**
     * Properties of entity SubscriptionCity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 matches cursor offset + 0 in readEntity and bind index 1 in bindValues, which
         * counts from 1.
         */
        public final static Property CityId = new Property(0, Long.class, "CityId", false, "CITY_ID");
        public final static Property SubscriptionId = new Property(1, long.class, "SubscriptionId", false, "SUBSCRIPTION_ID");
    }

    /**
     * Built once on first use inside the lock, then shared by every call.
     */
    private Query<SubscriptionCity> subscription_SubscriptionCityQuery;

    public SubscriptionCityDao(DaoConfig config) {
        super(config);
    }

    public SubscriptionCityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // CITY_ID may be NULL and SUBSCRIPTION_ID may not; no primary or unique key is declared,
        // so duplicate pairs are accepted.
        db.execSQL("CREATE TABLE " + constraint + "'SUBSCRIPTION_CITY' (" + //
                "'CITY_ID' INTEGER," + // 0: CityId
                "'SUBSCRIPTION_ID' INTEGER NOT NULL );"); // 1: SubscriptionId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SUBSCRIPTION_CITY'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SubscriptionCity entity) {
        // Without clearing, a null CityId would skip the bind below and leave the previous
        // entity's value in a reused statement.
        stmt.clearBindings();

        Long CityId = entity.getCityId();
        if (CityId != null) {
            stmt.bindLong(1, CityId);
        }
        stmt.bindLong(2, entity.getSubscriptionId());
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    @Override
    public SubscriptionCity readEntity(Cursor cursor, int offset) {
        // CityId is checked for SQL NULL first so it reads back as null, not a number;
        // SubscriptionId needs no check because its column is NOT NULL.
        SubscriptionCity entity = new SubscriptionCity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // CityId
                cursor.getLong(offset + 1) // SubscriptionId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SubscriptionCity entity, int offset) {
        entity.setCityId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSubscriptionId(cursor.getLong(offset + 1));
    }

    /**
     * The row id is discarded because the entity has no key field to hold it.
     */
    @Override
    protected Void updateKeyAfterInsert(SubscriptionCity entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }

    @Override
    public Void getKey(SubscriptionCity entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Internal query to resolve the "subscriptionCity" to-many relationship of Subscription.
     */
    public List<SubscriptionCity> _querySubscription_SubscriptionCity(long SubscriptionId) {
        synchronized (this) {
            if (subscription_SubscriptionCityQuery == null) {
                QueryBuilder<SubscriptionCity> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder at parameter index 0 that each call fills below.
                queryBuilder.where(Properties.SubscriptionId.eq(null));
                subscription_SubscriptionCityQuery = queryBuilder.build();
            }
        }
        // Gives this thread its own copy of the query, so setting the parameter cannot disturb a
        // call on another thread.
        Query<SubscriptionCity> query = subscription_SubscriptionCityQuery.forCurrentThread();
        query.setParameter(0, SubscriptionId);
        // Example: SubscriptionId 5 returns every row with SUBSCRIPTION_ID = 5, or an empty list
        // if none.
        return query.list();
    }

}
