// Stand-in for ActiveAndroid (com.activeandroid): a SELECT or DELETE on one Model's table with an
// optional where clause (values bound as parameters) and order.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private String[] mArgs;
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /**
     * A later where call replaces the clause and its arguments here, while ActiveAndroid joins
     * clauses with AND and keeps adding arguments.
     */
    public From where(String clause, Object... args) {
        mWhere = clause;
        mArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            mArgs[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /** The matching rows, or null for a DELETE. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String table = "\"" + ActiveAndroid.table(mType) + "\"";
        if (mDelete) {
            ActiveAndroid.getDatabase().delete(table, mWhere, mArgs);
            return null;
        }
        List<T> list = new ArrayList<T>();
        Cursor c = ActiveAndroid.getDatabase().query(table, null, mWhere, mArgs, null, null, mOrderBy);
        try {
            while (c.moveToNext()) {
                list.add((T) ActiveAndroid.load(mType, c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Reads every matching row and keeps the first, where the library limits the query to one row.
     */
    public <T extends Model> T executeSingle() {
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
