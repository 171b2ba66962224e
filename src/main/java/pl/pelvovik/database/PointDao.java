/*
 * Stores Point objects in the POINT table and loads the points that share one NewsId. PointId is
 * the row key that SQLite assigns and updateKeyAfterInsert writes back; Id is an ordinary nullable
 * column, so several rows may carry the same Id. bindValues and the two readEntity methods must
 * keep one column order, given by the property indexes and createTable. Booleans go in as 1 or 0
 * and come back true for any nonzero value. attachEntity hands each point the session given to the
 * two-argument constructor, and _queryNews_NewsPoint builds one shared query lazily and reuses it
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
 * DAO for table "POINT".
*/
public class PointDao extends AbstractDao<Point, Long> {

    public static final String TABLENAME = "POINT";

    /**
     * Properties of entity Point.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The order follows the 18-argument Point constructor used by readEntity.
         */
        public final static Property PointId = new Property(0, Long.class, "PointId", true, "POINT_ID");
        /**
         * Not the key, and createTable puts no unique constraint on it, so it can repeat across
         * rows. Lookups by this value go through QueryBuilder, not load().
         */
        public final static Property Id = new Property(1, Long.class, "Id", false, "ID");
        /**
         * Stored as INTEGER: true as 1, false as 0, and null left as NULL by bindValues.
         */
        public final static Property Approved = new Property(2, Boolean.class, "Approved", false, "APPROVED");
        public final static Property AuthorId = new Property(3, Integer.class, "AuthorId", false, "AUTHOR_ID");
        public final static Property MainPicture = new Property(4, String.class, "MainPicture", false, "MAIN_PICTURE");
        public final static Property Added = new Property(5, String.class, "Added", false, "ADDED");
        public final static Property Description = new Property(6, String.class, "Description", false, "DESCRIPTION");
        public final static Property CategoryId = new Property(7, Integer.class, "CategoryId", false, "CATEGORY_ID");
        public final static Property Name = new Property(8, String.class, "Name", false, "NAME");
        public final static Property CityId = new Property(9, Integer.class, "CityId", false, "CITY_ID");
        public final static Property DistrictId = new Property(10, Integer.class, "DistrictId", false, "DISTRICT_ID");
        public final static Property Location = new Property(11, String.class, "Location", false, "LOCATION");
        public final static Property Website = new Property(12, String.class, "Website", false, "WEBSITE");
        public final static Property OpeningHours = new Property(13, String.class, "OpeningHours", false, "OPENING_HOURS");
        public final static Property Distance = new Property(14, Integer.class, "Distance", false, "DISTANCE");
        public final static Property Encompassed = new Property(15, Boolean.class, "Encompassed", false, "ENCOMPASSED");
        public final static Property Favourite = new Property(16, Integer.class, "Favourite", false, "FAVOURITE");
        /**
         * A primitive long over a NOT NULL column, so every point row carries a NewsId, which
         * _queryNews_NewsPoint selects on.
         */
        public final static Property NewsId = new Property(17, long.class, "NewsId", false, "NEWS_ID");
    };

    /**
     * Null when the one-argument constructor was used; attachEntity then gives each point a null
     * session.
     */
    private DaoSession daoSession;

    /**
     * The cached query for _queryNews_NewsPoint; null until its first call, then shared by all
     * threads.
     */
    private Query<Point> news_NewsPointQuery;

    public PointDao(DaoConfig config) {
        super(config);
    }
    
    public PointDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // POINT_ID as INTEGER PRIMARY KEY is the rowid, so a point inserted with a null PointId
        // gets a new id from SQLite. All other columns except NEWS_ID accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'POINT' (" + //
                "'POINT_ID' INTEGER PRIMARY KEY ," + // 0: PointId
                "'ID' INTEGER," + // 1: Id
                "'APPROVED' INTEGER," + // 2: Approved
                "'AUTHOR_ID' INTEGER," + // 3: AuthorId
                "'MAIN_PICTURE' TEXT," + // 4: MainPicture
                "'ADDED' TEXT," + // 5: Added
                "'DESCRIPTION' TEXT," + // 6: Description
                "'CATEGORY_ID' INTEGER," + // 7: CategoryId
                "'NAME' TEXT," + // 8: Name
                "'CITY_ID' INTEGER," + // 9: CityId
                "'DISTRICT_ID' INTEGER," + // 10: DistrictId
                "'LOCATION' TEXT," + // 11: Location
                "'WEBSITE' TEXT," + // 12: Website
                "'OPENING_HOURS' TEXT," + // 13: OpeningHours
                "'DISTANCE' INTEGER," + // 14: Distance
                "'ENCOMPASSED' INTEGER," + // 15: Encompassed
                "'FAVOURITE' INTEGER," + // 16: Favourite
                "'NEWS_ID' INTEGER NOT NULL );"); // 17: NewsId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'POINT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Point entity) {
        // Clearing first leaves every parameter that the checks below skip as NULL, so a null
        // field does not pick up a value bound for the previous point.
        stmt.clearBindings();
 
        Long PointId = entity.getPointId();
        if (PointId != null) {
            stmt.bindLong(1, PointId);
        }
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(2, Id);
        }
 
        Boolean Approved = entity.getApproved();
        if (Approved != null) {
            // For example, Approved true binds 1 and false binds 0. A null Approved skips this
            // step, so the column stays NULL, which readEntity turns back into null.
            stmt.bindLong(3, Approved ? 1l: 0l);
        }
 
        Integer AuthorId = entity.getAuthorId();
        if (AuthorId != null) {
            stmt.bindLong(4, AuthorId);
        }
 
        String MainPicture = entity.getMainPicture();
        if (MainPicture != null) {
            stmt.bindString(5, MainPicture);
        }
 
        String Added = entity.getAdded();
        if (Added != null) {
            stmt.bindString(6, Added);
        }
 
        String Description = entity.getDescription();
        if (Description != null) {
            stmt.bindString(7, Description);
        }
 
        Integer CategoryId = entity.getCategoryId();
        if (CategoryId != null) {
            stmt.bindLong(8, CategoryId);
        }
 
        String Name = entity.getName();
        if (Name != null) {
            stmt.bindString(9, Name);
        }
 
        Integer CityId = entity.getCityId();
        if (CityId != null) {
            stmt.bindLong(10, CityId);
        }
 
        Integer DistrictId = entity.getDistrictId();
        if (DistrictId != null) {
            stmt.bindLong(11, DistrictId);
        }
 
        String Location = entity.getLocation();
        if (Location != null) {
            stmt.bindString(12, Location);
        }
 
        String Website = entity.getWebsite();
        if (Website != null) {
            stmt.bindString(13, Website);
        }
 
        String OpeningHours = entity.getOpeningHours();
        if (OpeningHours != null) {
            stmt.bindString(14, OpeningHours);
        }
 
        Integer Distance = entity.getDistance();
        if (Distance != null) {
            stmt.bindLong(15, Distance);
        }
 
        // Point.getEncompassed() gives Integer 0/1, so the boolean form is bound; null is
        // stored as 0.
        stmt.bindLong(16, entity.isEncompassed() ? 1l: 0l);
 
        Integer Favourite = entity.getFavourite();
        if (Favourite != null) {
            stmt.bindLong(17, Favourite);
        }
        // Bound with no null check, which matches NEWS_ID NOT NULL. Position 18 is the last column
        // of createTable.
        stmt.bindLong(18, entity.getNewsId());
    }

    @Override
    protected void attachEntity(Point entity) {
        // Called by the base class for points it stores or loads. The base part runs first, then
        // the point receives daoSession.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads POINT_ID, the first column of this point's block, starting at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Point readEntity(Cursor cursor, int offset) {
        // Arguments follow column order exactly. For Approved and Encompassed a stored 0 becomes
        // false and any other number true; for example, 1 gives true.
        Point entity = new Point( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // PointId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // Id
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // Approved
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // AuthorId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // MainPicture
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Added
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // Description
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // CategoryId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // Name
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // CityId
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // DistrictId
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // Location
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // Website
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // OpeningHours
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // Distance
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // Encompassed
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // Favourite
            cursor.getLong(offset + 17) // NewsId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Point entity, int offset) {
        // Refreshes an existing Point in place, in the same column order, so the object keeps its
        // identity. Any change to the column list must be made in both readEntity methods, in
        // bindValues and in createTable.
        entity.setPointId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setApproved(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setAuthorId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setMainPicture(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAdded(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDescription(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCategoryId(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCityId(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setDistrictId(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setLocation(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setWebsite(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setOpeningHours(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDistance(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setEncompassed(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setFavourite(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        // NewsId is read without an isNull check because the column cannot hold NULL.
        entity.setNewsId(cursor.getLong(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Point entity, long rowId) {
        // rowId equals POINT_ID because that column is the rowid. Writing it back lets getKey
        // return it for later updates and deletes.
        entity.setPointId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Point entity) {
        if(entity != null) {
            // The key is PointId, not Id, so two points with the same Id are still separate rows.
            return entity.getPointId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "newsPoint" to-many relationship of News. */
    public List<Point> _queryNews_NewsPoint(long NewsId) {
        synchronized (this) {
            if (news_NewsPointQuery == null) {
                QueryBuilder<Point> queryBuilder = queryBuilder();
                // The null is a placeholder; it is parameter 0, set to the NewsId on each call
                // below.
                queryBuilder.where(Properties.NewsId.eq(null));
                news_NewsPointQuery = queryBuilder.build();
            }
        }
        // A per-thread copy of the shared query, so setting the parameter here cannot change a
        // query another thread is running. list() then returns every point with that NewsId, or an
        // empty list.
        Query<Point> query = news_NewsPointQuery.forCurrentThread();
        query.setParameter(0, NewsId);
        return query.list();
    }

}
