package io.dcloud.uniplugin.base.database;

import android.database.Cursor;

/**
 * 数据库辅助类
 */
public class DBHelper {

    /**
     * 从Cursor中获取字符串类型数据的方法
     * 如果这个列无法获取内容，则设置该列为空字符串""
     *
     * @param c          Cursor对象
     * @param columnName 列名
     * @return
     */
    public static String getString(Cursor c, String columnName) {
        // Every failure path (null cursor, unknown column, SQL NULL) ends as "", so callers never
        // receive null from this method.
        String value = "";
        if (c != null) {
            int columnIndex = c.getColumnIndex(columnName);
            if (columnIndex >= 0) {
                value = c.getString(columnIndex);
                if (value == null) {
                    value = "";
                }
            }
        }

        return value;
    }

    /**
     * 从Cursor获取整型数据的方法
     *
     * @param c          Cursor对象
     * @param columnName 列名
     * @return
     */
    public static int getInt(Cursor c, String columnName) {
        // Unlike getString, there is no check on the column index; an unknown column passes -1 on
        // to the cursor. A null cursor yields 0.
        if (c != null)
            return c.getInt(c.getColumnIndex(columnName));
        return 0;
    }

    /**
     * 从Cursor获取浮点型数据
     *
     * @param c          Cursor对象
     * @param columnName 列名
     * @return
     */
    public static double getDouble(Cursor c, String columnName) {
        if (c != null)
            return c.getDouble(c.getColumnIndex(columnName));
        return 0;
    }

    /**
     * 从Cursor获取布尔型数据
     *
     * @param c          Cursor对象
     * @param columnName 列名
     * @return
     */
    public static boolean getBoolean(Cursor c, String columnName) {
        boolean value = false;
        if (c != null) {

            // Here too the column index goes to the cursor unchecked. SQL NULL, "" and "0" all
            // give false, while any other non-empty text such as "yes" or "2" gives true.
            String val = c.getString(c.getColumnIndex(columnName));
            //sqlite等数据库中存数据没有bool值，例如在sqlite中0为false，非0为true
            if ("0".equals(val) || "false".equalsIgnoreCase(val)) {
                value = false;
            } else if ("1".equals(val) || "true".equalsIgnoreCase(val)) {
                value = true;
            } else if (val != null && !"".equals(val)) {
                //默认有值就为true
                value = true;
            }
        }
        return value;
    }

    /**
     * 从Cursor获取长整型数据
     *
     * @param c          Cursor对象
     * @param columnName 列名
     * @return
     */
    public static long getLong(Cursor c, String columnName) {
        if (c != null)
            return c.getLong(c.getColumnIndex(columnName));
        return 0;
    }

}
