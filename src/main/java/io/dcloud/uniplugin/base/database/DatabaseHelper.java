/*
 * Opens and prepares one SQLite file per login user through a single static connection.
 * getConnection compares the cached connection's path with the current user's directory, reopens
 * through getAppDatabase when they differ, runs createDB for any missing tables and indexes, then
 * runs upgradeDB to add columns that older tables lack. upgradeDB decides what to add through
 * hasField, which reads column names from an empty query. The connection is static while the
 * Context belongs to each instance, so every instance and the static closeDB act on the same
 * database.
 */
package io.dcloud.uniplugin.base.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.dcloud.uniplugin.base.SettingUtil;

import java.io.File;

public class DatabaseHelper {

    /**
     * Shared by every instance. closeDB closes it but keeps the reference, so getConnection
     * detects a closed connection through isOpen rather than null.
     */
    private static SQLiteDatabase db = null;
    private Context context = null;
    private static DatabaseHelper sInstance;

    /**
     * Builds the instance on the first call only; later calls return it and ignore their argument,
     * so path lookups keep using the first Context given.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context);
        }
        return sInstance;
    }

    /**
     * Public, so separate instances can also be built; they still share the static connection and
     * only differ in the Context used for paths.
     */
    public DatabaseHelper(Context context) {
        this.context = context;
    }


    public SQLiteDatabase getConnection() {
        // The cached connection is reopened when it is closed or when its path is not the current
        // login user's database. A user switch therefore closes the old file and moves to that
        // user's own directory.
        if (db == null || (!db.isOpen() || !db.getPath().equals(getDatabasePath(context) + "MyDB.db"))) {
            closeDB();
            // With dataDir /data/data/app and login user ID 42, this opens
            // /data/data/app/databases/42/MyDB.db, the same string the path check above compares
            // against.
            db = getAppDatabase("MyDB.db");
            // Runs on each reopen; every statement uses IF NOT EXISTS, so an existing file keeps
            // its tables and rows. Its boolean result is not checked here.
            createDB(db);
        }
        // Runs even when the cached connection is reused, so each call repeats the column checks;
        // it reads the static db, which is why it must follow the reopen.
        upgradeDB();
        return db;
    }

