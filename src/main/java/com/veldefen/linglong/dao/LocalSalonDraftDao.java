/*
 * Converts LocalSalonDraft objects to rows of LOCAL_SALON_DRAFT and back for greenDAO. Properties
 * fixes each field's position and column name. createTable, bindValues and readEntity must all use
 * that same order: a field at ordinal n is bound at index n + 1 and read at cursor offset + n.
 * When an entity with a null id is inserted, SQLite chooses the key through AUTOINCREMENT, and
 * updateKeyAfterInsert copies it into the entity, so later updates and deletes find the row by
 * that key.
 */
package com.veldefen.linglong.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LOCAL_SALON_DRAFT".
 */
public class LocalSalonDraftDao extends AbstractDao<LocalSalonDraft, Long> {

    public static final String TABLENAME = "LOCAL_SALON_DRAFT";

    /**
     * Properties of entity LocalSalonDraft. Can be used for QueryBuilder and for referencing
     * column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal. Reordering these entries without changing
         * createTable, bindValues and readEntity the same way would put values into the wrong
         * columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DraftId = new Property(1, Integer.class, "draftId", false, "DRAFT_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property Img = new Property(4, String.class, "img", false, "IMG");
        public final static Property LabelId = new Property(5, int.class, "labelId", false, "LABEL_ID");
        public final static Property Rules = new Property(6, String.class, "rules", false, "RULES");
        public final static Property Type = new Property(7, int.class, "type", false, "TYPE");
        public final static Property LocalUpdateTime = new Property(8, long.class, "localUpdateTime", false, "LOCAL_UPDATE_TIME");
    }

    public LocalSalonDraftDao(DaoConfig config) {
        super(config);
    }

    public LocalSalonDraftDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Passing true turns the statement into a no-op when the table already exists, which is how
     * the upgrade path uses it. Passing false makes it fail on an existing table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_SALON_DRAFT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DRAFT_ID\" INTEGER," + // 1: draftId
                "\"TITLE\" TEXT," + // 2: title
                "\"CONTENT\" TEXT," + // 3: content
                "\"IMG\" TEXT," + // 4: img
                "\"LABEL_ID\" INTEGER NOT NULL ," + // 5: labelId
                "\"RULES\" TEXT," + // 6: rules
                "\"TYPE\" INTEGER NOT NULL ," + // 7: type
                "\"LOCAL_UPDATE_TIME\" INTEGER NOT NULL );"); // 8: localUpdateTime
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_SALON_DRAFT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LocalSalonDraft entity) {
        // greenDAO reuses prepared statements. A null field skips its bind below, and without this
        // clear it would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert SQLite assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Integer draftId = entity.getDraftId();
        if (draftId != null) {
            stmt.bindLong(2, draftId);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
        String img = entity.getImg();
        if (img != null) {
            stmt.bindString(5, img);
        }
        // Primitive fields are always bound, which keeps the NOT NULL columns LABEL_ID, TYPE and
        // LOCAL_UPDATE_TIME filled. An unset value is stored as 0.
        stmt.bindLong(6, entity.getLabelId());
        String rules = entity.getRules();
        if (rules != null) {
            stmt.bindString(7, rules);
        }
        stmt.bindLong(8, entity.getType());
        stmt.bindLong(9, entity.getLocalUpdateTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LocalSalonDraft entity) {
        // Wraps the raw Android statement so both bind paths share the single implementation
        // above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block. The offset lets the same code read
        // the block when it starts later in a joined cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LocalSalonDraft readEntity(Cursor cursor, int offset) {
        LocalSalonDraft entity = new LocalSalonDraft();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LocalSalonDraft entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // A NULL column becomes null rather than 0; a stored -1 comes back as -1.
        entity.setDraftId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImg(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // The NOT NULL columns are read without an isNull check.
        entity.setLabelId(cursor.getInt(offset + 5));
        entity.setRules(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setType(cursor.getInt(offset + 7));
        entity.setLocalUpdateTime(cursor.getLong(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(LocalSalonDraft entity, long rowId) {
        // SQLite's row id is the key here, so after an insert the entity holds it and hasKey
        // returns true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LocalSalonDraft entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(LocalSalonDraft entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True because every field has a setter, so readEntity(cursor, entity, offset) can
        // overwrite an existing instance in place.
        return true;
    }
}
