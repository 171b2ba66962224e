/*
 * Stores comments on points in COMMENT_POINT and lists every comment of one point. createTable,
 * the Property list, bindValues and both readEntity methods share one column order, so a new
 * column must go in at the same position in each. POINT_ID is the one mandatory column: it is
 * always bound and read without a null check, while ADDED, AUTHOR_ID, CONTENT and even ID may be
 * null on the entity. The relation query is built once and shared, and every call works on a copy
 * for the calling thread.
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
 * DAO for table "COMMENT_POINT".
*/
public class CommentPointDao extends AbstractDao<CommentPoint, Long> {

    public static final String TABLENAME = "COMMENT_POINT";

    /**
     * Properties of entity CommentPoint.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "Id", true, "ID");
        public final static Property Added = new Property(1, String.class, "Added", false, "ADDED");
        public final static Property AuthorId = new Property(2, Long.class, "AuthorId", false, "AUTHOR_ID");
        public final static Property Content = new Property(3, String.class, "Content", false, "CONTENT");
        public final static Property PointId = new Property(4, long.class, "PointId", false, "POINT_ID");
    };

    /**
     * Null until _queryPoint_PointComments first runs, then reused for every later call.
     */
    private Query<CommentPoint> point_PointCommentsQuery;

    public CommentPointDao(DaoConfig config) {
        super(config);
    }
    
    public CommentPointDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL on POINT_ID matches bindValues, which binds parameter 5 on every insert.
        db.execSQL("CREATE TABLE " + constraint + "'COMMENT_POINT' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: Id
                "'ADDED' TEXT," + // 1: Added
                "'AUTHOR_ID' INTEGER," + // 2: AuthorId
                "'CONTENT' TEXT," + // 3: Content
                "'POINT_ID' INTEGER NOT NULL );"); // 4: PointId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COMMENT_POINT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CommentPoint entity) {
        // This statement is reused across entities, so clearing it first is what leaves a skipped
        // null field NULL instead of the previous entity's value. Example: a comment with null
        // Content binds nothing at index 4, so CONTENT is stored as NULL.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String Added = entity.getAdded();
        if (Added != null) {
            stmt.bindString(2, Added);
        }
 
        Long AuthorId = entity.getAuthorId();
        if (AuthorId != null) {
            stmt.bindLong(3, AuthorId);
        }
 
        String Content = entity.getContent();
        if (Content != null) {
            stmt.bindString(4, Content);
        }
        stmt.bindLong(5, entity.getPointId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CommentPoint readEntity(Cursor cursor, int offset) {
        // ID, ADDED, AUTHOR_ID and CONTENT map NULL to null, while POINT_ID is read directly
        // because its column cannot be NULL.
        CommentPoint entity = new CommentPoint( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Added
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // AuthorId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Content
            cursor.getLong(offset + 4) // PointId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CommentPoint entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAdded(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAuthorId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPointId(cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CommentPoint entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so a comment inserted with a null Id
        // can afterwards be found, updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CommentPoint entity) {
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
    
    /** Internal query to resolve the "PointComments" to-many relationship of Point. */
    public List<CommentPoint> _queryPoint_PointComments(long PointId) {
        // The lock guards only the one-time build; eq(null) is a placeholder that setParameter
        // replaces on each call. forCurrentThread hands back this thread's own copy, so two
        // threads asking for different points don't overwrite each other's parameter. Example:
        // PointId 7 returns all rows whose POINT_ID is 7, in no set order.
        synchronized (this) {
            if (point_PointCommentsQuery == null) {
                QueryBuilder<CommentPoint> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.PointId.eq(null));
                point_PointCommentsQuery = queryBuilder.build();
            }
        }
        Query<CommentPoint> query = point_PointCommentsQuery.forCurrentThread();
        query.setParameter(0, PointId);
        return query.list();
    }

}
