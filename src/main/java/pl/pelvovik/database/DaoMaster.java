/*
 * Owns the greenDAO schema at version 3. It registers fourteen DAO classes, creates or drops their
 * tables together, and hands out DaoSession objects that share the database and the per-DAO
 * configuration. OpenHelper creates all tables when the database is new, and DevOpenHelper handles
 * a version change by dropping every table and recreating it, which discards stored rows. Callers
 * open a database through a helper, wrap it in DaoMaster, and then call newSession.
 */
package pl.pelvovik.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {

    /**
     * This value is passed to SQLiteOpenHelper; raising it makes an existing database run
     * onUpgrade the next time it is opened.
     */
    public static final int SCHEMA_VERSION = 3;


    /**
     * With ifNotExists true, each CREATE skips a table that is already present; with false, an
     * existing table raises an error.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        NewsDao.createTable(db, ifNotExists);
        PointDao.createTable(db, ifNotExists);
        PictureDao.createTable(db, ifNotExists);
        SubscriptionDao.createTable(db, ifNotExists);
        SubscriptionCityDao.createTable(db, ifNotExists);
        CityDao.createTable(db, ifNotExists);
        CommentNewsDao.createTable(db, ifNotExists);
        CommentPointDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        NoteDao.createTable(db, ifNotExists);
        RouteDao.createTable(db, ifNotExists);
        PictureRouteDao.createTable(db, ifNotExists);
        CommentRouteDao.createTable(db, ifNotExists);
    }

    /**
     * Covers the same fourteen DAOs as createAllTables; a DAO added to one must also be added to
     * the other and to the constructor below.
     */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        NewsDao.dropTable(db, ifExists);
        PointDao.dropTable(db, ifExists);
        PictureDao.dropTable(db, ifExists);
        SubscriptionDao.dropTable(db, ifExists);
        SubscriptionCityDao.dropTable(db, ifExists);
        CityDao.dropTable(db, ifExists);
        CommentNewsDao.dropTable(db, ifExists);
        CommentPointDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        NoteDao.dropTable(db, ifExists);
        RouteDao.dropTable(db, ifExists);
        PictureRouteDao.dropTable(db, ifExists);
        CommentRouteDao.dropTable(db, ifExists);
    }

    /**
     * onUpgrade is left to subclasses.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // This runs only for a newly created database, so no existing table is expected.
            createAllTables(db, false);
        }
    }

    /**
     * Drops all tables on upgrade and creates them again.
     */
    public static class DevOpenHelper extends OpenHelper {

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Data in every table is lost, not just in tables whose definition changed; going from
            // version 2 to 3 empties all fourteen.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Each registration builds a DaoConfig for the DAO class into daoConfigMap, which every
     * session later clones.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(NewsDao.class);
        registerDaoClass(PointDao.class);
        registerDaoClass(PictureDao.class);
        registerDaoClass(SubscriptionDao.class);
        registerDaoClass(SubscriptionCityDao.class);
        registerDaoClass(CityDao.class);
        registerDaoClass(CommentNewsDao.class);
        registerDaoClass(CommentPointDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(NoteDao.class);
        registerDaoClass(RouteDao.class);
        registerDaoClass(PictureRouteDao.class);
        registerDaoClass(CommentRouteDao.class);
    }

    /**
     * With the Session identity scope, loading the same key twice within one session yields the
     * same object.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Lets the caller pick a different caching policy; for example, IdentityScopeType.None turns
     * the per-key cache off.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
