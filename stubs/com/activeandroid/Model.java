// Stand-in for ActiveAndroid (com.activeandroid): a row of a @Table class with an "Id" key; save()
// inserts or updates the @Column fields.
package com.activeandroid;

import android.content.ContentValues;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.Date;

public abstract class Model {
    Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /** The same row: same class and Id; a model not yet saved equals only itself. */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && mId != null) {
            return getClass() == obj.getClass() && mId.equals(((Model) obj).mId);
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : mId.hashCode();
    }

    public final void save() {
        String table = ActiveAndroid.table(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : ActiveAndroid.columns(getClass())) {
                String col = "\"" + f.getAnnotation(Column.class).name() + "\"";
                Object v = f.get(this);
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
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            // A failed insert throws here and no change is announced, whereas ActiveAndroid's save
            // uses insert, which gives -1 on failure, and notifies the content resolver.
            mId = ActiveAndroid.getDatabase().insertOrThrow("\"" + table + "\"", null, values);
        } else {
            ActiveAndroid.getDatabase().update("\"" + table + "\"", values, "Id=?", new String[] { mId.toString() });
        }
    }
}
