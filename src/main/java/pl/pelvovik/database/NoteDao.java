/*
 * Maps Note objects to rows of the NOTE table through greenDAO. The base class calls bindValues
 * when writing, readKey and readEntity when reading, and getKey to find the row an object stands
 * for. The stored key is never read back into a Note. bindValues writes it from Id and ObjectType,
 * and getKey and updateKeyAfterInsert rebuild the same text from the same two fields, so all three
 * stay in step only through noteKey.
 */
package pl.pelvovik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "NOTE".
 * <p>
 * A note belongs to an object id together with its type (-1 news, 0 route, 1 point), and ids of
 * different types can be equal. So the primary key is the extra column NOTE_KEY, filled from Id
 * and ObjectType as "Id:ObjectType" (e.g. "12:-1"); Note itself has no field for it. A news note
 * and a point note with the same Id are then separate rows, and update() touches only the row
 * of the note given.
*/
public class NoteDao extends AbstractDao<Note, String> {

    public static final String TABLENAME = "NOTE";

    /**
     * Properties of entity Note.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "Id", false, "ID");
        public final static Property ObjectType = new Property(1, Integer.class, "ObjectType", false, "OBJECT_TYPE");
        public final static Property Content = new Property(2, String.class, "Content", false, "CONTENT");
        /**
         * The only property flagged as primary key. Its index 3 is the fourth column, which both
         * readEntity methods skip because Note has no field for it.
         */
        public final static Property NoteKey = new Property(3, String.class, "NoteKey", true, "NOTE_KEY");
    };


    public NoteDao(DaoConfig config) {
        super(config);
    }
    
    public NoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Empty unless ifNotExists is set, so a call without it fails when the table already
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'NOTE' (" + //
                "'ID' INTEGER," + // 0: Id
                "'OBJECT_TYPE' INTEGER," + // 1: ObjectType
                "'CONTENT' TEXT," + // 2: Content
                "'NOTE_KEY' TEXT PRIMARY KEY NOT NULL );"); // 3: NoteKey
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NOTE'";
        db.execSQL(sql);
    }

    /** The key of the note with this object id and type. */
    private static String noteKey(Long Id, Integer ObjectType) {
        // Plain string concatenation, so a null part becomes the text null: Id 12 with type 1
        // gives "12:1", and Id 12 with no type gives "12:null". Changing this format leaves keys
        // already stored in the old form unmatched by getKey.
        return Id + ":" + ObjectType;
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Note entity) {
        // Parameters left unbound after clearing are NULL, so a null Id, ObjectType or Content is
        // stored as NULL rather than a value bound for the previous note.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        Integer ObjectType = entity.getObjectType();
        if (ObjectType != null) {
            stmt.bindLong(2, ObjectType);
        }
 
        String Content = entity.getContent();
        if (Content != null) {
            stmt.bindString(3, Content);
        }
        // Always bound, so the NOT NULL key column is filled even when both parts are null.
        // Positions 1 to 4 follow the column order of createTable.
        stmt.bindString(4, noteKey(Id, ObjectType));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the fourth column of this entity's block of columns. Offset is where that block
        // starts when the cursor holds columns of more than one table.
        return cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
    }    

    /** @inheritdoc */
    @Override
    public Note readEntity(Cursor cursor, int offset) {
        Note entity = new Note( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // ObjectType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // Content
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Note entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Note entity, long rowId) {
        // The key comes from the entity's own fields, not from the SQLite rowid.
        return getKey(entity);
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Note entity) {
        if(entity != null) {
            // Recomputed from the current fields on every call, so changing Id or ObjectType on a
            // note makes it address the row of the new pair, not the row it was loaded from.
            return noteKey(entity.getId(), entity.getObjectType());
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
