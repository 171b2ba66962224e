/*
 * Stores PictureRoute objects in the PICTURE_ROUTE table and loads the pictures of one route. It
 * works like PictureDao, except that the key column is named _id and the route link is a primitive
 * long that must always be present. ROUTE_ID is NOT NULL, always bound, and read without a null
 * check. _queryRoute_Pictures builds one query on first use and reuses it with a new RouteId on
 * each call.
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

/** 
 * DAO for table "PICTURE_ROUTE".
*/
public class PictureRouteDao extends AbstractDao<PictureRoute, Long> {

    public static final String TABLENAME = "PICTURE_ROUTE";

    /**
     * Properties of entity PictureRoute.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The field name "id" and column "_id" differ from the ID used by the other tables, so
         * queries should go through this property rather than a literal column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "Url", false, "URL");
        public final static Property RouteId = new Property(2, long.class, "RouteId", false, "ROUTE_ID");
    };

    private Query<PictureRoute> route_PicturesQuery;

    public PictureRouteDao(DaoConfig config) {
        super(config);
    }
    
    public PictureRouteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY is the rowid, so a row inserted with a null id gets a new
        // value from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'PICTURE_ROUTE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'URL' TEXT," + // 1: Url
                "'ROUTE_ID' INTEGER NOT NULL );"); // 2: RouteId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PICTURE_ROUTE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PictureRoute entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String Url = entity.getUrl();
        if (Url != null) {
            stmt.bindString(2, Url);
        }
        // Bound with no null check, which matches the NOT NULL column. Positions 1 to 3 follow the
        // column order of createTable.
        stmt.bindLong(3, entity.getRouteId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PictureRoute readEntity(Cursor cursor, int offset) {
        // RouteId is read without an isNull check because the column cannot hold NULL.
        PictureRoute entity = new PictureRoute( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Url
            cursor.getLong(offset + 2) // RouteId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PictureRoute entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRouteId(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PictureRoute entity, long rowId) {
        // rowId equals _id because _id is the rowid column. Storing it on the object lets getKey,
        // and later updates and deletes, find this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PictureRoute entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "Pictures" to-many relationship of Route. */
    public List<PictureRoute> _queryRoute_Pictures(long RouteId) {
        synchronized (this) {
            // Built under the lock, so only one query is made even if threads race on the first
            // call. The null in eq(null) is a placeholder for parameter 0.
            if (route_PicturesQuery == null) {
                QueryBuilder<PictureRoute> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.RouteId.eq(null));
                route_PicturesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so the setParameter below does not
        // change a query that another thread is running.
        Query<PictureRoute> query = route_PicturesQuery.forCurrentThread();
        query.setParameter(0, RouteId);
        return query.list();
    }

}
