/*
 * Stores Picture objects in the PICTURE table and loads the pictures of one point. bindValues
 * writes a picture; when its Id is null SQLite chooses one, and updateKeyAfterInsert copies that
 * id back into the object. Reading builds pictures from cursor columns in the same order.
 * _queryPoint_PicturesPoint builds one shared query on first use and reuses it with a new PointId
 * on each call.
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
 * DAO for table "PICTURE".
*/
public class PictureDao extends AbstractDao<Picture, Long> {

    public static final String TABLENAME = "PICTURE";

    /**
     * Properties of entity Picture.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "Id", true, "ID");
        public final static Property Url = new Property(1, String.class, "Url", false, "URL");
        public final static Property PointId = new Property(2, Long.class, "PointId", false, "POINT_ID");
    };

    /**
     * Built once, under the lock in _queryPoint_PicturesPoint, and shared by all threads after
     * that; null until the first call.
     */
    private Query<Picture> point_PicturesPointQuery;

    public PictureDao(DaoConfig config) {
        super(config);
    }
    
    public PictureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID as INTEGER PRIMARY KEY is SQLite's rowid, so a picture inserted with a null Id gets a
        // new id from SQLite. POINT_ID has no NOT NULL, so a row may have no point.
        db.execSQL("CREATE TABLE " + constraint + "'PICTURE' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: Id
                "'URL' TEXT," + // 1: Url
                "'POINT_ID' INTEGER);"); // 2: PointId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PICTURE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Picture entity) {
        // Clearing first leaves unbound parameters NULL. A null Id therefore lets SQLite assign
        // one, and a null Url or PointId is stored as NULL.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String Url = entity.getUrl();
        if (Url != null) {
            stmt.bindString(2, Url);
        }
 
        Long PointId = entity.getPointId();
        if (PointId != null) {
            stmt.bindLong(3, PointId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Picture readEntity(Cursor cursor, int offset) {
        Picture entity = new Picture( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Url
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // PointId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Picture entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPointId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Picture entity, long rowId) {
        // rowId equals ID because ID is the rowid column. Writing it back makes the object carry
        // the key that getKey returns afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Picture entity) {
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
    
    /** Internal query to resolve the "PicturesPoint" to-many relationship of Point. */
    public List<Picture> _queryPoint_PicturesPoint(Long PointId) {
        synchronized (this) {
            if (point_PicturesPointQuery == null) {
                QueryBuilder<Picture> queryBuilder = queryBuilder();
                // The null is only a placeholder; it becomes parameter 0, which is replaced on
                // each call below.
                queryBuilder.where(Properties.PointId.eq(null));
                point_PicturesPointQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own copy of the shared query, so setting the parameter here does
        // not disturb a call running on another thread.
        Query<Picture> query = point_PicturesPointQuery.forCurrentThread();
        query.setParameter(0, PointId);
        return query.list();
    }

}
