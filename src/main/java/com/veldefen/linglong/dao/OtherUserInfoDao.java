/*
 * Converts OtherUserInfo objects to rows of OTHER_USER_INFO and back for greenDAO. The key is the
 * text column USER_ID, taken from the entity itself rather than produced by SQLite, so the row id
 * returned by an insert is not used. Columns are bound at ordinal + 1 and read at offset +
 * ordinal, in the order userId, avatar, nickname that Properties sets. Because the key is unique,
 * a second plain insert for the same userId fails, while insertOrReplace overwrites the row.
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
 * DAO for table "OTHER_USER_INFO". The chat user name is the key, so insertOrReplace keeps one
 * row per peer.
 */
public class OtherUserInfoDao extends AbstractDao<OtherUserInfo, String> {

    public static final String TABLENAME = "OTHER_USER_INFO";

    /**
     * Properties of entity OtherUserInfo. Can be used for QueryBuilder and for referencing column
     * names.
     */
    public static class Properties {
        /**
         * The ordinal is both the cursor offset and the bind index minus one, so it must match
         * createTable, bindValues and readEntity.
         */
        public final static Property UserId = new Property(0, String.class, "userId", true, "USER_ID");
        public final static Property Avatar = new Property(1, String.class, "avatar", false, "AVATAR");
        public final static Property Nickname = new Property(2, String.class, "nickname", false, "NICKNAME");
    }

    public OtherUserInfoDao(DaoConfig config) {
        super(config);
    }

    public OtherUserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * USER_ID is TEXT PRIMARY KEY NOT NULL, so an entity whose userId is null leaves parameter 1
     * NULL and its insert fails.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"OTHER_USER_INFO\" (" +
                "\"USER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: userId
                "\"AVATAR\" TEXT," + // 1: avatar
                "\"NICKNAME\" TEXT);"); // 2: nickname
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OTHER_USER_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OtherUserInfo entity) {
        // The statement is reused, so clearing it makes a null avatar or nickname go in as NULL
        // instead of the previous entity's value.
        stmt.clearBindings();
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(1, userId);
        }
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(2, avatar);
        }
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OtherUserInfo entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is read as text from the first column of the entity's block.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public OtherUserInfo readEntity(Cursor cursor, int offset) {
        OtherUserInfo entity = new OtherUserInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OtherUserInfo entity, int offset) {
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAvatar(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNickname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final String updateKeyAfterInsert(OtherUserInfo entity, long rowId) {
        // The numeric row id is not this table's key. The userId already in the entity is returned
        // so the identity scope files it under that value.
        return entity.getUserId();
    }

    @Override
    public String getKey(OtherUserInfo entity) {
        return entity != null ? entity.getUserId() : null;
    }

    @Override
    public boolean hasKey(OtherUserInfo entity) {
        // An entity without a userId counts as having no key, so it cannot be loaded, updated or
        // deleted by key.
        return entity.getUserId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
