/*
 * Maps User objects to the USER table for greenDAO, with seven nullable columns, RegistrationDate
 * among them stored as plain text. AbstractDao calls bindValues to write a row, readKey and
 * readEntity to read one, and updateKeyAfterInsert after an insert. Column n sits at Properties
 * ordinal n, cursor offset+n and statement index n+1. Adding or moving a column therefore means
 * changing Properties, createTable, bindValues and both readEntity methods together.
 */
package pl.pelvovik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    /**
     * createTable and dropTable spell the table name out in their SQL, so renaming the table means
     * changing those strings as well.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "Id", true, "ID");
        public final static Property DisplayName = new Property(1, String.class, "DisplayName", false, "DISPLAY_NAME");
        public final static Property Username = new Property(2, String.class, "Username", false, "USERNAME");
        public final static Property Email = new Property(3, String.class, "Email", false, "EMAIL");
        public final static Property FacebookId = new Property(4, String.class, "FacebookId", false, "FACEBOOK_ID");
        public final static Property RegistrationDate = new Property(5, String.class, "RegistrationDate", false, "REGISTRATION_DATE");
        public final static Property LanguageId = new Property(6, Long.class, "LanguageId", false, "LANGUAGE_ID");
    };


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID INTEGER PRIMARY KEY is SQLite's rowid, so a User inserted without an id gets one
        // assigned, and updateKeyAfterInsert stores it on the object.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: Id
                "'DISPLAY_NAME' TEXT," + // 1: DisplayName
                "'USERNAME' TEXT," + // 2: Username
                "'EMAIL' TEXT," + // 3: Email
                "'FACEBOOK_ID' TEXT," + // 4: FacebookId
                "'REGISTRATION_DATE' TEXT," + // 5: RegistrationDate
                "'LANGUAGE_ID' INTEGER);"); // 6: LanguageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // The statement is reused and a null field is simply not bound, so clearing is what makes
        // that field read as NULL instead of the value the previous user left at that index.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String DisplayName = entity.getDisplayName();
        if (DisplayName != null) {
            stmt.bindString(2, DisplayName);
        }
 
        String Username = entity.getUsername();
        if (Username != null) {
            stmt.bindString(3, Username);
        }
 
        String Email = entity.getEmail();
        if (Email != null) {
            stmt.bindString(4, Email);
        }
 
        String FacebookId = entity.getFacebookId();
        if (FacebookId != null) {
            stmt.bindString(5, FacebookId);
        }
 
        String RegistrationDate = entity.getRegistrationDate();
        if (RegistrationDate != null) {
            stmt.bindString(6, RegistrationDate);
        }
 
        Long LanguageId = entity.getLanguageId();
        if (LanguageId != null) {
            // LanguageId, column 6, binds at index 7; every column binds one past its position in
            // createTable, e.g. Email, column 3, binds at 4.
            stmt.bindLong(7, LanguageId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the position of this entity's first column in the cursor, and the key is
        // column 0 from there.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // The 7-argument constructor is not in column order: it takes registrationDate third and
        // email last, so the offsets below jump accordingly.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // DisplayName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // RegistrationDate
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Username
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // FacebookId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // LanguageId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // Email
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Unlike the constructor path above, the setters go in column order, offsets 0 through 6.
        // A null column becomes null on the entity, not 0 or an empty string.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDisplayName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEmail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFacebookId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRegistrationDate(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLanguageId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // The rowid from the insert becomes both the entity's Id and the key handed back to
        // AbstractDao.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null user has no key, so callers get null rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true, so users may be updated in place, not only inserted.
        return true;
    }
    
}
