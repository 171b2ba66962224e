/*
 * Stores Route objects in the ROUTE table, one row per route keyed by ID. ID is the rowid, so a
 * route inserted with a null Id gets one from SQLite, and updateKeyAfterInsert copies it back.
 * bindValues writes columns in createTable order and both readEntity methods read them back in
 * that order, so the three must change together. Encompassed is written from isEncompassed, so
 * bindValues never leaves it NULL. attachEntity gives every stored or loaded route the session
 * from the two-argument constructor.
 */
package pl.pelvovik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "ROUTE". Segments, comment details and the point list are not stored.
*/
public class RouteDao extends AbstractDao<Route, Long> {

    public static final String TABLENAME = "ROUTE";

    /**
     * Properties of entity Route.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The order follows the 10-argument Route constructor used by readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "ID");
        public final static Property Title = new Property(1, String.class, "Title", false, "TITLE");
        public final static Property Description = new Property(2, String.class, "Description", false, "DESCRIPTION");
        /**
         * Long here, while PointDao keeps AuthorId as Integer; the column is INTEGER in both
         * tables.
         */
        public final static Property AuthorId = new Property(3, Long.class, "AuthorId", false, "AUTHOR_ID");
        public final static Property CategoryId = new Property(4, Integer.class, "CategoryId", false, "CATEGORY_ID");
        public final static Property CityId = new Property(5, Integer.class, "CityId", false, "CITY_ID");
        public final static Property MainPicture = new Property(6, String.class, "MainPicture", false, "MAIN_PICTURE");
        /**
         * Written as 1 or 0 from isEncompassed. It reads back as null for NULL, false for 0 and
         * true for any other value.
         */
        public final static Property Encompassed = new Property(7, Boolean.class, "Encompassed", false, "ENCOMPASSED");
        public final static Property Favourite = new Property(8, Integer.class, "Favourite", false, "FAVOURITE");
        public final static Property Location = new Property(9, String.class, "Location", false, "LOCATION");
    };

    /**
     * Null if the one-argument constructor was used; attachEntity then passes null to each route.
     */
    private DaoSession daoSession;


    public RouteDao(DaoConfig config) {
        super(config);
    }
    
    public RouteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only ID has a constraint: as INTEGER PRIMARY KEY it is the rowid. Every other column
        // accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "'ROUTE' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: Id
                "'TITLE' TEXT," + // 1: Title
                "'DESCRIPTION' TEXT," + // 2: Description
                "'AUTHOR_ID' INTEGER," + // 3: AuthorId
                "'CATEGORY_ID' INTEGER," + // 4: CategoryId
                "'CITY_ID' INTEGER," + // 5: CityId
                "'MAIN_PICTURE' TEXT," + // 6: MainPicture
                "'ENCOMPASSED' INTEGER," + // 7: Encompassed
                "'FAVOURITE' INTEGER," + // 8: Favourite
                "'LOCATION' TEXT);"); // 9: Location
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ROUTE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Route entity) {
        // Clearing first leaves each parameter skipped below as NULL, so a null field is not
        // filled from the previous route.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            // A null Id is not bound, so SQLite assigns a new rowid on insert.
            stmt.bindLong(1, Id);
        }
 
        String Title = entity.getTitle();
        if (Title != null) {
            stmt.bindString(2, Title);
        }
 
        String Description = entity.getDescription();
        if (Description != null) {
            stmt.bindString(3, Description);
        }
 
        Long AuthorId = entity.getAuthorId();
        if (AuthorId != null) {
            stmt.bindLong(4, AuthorId);
        }
 
        Integer CategoryId = entity.getCategoryId();
        if (CategoryId != null) {
            stmt.bindLong(5, CategoryId);
        }
 
        Integer CityId = entity.getCityId();
        if (CityId != null) {
            stmt.bindLong(6, CityId);
        }
 
        String MainPicture = entity.getMainPicture();
        if (MainPicture != null) {
            stmt.bindString(7, MainPicture);
        }
 
        // Route.getEncompassed() gives Integer 0/1, so the boolean form is bound; null is
        // stored as 0.
        stmt.bindLong(8, entity.isEncompassed() ? 1l: 0l);
 
        Integer Favourite = entity.getFavourite();
        if (Favourite != null) {
            stmt.bindLong(9, Favourite);
        }
 
        String Location = entity.getLocation();
        if (Location != null) {
            // Position 10 is the last column; positions 1 to 10 follow createTable order.
            stmt.bindString(10, Location);
        }
    }

    @Override
    protected void attachEntity(Route entity) {
        // The base class calls this for routes it stores or loads. After the base part runs, the
        // route receives daoSession.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads ID, the first column of this route's block, starting at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Route readEntity(Cursor cursor, int offset) {
        // Arguments follow column order. For Encompassed a stored 1 gives true, 0 gives false and
        // NULL gives null.
        Route entity = new Route( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Description
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // AuthorId
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // CategoryId
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // CityId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // MainPicture
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // Encompassed
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // Favourite
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // Location
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Route entity, int offset) {
        // Overwrites every field of an existing route in column order, so the object keeps its
        // identity when refreshed. Keep this list in step with the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAuthorId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setCategoryId(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setCityId(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setMainPicture(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEncompassed(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setFavourite(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setLocation(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Route entity, long rowId) {
        // rowId equals ID because ID is the rowid column. Writing it back lets getKey return the
        // key for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Route entity) {
        if(entity != null) {
            // The key is only the Id, so a route whose Id is still null has no key until it is
            // inserted.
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
