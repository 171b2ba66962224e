/*
 * Maps Subscription entities to rows of the SUBSCRIPTION table for greenDAO's AbstractDao. It
 * binds entity fields into insert and update statements, reads cursor columns back into new or
 * existing entities, and writes the generated row id back after an insert. The column positions
 * used by Properties, createTable, bindValues and both readEntity methods must stay in step: 0 is
 * ID, 1 OWNER_ID, 2 IS_ACTIVE, 3 SUBSCRIPTION_START, 4 SUBSCRIPTION_DEFINITION_ID. When a session
 * is passed to the constructor, attachEntity hands it to each entity the base class attaches.
 */
package pl.pelvovik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SUBSCRIPTION".
*/
public class SubscriptionDao extends AbstractDao<Subscription, Long> {

    /**
     * Same name the SQL in createTable and dropTable quotes literally, so a rename must touch all
     * three.
     */
    public static final String TABLENAME = "SUBSCRIPTION";

    /**
     * Properties of entity Subscription.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position read at offset + n, and the true flag marks Id
         * as the only primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "ID");
        public final static Property OwnerId = new Property(1, Long.class, "OwnerId", false, "OWNER_ID");
        public final static Property IsActive = new Property(2, Boolean.class, "IsActive", false, "IS_ACTIVE");
        public final static Property SubscriptionStart = new Property(3, String.class, "SubscriptionStart", false, "SUBSCRIPTION_START");
        public final static Property SubscriptionDefinitionId = new Property(4, Integer.class, "SubscriptionDefinitionId", false, "SUBSCRIPTION_DEFINITION_ID");
    };

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes null to
     * entities.
     */
    private DaoSession daoSession;


    public SubscriptionDao(DaoConfig config) {
        super(config);
    }
    
    public SubscriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'SUBSCRIPTION'
        // (...), so a repeat call on an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is INTEGER PRIMARY KEY, so SQLite uses it as the row id and an insert with ID left
        // unbound gets a new one, which updateKeyAfterInsert stores.
        db.execSQL("CREATE TABLE " + constraint + "'SUBSCRIPTION' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: Id
                "'OWNER_ID' INTEGER," + // 1: OwnerId
                "'IS_ACTIVE' INTEGER," + // 2: IsActive
                "'SUBSCRIPTION_START' TEXT," + // 3: SubscriptionStart
                "'SUBSCRIPTION_DEFINITION_ID' INTEGER);"); // 4: SubscriptionDefinitionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SUBSCRIPTION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Subscription entity) {
        // The statement is reused across entities, so bindings are cleared first; a null field
        // then leaves its parameter NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        Long OwnerId = entity.getOwnerId();
        if (OwnerId != null) {
            stmt.bindLong(2, OwnerId);
        }
 
        Boolean IsActive = entity.getIsActive();
        if (IsActive != null) {
            // Booleans are stored as 1 or 0; readEntity treats any nonzero value as true.
            stmt.bindLong(3, IsActive ? 1l: 0l);
        }
 
        String SubscriptionStart = entity.getSubscriptionStart();
        if (SubscriptionStart != null) {
            stmt.bindString(4, SubscriptionStart);
        }
 
        Integer SubscriptionDefinitionId = entity.getSubscriptionDefinitionId();
        if (SubscriptionDefinitionId != null) {
            // The Integer is widened to long for binding; readEntity reads it back with getInt.
            stmt.bindLong(5, SubscriptionDefinitionId);
        }
    }

    @Override
    protected void attachEntity(Subscription entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session after the base class has attached it.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, starting at offset; SQL NULL yields a
        // null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Subscription readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; each column is checked
        // with isNull so SQL NULL becomes null, not 0 or false.
        Subscription entity = new Subscription( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // OwnerId
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // IsActive
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // SubscriptionStart
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // SubscriptionDefinitionId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Subscription entity, int offset) {
        // Fills an existing instance in place with the same column mapping as the
        // constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOwnerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setIsActive(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setSubscriptionStart(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSubscriptionDefinitionId(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Subscription entity, long rowId) {
        // The row id returned by the insert becomes the entity's key, e.g. an insert giving row 42
        // sets Id to 42 and returns 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Subscription entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates against these rows.
        return true;
    }
    
}
