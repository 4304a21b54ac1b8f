package com.veldefen.linglong.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the local database (schema version 1): knows every DAO class and opens sessions.
 */
public class DatabaseSchema extends AbstractDaoMaster {

    public static final int SCHEMA_VERSION = 1;

    /** Creates the underlying database tables. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        LocalSalonDraftDao.createTable(db, ifNotExists);
        OtherUserInfoDao.createTable(db, ifNotExists);
    }

    public DatabaseSchema(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DatabaseSchema(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(LocalSalonDraftDao.class);
        registerDaoClass(OtherUserInfoDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables on first open. An upgrade keeps the stored rows and only adds the tables
     * that are missing.
     */
    public static class UpgradingOpenHelper extends DatabaseOpenHelper {

        public UpgradingOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            createAllTables(db, true);
        }
    }
}