    /**
     * 关闭数据库
     */
    public static void closeDB() {
        // Only an open connection is closed, so calling this twice, or before any connection
        // exists, does nothing.
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * The directory is made first because CREATE_IF_NECESSARY creates the database file but not
     * missing parent folders. The filename is appended to a path that already ends in a slash.
     */
    public SQLiteDatabase getAppDatabase(String filename) {
        String databasePath = getDatabasePath(context);
        File file = new File(databasePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // NO_LOCALIZED_COLLATORS opens the file without Android's LOCALIZED collation setup, so
        // queries must not rely on that collator.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                databasePath + filename, null, SQLiteDatabase.CREATE_IF_NECESSARY
                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return db;
    }

    //数据库目录，按登录用户区分
    public static String getDatabasePath(Context context) {
        // The path is built under the app's private data directory, with the login user ID as a
        // subfolder. An empty ID puts the file directly in databases/.
        return context.getApplicationContext().getApplicationInfo().dataDir
                + "/databases/" + SettingUtil.getInstance(context).getLoginUserID() + "/";
    }

    /**
     * All statements share one try: the first that throws stops the rest, logs the error and makes
     * the method return false, while tables created before it remain.
     */
    public boolean createDB(SQLiteDatabase db) {

        boolean flag = true;

        StringBuilder sb = new StringBuilder();
        try {
            //联系人表
            sb.setLength(0);
            sb.append("CREATE TABLE IF NOT EXISTS Contacts ");
            sb.append("( ");
            sb.append("   ID            nvarchar(50)  NOT NULL PRIMARY KEY  ");
            sb.append(" , LeftPeer      nvarchar(32)  NOT NULL ");
            sb.append(" , DisplayName   nvarchar(300) NOT NULL ");
            sb.append(" , Type          nvarchar(50)  NOT NULL ");
            sb.append(" , Pid           nvarchar(500) NOT NULL ");
            sb.append(" , Status        int  ");
            sb.append(" , PeerStatus    nvarchar(50)   ");
            sb.append(" , Lat           nvarchar(50)   ");//纬度
            sb.append(" , Lng           nvarchar(50)   ");//经度
            sb.append(" , LocationTime  nvarchar(50)   ");
            sb.append(" , Direction     nvarchar(50)   ");
            sb.append(" , Speed         nvarchar(50)   ");
            sb.append(") ");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("CREATE INDEX IF NOT EXISTS IX_ContactID ON Contacts(ID) ; ");
            db.execSQL(sb.toString());

            //部门表
            sb.setLength(0);
            sb.append("CREATE TABLE IF NOT EXISTS Departments ");
            sb.append("( ");
            sb.append("   ID            nvarchar(50)  NOT NULL PRIMARY KEY  ");
            sb.append(" , Name          nvarchar(50)  NOT NULL ");
            sb.append(" , Pid           nvarchar(50)  NOT NULL ");
            sb.append(") ");
            db.execSQL(sb.toString());
            sb.setLength(0);
            sb.append("CREATE INDEX IF NOT EXISTS IX_DepartmentID ON Departments(ID) ; ");
            db.execSQL(sb.toString());


            // 消息表
            sb.setLength(0);
            // AUTOINCREMENT on MessageID makes SQLite hand out IDs that are not reused even after
            // rows are deleted.
            sb.append("CREATE TABLE IF NOT EXISTS Messages ");
            sb.append("( ");
            //自增长id
            sb.append("   MessageID     integer PRIMARY KEY AUTOINCREMENT ");
            sb.append(" , GroupID       nvarchar(100)  ");
            sb.append(" , ReceiverID    nvarchar(50)   ");
            sb.append(" , SendUserID    nvarchar(50)   ");
            sb.append(" , SendUserName  nvarchar(50)   ");

            sb.append(" , SendLeftPeer  nvarchar(50)   ");

            sb.append(" , SocketMessageType   nvarchar(50)   ");

            //消息类型
            sb.append(" , ChatMimeType  nvarchar(50)   ");

            sb.append(" , SubEvent      nvarchar(50)   ");

            sb.append(" , Command       nvarchar(50)   ");
            sb.append(" , Content       nvarchar(5000) ");

            sb.append(" , LocalPath     nvarchar(5000) ");
            sb.append(" , CreateTime    nvarchar(50)   ");
            sb.append(" , Status        nvarchar(50)   ");
            sb.append(" , MediaLength   nvarchar(50)   ");
            //缩略图
            sb.append(" , Thumbnail     nvarchar(1000) ");
            // 是否未读
            sb.append(" , Unread        int   ");
            sb.append(") ");
            db.execSQL(sb.toString());

            sb.setLength(0);
            // SQLite can use this composite index for filters on ReceiverID alone or on ReceiverID
            // with SendUserID, but not for SendUserID alone, since it is the second column.
            sb.append("CREATE INDEX IF NOT EXISTS IX_ReceiverID_SendUserID ON Messages(ReceiverID,SendUserID) ; ");
            db.execSQL(sb.toString());

            // 消息组群表
            sb.setLength(0);
            sb.append("CREATE TABLE IF NOT EXISTS MessageGroups ");
            sb.append("( ");

            sb.append("   GroupID         nvarchar(100)  NOT NULL PRIMARY KEY  ");
            sb.append(" , GroupName       nvarchar(50)  NOT NULL ");
            sb.append(" , CreateTime      nvarchar(50)  NOT NULL ");
            sb.append(" , UpdateTime      nvarchar(50)  ");
            sb.append(" , Creator         nvarchar(100)  NULL ");
            sb.append(") ");
            db.execSQL(sb.toString());

            db.execSQL(sb.toString());
            sb.setLength(0);
            sb.append("CREATE INDEX IF NOT EXISTS IX_GroupID ON MessageGroups(GroupID) ; ");
            db.execSQL(sb.toString());


            //群组成员表
            sb.setLength(0);
            // The single-column key UserID_GroupID is the only uniqueness rule here, so inserting
            // the same key twice fails with a constraint error while UserID and GroupID are not
            // themselves indexed.
            sb.append("CREATE TABLE IF NOT EXISTS MessageGroupUsers ");
            sb.append("( ");
            //用于唯一标示一个组中的一个成员
            sb.append("   UserID_GroupID  nvarchar(100)  NOT NULL PRIMARY KEY  ");
            sb.append(" , UserID          nvarchar(50)   NOT NULL ");
            sb.append(" , GroupID         nvarchar(50)   NOT NULL ");
            sb.append(") ");
            db.execSQL(sb.toString());

            //对讲组表
            sb.setLength(0);
            sb.append("CREATE TABLE IF NOT EXISTS TalkBacks ");
            sb.append("( ");
            sb.append("   ID              nvarchar(100)  NOT NULL PRIMARY KEY  ");
            sb.append(" , Name            nvarchar(100) ");
            sb.append(" , GetMiKey        nvarchar(50)  ");
            sb.append(" , ReleaseMiKey    nvarchar(50)  ");
            sb.append(" , Meetme          nvarchar(50)  ");
            sb.append(") ");
            db.execSQL(sb.toString());

            //置顶会话表
            sb.setLength(0);
            sb.append("CREATE TABLE IF NOT EXISTS ConversationTops ");
            sb.append("( ");
            // ConversationID has no UNIQUE constraint, so the table itself does not stop one
            // conversation from having several rows.
            sb.append("   ID                  integer PRIMARY KEY AUTOINCREMENT ");
            sb.append(" , ConversationID      nvarchar(100)  ");
            //置顶时间
            sb.append(" , TopTime             nvarchar(50)   ");
            sb.append(") ");
            db.execSQL(sb.toString());

            //通话记录表
            sb.setLength(0);
            sb.append("CREATE TABLE IF NOT EXISTS Calls ");
            sb.append("( ");
            // TalkBack is part of the fresh schema here and is also added by upgradeDB to Calls
            // tables that lack it.
            sb.append("   CallID              nvarchar(100) NOT NULL PRIMARY KEY ");
            sb.append(" , CallType            nvarchar(100)  ");
            sb.append(" , CallStatus          nvarchar(100)  ");
            sb.append(" , CallStartTime       nvarchar(100)  ");
            sb.append(" , CallEndTime         nvarchar(100)  ");
            sb.append(" , CallDirection       nvarchar(100)  ");
            sb.append(" , CallUserName        nvarchar(100)  ");
            sb.append(" , CallDisplayName     nvarchar(100)  ");
            sb.append(" , CallRemoteAddress   nvarchar(100)  ");
            sb.append(" , Video               nvarchar(100)  ");
            sb.append(" , TalkBack            nvarchar(100)  ");
            sb.append(") ");
            db.execSQL(sb.toString());


        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
            Log.e("createDB", "create database error : " + e.getLocalizedMessage());
        }

        return flag;
    }

    /*
        升级数据库
     */
    private void upgradeDB() {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        try {
            // New files already get both columns from createDB, so these ALTERs run only on tables
            // made without them. One try covers both: if the first ALTER throws, the second is
            // skipped until the next getConnection.
            if (!hasField(db, "Calls", "TalkBack")) {
                sb.setLength(0);
                sb.append("ALTER TABLE Calls ADD COLUMN TalkBack nvarchar(100) NULL ");
                db.execSQL(sb.toString());
            }
            if (!hasField(db, "MessageGroups", "Creator")) {
                sb.setLength(0);
                sb.append("ALTER TABLE MessageGroups ADD COLUMN Creator nvarchar(100) NULL ");
                db.execSQL(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts sqlite_master rows whose tbl_name matches; index rows also carry their table's name
     * in tbl_name, so any match gives true. Query errors are caught and give false, and the cursor
     * is closed in finally either way.
     */
    public boolean hasTable(SQLiteDatabase db, String tableName) {
        boolean flag = false;

        Cursor cursor = null;

        String sql = "SELECT count(tbl_name) FROM sqlite_master where tbl_name=?";
        try {
            cursor = db.rawQuery(sql, new String[]{tableName});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    flag = count != 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return flag;
    }


    /**
     * The table name is concatenated rather than bound, since SQLite parameters cannot stand for
     * identifiers. WHERE 0 = 1 returns no rows yet the cursor still lists the table's columns, and
     * names match case-insensitively. A missing table makes rawQuery throw, which is caught, so
     * the result is false.
     */
    public boolean hasField(SQLiteDatabase db, String tableName, String field) {
        boolean flag = false;

        // 查询空结果集，只为取得列名
        String sql = "SELECT * FROM " + tableName + " where 0 = 1";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                int cnt = cursor.getColumnCount();

                for (int i = 0; i < cnt; i++) {

                    String cname = cursor.getColumnName(i);

                    if (cname.equalsIgnoreCase(field)) {
                        flag = true;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return flag;
    }


}
