/*
 * Maps News to the NEWS table. Strings become TEXT, the Integer fields and the two Boolean flags
 * become INTEGER, and a null field becomes NULL in the row and null again when read. Booleans are
 * written as 1 or 0 and read back as true for any nonzero value. The DAO also carries the session
 * and hands it to every entity it attaches, which is what lets News resolve its points and
 * comments and call update.
 */
package pl.pelvovik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "NEWS". ObjectIds is JSON only and is not stored.
*/
public class NewsDao extends AbstractDao<News, Long> {

    public static final String TABLENAME = "NEWS";

    /**
     * Properties of entity News.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals are the cursor offsets from the row start and one less than the bind indices in
         * bindValues; reordering one without the others shifts every column.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "ID");
        public final static Property Title = new Property(1, String.class, "Title", false, "TITLE");
        public final static Property Content = new Property(2, String.class, "Content", false, "CONTENT");
        public final static Property StartDate = new Property(3, String.class, "StartDate", false, "START_DATE");
        public final static Property CategoryId = new Property(4, Integer.class, "CategoryId", false, "CATEGORY_ID");
        public final static Property Distance = new Property(5, Integer.class, "Distance", false, "DISTANCE");
        /**
         * Boolean, so a String argument like eq("FALSE") is converted to 0.
         */
        public final static Property Read = new Property(6, Boolean.class, "Read", false, "READ");
        public final static Property Encompassed = new Property(7, Boolean.class, "Encompassed", false, "ENCOMPASSED");
    };

    /**
     * Set only by the two-argument constructor. A DAO built with the one-argument constructor
     * passes null to every entity it attaches, and their relation getters then throw.
     */
    private DaoSession daoSession;


    public NewsDao(DaoConfig config) {
        super(config);
    }
    
    public NewsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID as INTEGER PRIMARY KEY aliases SQLite's rowid, so inserting a news item with a null
        // Id assigns the next rowid, which updateKeyAfterInsert then copies back.
        db.execSQL("CREATE TABLE " + constraint + "'NEWS' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: Id
                "'TITLE' TEXT," + // 1: Title
                "'CONTENT' TEXT," + // 2: Content
                "'START_DATE' TEXT," + // 3: StartDate
                "'CATEGORY_ID' INTEGER," + // 4: CategoryId
                "'DISTANCE' INTEGER," + // 5: Distance
                "'READ' INTEGER," + // 6: Read
                "'ENCOMPASSED' INTEGER);"); // 7: Encompassed
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NEWS'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, News entity) {
        // The statement is reused, so clearing it first makes every skipped null field go in as
        // NULL rather than as the last entity's value.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String Title = entity.getTitle();
        if (Title != null) {
            stmt.bindString(2, Title);
        }
 
        String Content = entity.getContent();
        if (Content != null) {
            stmt.bindString(3, Content);
        }
 
        String StartDate = entity.getStartDate();
        if (StartDate != null) {
            stmt.bindString(4, StartDate);
        }
 
        Integer CategoryId = entity.getCategoryId();
        if (CategoryId != null) {
            stmt.bindLong(5, CategoryId);
        }
 
        Integer Distance = entity.getDistance();
        if (Distance != null) {
            // Distance widens from Integer to long for binding. Reading uses getInt, which fits
            // any value written from an Integer.
            stmt.bindLong(6, Distance);
        }
 
        Boolean Read = entity.getRead();
        if (Read != null) {
            // Example: Read = true binds 1 to parameter 7, false binds 0, and null leaves
            // parameter 7 NULL.
            stmt.bindLong(7, Read ? 1l: 0l);
        }
 
        Boolean Encompassed = entity.getEncompassed();
        if (Encompassed != null) {
            stmt.bindLong(8, Encompassed ? 1l: 0l);
        }
    }

    @Override
    protected void attachEntity(News entity) {
        // Passing the session is what lets the relation getters and update work on this object;
        // without it they throw DaoException.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public News readEntity(Cursor cursor, int offset) {
        // Offsets 6 and 7 are read with getShort and compared with 0, so a stored 1 or any other
        // nonzero value becomes true and 0 becomes false.
        News entity = new News( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Content
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // StartDate
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // CategoryId
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // Distance
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // Read
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0 // Encompassed
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, News entity, int offset) {
        // Refills an existing object in the same column order, overwriting every mapped field.
        // ObjectIds and the cached relation lists are left as they are.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStartDate(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCategoryId(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDistance(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setRead(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setEncompassed(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(News entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(News entity) {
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
    
}
