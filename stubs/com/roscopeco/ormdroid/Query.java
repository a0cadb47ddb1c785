// Stand-in for ORMDroid (com.roscopeco.ormdroid), with this project's extra finders: builds a SELECT
// on an Entity's table from where/orderBy, binds values as parameters, and loads the rows.
package com.roscopeco.ormdroid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query<T extends Entity> {
    /** A WHERE clause with its bound values. */
    public static class SQLExpression {
        final String sql;
        final List<Object> args;

        SQLExpression(String sql, List<Object> args) {
            this.sql = sql;
            this.args = args;
        }
    }

    private final Class<T> mClass;
    private SQLExpression mWhere;
    private String mOrderBy;
    private int mLimit;

    Query(Class<T> clazz) {
        mClass = clazz;
    }

    public static SQLExpression eql(String column, Object value) {
        return new SQLExpression("\"" + column + "\" = ?", Collections.<Object>singletonList(value));
    }

    public static SQLExpression and(SQLExpression... parts) {
        return join(" AND ", parts);
    }

    public static SQLExpression or(SQLExpression... parts) {
        return join(" OR ", parts);
    }

    private static SQLExpression join(String op, SQLExpression[] parts) {
        StringBuilder sql = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (SQLExpression p : parts) {
            sql.append(sql.length() == 0 ? "(" : op).append(p.sql);
            args.addAll(p.args);
        }
        return new SQLExpression(sql.append(')').toString(), args);
    }

    public Query<T> where(SQLExpression where) {
        mWhere = where;
        return this;
    }

    public Query<T> orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public T execute() {
        mLimit = 1;
        List<T> list = executeMulti();
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> executeMulti() {
        String sql = "SELECT * FROM " + Entity.table(mClass);
        String[] args = new String[0];
        if (mWhere != null) {
            sql += " WHERE " + mWhere.sql;
            args = new String[mWhere.args.size()];
            for (int i = 0; i < args.length; i++) {
                Object v = mWhere.args.get(i);
                args[i] = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v);
            }
        }
        if (mOrderBy != null) {
            sql += " ORDER BY " + mOrderBy;
        }
        if (mLimit > 0) {
            sql += " LIMIT " + mLimit;
        }
        List<T> list = new ArrayList<T>();
        Cursor c = Entity.sDb.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                list.add(Entity.load(mClass, c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The newest 200 rows (id descending) matching the current where clause. */
    public List<T> execute200OrderByIdDesc() {
        mLimit = 200;
        return orderBy("id DESC").executeMulti();
    }

    /** The risks of one SJA in their sort order. */
    public List<T> executeOrderBySort(int sjaId) {
        return where(eql("sja_id", sjaId)).orderBy("sort").executeMulti();
    }

    /** The checkpoints of one IA report in their sort order. */
    public List<T> executeCheckpointOrderBySort(int aiId) {
        return where(eql("ai_id", aiId)).orderBy("sort").executeMulti();
    }

    public void deleteAll() {
        Entity.sDb.delete(Entity.table(mClass), null, null);
    }
}
