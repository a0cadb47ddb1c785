// Stand-in for ActiveAndroid (com.activeandroid): opens the database and creates a Model's table
// (an "Id" key plus one column per @Column field) on first use.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ActiveAndroid {
    private static SQLiteDatabase sDb;

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        // No table is created here; ActiveAndroid's own initialize reads its configuration and
        // creates the tables of all models when the database is first made.
        sDb = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
    }

    public static SQLiteDatabase getDatabase() {
        return sDb;
    }

    /** The table of a Model class, created if missing. */
    public static String table(Class<? extends Model> type) {
        String table = type.getAnnotation(Table.class).name();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table
                + "\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columns(type)) {
            Class<?> t = f.getType();
            sql.append(", \"").append(f.getAnnotation(Column.class).name()).append(t == String.class ? "\" TEXT"
                    : t == float.class || t == double.class || t == Float.class || t == Double.class ? "\" REAL" : "\" INTEGER");
        }
        sDb.execSQL(sql.append(')').toString());
        return table;
    }

    /** The @Column fields of a Model class and its superclasses. */
    public static List<Field> columns(Class<?> type) {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    /** Builds a model from the cursor's current row. */
    public static <T extends Model> T load(Class<T> type, Cursor c) {
        try {
            T model = type.newInstance();
            model.mId = c.getLong(c.getColumnIndexOrThrow("Id"));
            for (Field f : columns(type)) {
                int i = c.getColumnIndexOrThrow(f.getAnnotation(Column.class).name());
                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(model, c.getString(i));
                } else if (t == Date.class) {
                    f.set(model, c.isNull(i) ? null : new Date(c.getLong(i)));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(model, c.getInt(i) != 0);
                } else if (t == long.class || t == Long.class) {
                    f.set(model, c.getLong(i));
                } else if (t == float.class || t == Float.class) {
                    f.set(model, c.getFloat(i));
                } else if (t == double.class || t == Double.class) {
                    f.set(model, c.getDouble(i));
                } else {
                    // Any other field type is read as an int in this stub, while ActiveAndroid
                    // itself also loads Model references, enums and types with a registered
                    // serializer.
                    f.set(model, c.getInt(i));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
