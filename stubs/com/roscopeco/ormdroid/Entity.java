// Stand-in for ORMDroid (com.roscopeco.ormdroid): maps a model's public fields to one SQLite table
// (named after the class, created on first use) and saves, deletes and loads its rows.
package com.roscopeco.ormdroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Entity {
    /** The default database; opened by HSEQApplication. */
    static SQLiteDatabase sDb;

    private boolean mTransient = true;

    public static <T extends Entity> Query<T> query(Class<T> clazz) {
        return new Query<T>(clazz);
    }

    public boolean isTransient() {
        return mTransient;
    }

    public void setTransient(boolean isTransient) {
        mTransient = isTransient;
    }

    /** Inserts when transient (the key is then assigned anew), else updates; returns the key. */
    public int save() {
        try {
            String table = table(getClass());
            Field pk = primaryKey(getClass());
            ContentValues values = new ContentValues();
            for (Field f : fields(getClass())) {
                if (f.equals(pk)) {
                    continue;
                }
                Object v = f.get(this);
                String col = "\"" + column(f) + "\"";
                if (v == null) {
                    values.putNull(col);
                } else if (v instanceof Date) {
                    values.put(col, ((Date) v).getTime());
                } else if (v instanceof Boolean) {
                    values.put(col, (Boolean) v ? 1 : 0);
                } else if (v instanceof Float || v instanceof Double) {
                    values.put(col, ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(col, ((Number) v).longValue());
                } else {
                    values.put(col, v.toString());
                }
            }
            if (mTransient) {
                pk.setInt(this, (int) sDb.insertOrThrow(table, null, values));
                mTransient = false;
            } else {
                sDb.update(table, values, "\"" + column(pk) + "\"=?", new String[] { String.valueOf(pk.get(this)) });
            }
            return pk.getInt(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete() {
        if (mTransient) {
            return;
        }
        try {
            Field pk = primaryKey(getClass());
            sDb.delete(table(getClass()), "\"" + column(pk) + "\"=?", new String[] { String.valueOf(pk.get(this)) });
            mTransient = true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Table name: the class name without dots; the table is created if missing. */
    static String table(Class<?> clazz) {
        String table = clazz.getName().replace(".", "");
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
        Field pk = primaryKey(clazz);
        for (Field f : fields(clazz)) {
            Class<?> t = f.getType();
            sql.append('"').append(column(f)).append('"');
            if (f.equals(pk)) {
                sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            } else {
                sql.append(t == String.class ? " TEXT," : t == float.class || t == Float.class
                        || t == double.class || t == Double.class ? " REAL," : " INTEGER,");
            }
        }
        sql.setCharAt(sql.length() - 1, ')');
        sDb.execSQL(sql.toString());
        return table;
    }

    /** Mapped fields: public, neither static nor final, of a storable type. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : clazz.getFields()) {
            int m = f.getModifiers();
            Class<?> t = f.getType();
            // Fields typed as another Entity are left out here, while ORMDroid stores such a field
            // as the related entity's key.
            if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && !Modifier.isTransient(m)
                    && (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == String.class
                    || t == Boolean.class || t == Date.class)) {
                list.add(f);
            }
        }
        return list;
    }

    static String column(Field f) {
        Column c = f.getAnnotation(Column.class);
        return c != null && c.name().length() > 0 ? c.name() : f.getName();
    }

    static Field primaryKey(Class<?> clazz) {
        Field byName = null;
        for (Field f : fields(clazz)) {
            Column c = f.getAnnotation(Column.class);
            if (c != null && c.primaryKey()) {
                return f;
            }
            if (f.getName().equals("id")) {
                byName = f;
            }
        }
        return byName;
    }

    /** Builds an entity from the cursor's current row; a NULL number reads as 0. */
    static <T extends Entity> T load(Class<T> clazz, Cursor c) {
        try {
            T entity = clazz.newInstance();
            for (Field f : fields(clazz)) {
                int i = c.getColumnIndex(column(f));
                Class<?> t = f.getType();
                if (i < 0) {
                    continue;
                } else if (t == String.class) {
                    f.set(entity, c.getString(i));
                } else if (t == Date.class) {
                    f.set(entity, c.isNull(i) ? null : new Date(c.getLong(i)));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(entity, c.getInt(i) != 0);
                } else if (t == long.class || t == Long.class) {
                    f.set(entity, c.getLong(i));
                } else if (t == float.class || t == Float.class) {
                    f.set(entity, c.getFloat(i));
                } else if (t == double.class || t == Double.class) {
                    f.set(entity, c.getDouble(i));
                } else {
                    f.set(entity, c.getInt(i));
                }
            }
            entity.setTransient(false);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
