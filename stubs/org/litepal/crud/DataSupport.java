/*
 * Stand-in for LitePal's org.litepal.crud.DataSupport (LitePal is served by no registry), with only
 * the members this app calls. The work is done on Android's SQLite: each model class gets a table
 * named after its simple class name, made on first use from its fields (int, long, short, boolean,
 * float, double, String, byte[]). The field "id" is the primary key, a field holding another model
 * becomes the column "<its table>_id", and list fields are not stored.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataSupport {

    /**
     * The name is fixed here, while LitePal takes it from dbname in litepal.xml.
     */
    private static final String DB_NAME = "litepal.db";

    private static SQLiteDatabase database;

    private static Context databaseContext;

    private static final Map<Class<?>, Table> tables = new HashMap<>();

    /**
     * Inserts the row, or updates it when this object was saved before. The new id is written
     * into the object's id field.
     */
    public boolean save() {
        Table table = tableOf(getClass());
        long id = table.getId(this);
        if (id > 0) {
            return update(id) > 0;
        }
        long rowId = getDatabase().insert(table.name, null, table.toValues(this, true));
        if (rowId == -1) {
            return false;
        }
        table.setId(this, rowId);
        return true;
    }

    /**
     * Writes every stored field of this object to the row with the given id; an unset link to
     * another model keeps the row's old link.
     */
    public int update(long id) {
        Table table = tableOf(getClass());
        return getDatabase().update(table.name, table.toValues(this, false), "id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Deletes this object's row, as {@link #delete(Class, long)} does; 0 when it was never saved.
     */
    public int delete() {
        Table table = tableOf(getClass());
        long id = table.getId(this);
        if (id <= 0) {
            return 0;
        }
        int count = delete(getClass(), id);
        table.setId(this, 0);
        return count;
    }

    /**
     * Deletes the row with the given id, and the rows of other tables that link to it.
     */
    public static int delete(Class<?> modelClass, long id) {
        Table table = tableOf(modelClass);
        SQLiteDatabase db = getDatabase();
        String[] args = new String[]{String.valueOf(id)};
        int count = db.delete(table.name, "id = ?", args);
        if (count > 0) {
            String linkColumn = table.name + "_id";
            for (String other : tableNames(db)) {
                if (!other.equals(table.name) && columnNames(db, other).contains(linkColumn)) {
                    count += db.delete(other, linkColumn + " = ?", args);
                }
            }
        }
        return count;
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new ClusterQuery().find(modelClass);
    }

    /**
     * @param conditions the where clause with ? marks, then one value for each mark
     */
    public static ClusterQuery where(String... conditions) {
        ClusterQuery query = new ClusterQuery();
        query.conditions = conditions;
        return query;
    }

    public static ClusterQuery order(String column) {
        ClusterQuery query = new ClusterQuery();
        query.orderBy = column;
        return query;
    }

    /**
     * Runs raw SQL; the caller closes the cursor.
     *
     * @param sql the statement with ? marks, then one value for each mark
     */
    public static Cursor findBySQL(String... sql) {
        if (sql == null || sql.length == 0) {
            return null;
        }
        String[] args = new String[sql.length - 1];
        System.arraycopy(sql, 1, args, 0, args.length);
        return getDatabase().rawQuery(sql[0], args);
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy, String limit, boolean eager) {
        Table table = tableOf(modelClass);
        String selection = null;
        String[] args = null;
        if (conditions != null && conditions.length > 0) {
            selection = conditions[0];
            args = new String[conditions.length - 1];
            System.arraycopy(conditions, 1, args, 0, args.length);
        }
        List<T> list = new ArrayList<>();
        Cursor cursor = getDatabase().query(table.name, null, selection, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(modelClass.cast(table.fromCursor(cursor, eager)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The database of the context given to LitePalApplication; a new context opens its own.
     */
    private static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (database == null || context != databaseContext) {
            database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            databaseContext = context;
            tables.clear();
        }
        return database;
    }

    private static synchronized Table tableOf(Class<?> modelClass) {
        SQLiteDatabase db = getDatabase();
        Table table = tables.get(modelClass);
        if (table == null) {
            table = new Table(modelClass);
            db.execSQL(table.createSql());
            tables.put(modelClass, table);
        }
        return table;
    }

    private static List<String> tableNames(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    private static List<String> columnNames(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int index = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(index).toLowerCase(Locale.US));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * The stored fields of one model class.
     */
    private static class Table {
        final Class<?> modelClass;
        final String name;
        Field idField;
        final List<Field> fields = new ArrayList<>();
        final List<Field> links = new ArrayList<>();

        Table(Class<?> modelClass) {
            this.modelClass = modelClass;
            this.name = modelClass.getSimpleName().toLowerCase(Locale.US);
            for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    // Only "id" is taken as the key here, while LitePal also accepts "_id".
                    if ("id".equalsIgnoreCase(field.getName())) {
                        idField = field;
                    } else if (DataSupport.class.isAssignableFrom(field.getType())) {
                        links.add(field);
                    } else if (sqlType(field.getType()) != null) {
                        fields.add(field);
                    }
                }
            }
        }

        String createSql() {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields) {
                sb.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
            }
            for (Field link : links) {
                sb.append(", ").append(linkColumn(link)).append(" INTEGER");
            }
            return sb.append(')').toString();
        }

        static String linkColumn(Field link) {
            return link.getType().getSimpleName().toLowerCase(Locale.US) + "_id";
        }

        /**
         * Boxed types, char and Date get no column here and are silently not stored, though
         * LitePal stores them.
         */
        static String sqlType(Class<?> type) {
            if (type == int.class || type == long.class || type == short.class || type == boolean.class) {
                return "INTEGER";
            } else if (type == float.class || type == double.class) {
                return "REAL";
            } else if (type == String.class) {
                return "TEXT";
            } else if (type == byte[].class) {
                return "BLOB";
            }
            return null;
        }

        long getId(Object model) {
            try {
                return idField == null ? 0 : ((Number) idField.get(model)).longValue();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void setId(Object model, long id) {
            if (idField == null) {
                return;
            }
            try {
                if (idField.getType() == int.class) {
                    idField.setInt(model, (int) id);
                } else {
                    idField.setLong(model, id);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        ContentValues toValues(Object model, boolean forInsert) {
            ContentValues values = new ContentValues();
            try {
                for (Field field : fields) {
                    Object value = field.get(model);
                    String column = field.getName();
                    if (value == null) {
                        values.putNull(column);
                    } else if (value instanceof Boolean) {
                        values.put(column, (Boolean) value ? 1 : 0);
                    } else if (value instanceof Integer || value instanceof Short) {
                        values.put(column, ((Number) value).intValue());
                    } else if (value instanceof Long) {
                        values.put(column, (Long) value);
                    } else if (value instanceof Number) {
                        values.put(column, ((Number) value).doubleValue());
                    } else if (value instanceof byte[]) {
                        values.put(column, (byte[]) value);
                    } else {
                        values.put(column, value.toString());
                    }
                }
                for (Field link : links) {
                    Object target = link.get(model);
                    if (target != null) {
                        long targetId = tableOf(link.getType()).getId(target);
                        if (targetId > 0) {
                            values.put(linkColumn(link), targetId);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return values;
        }

        Object fromCursor(Cursor cursor, boolean eager) {
            try {
                Constructor<?> constructor = modelClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object model = constructor.newInstance();
                setId(model, cursor.getLong(cursor.getColumnIndex("id")));
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == int.class) {
                        field.setInt(model, cursor.getInt(index));
                    } else if (type == long.class) {
                        field.setLong(model, cursor.getLong(index));
                    } else if (type == short.class) {
                        field.setShort(model, cursor.getShort(index));
                    } else if (type == boolean.class) {
                        field.setBoolean(model, cursor.getInt(index) != 0);
                    } else if (type == float.class) {
                        field.setFloat(model, cursor.getFloat(index));
                    } else if (type == double.class) {
                        field.setDouble(model, cursor.getDouble(index));
                    } else if (type == byte[].class) {
                        field.set(model, cursor.getBlob(index));
                    } else {
                        field.set(model, cursor.getString(index));
                    }
                }
                if (eager) {
                    for (Field link : links) {
                        int index = cursor.getColumnIndex(linkColumn(link));
                        if (index < 0 || cursor.isNull(index)) {
                            continue;
                        }
                        List<?> found = query(link.getType(), new String[]{"id = ?", cursor.getString(index)}, null, null, false);
                        if (!found.isEmpty()) {
                            link.set(model, found.get(0));
                        }
                    }
                }
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read " + modelClass.getName(), e);
            }
        }
    }
}
