/*
 * Stand-in for LitePal's org.litepal.crud.ClusterQuery (LitePal is served by no registry): the
 * chained where/order/limit/offset query that DataSupport's static methods start, run on SQLite
 * by find.
 */
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {

    String[] conditions;
    String orderBy;
    private int limit = -1;
    private int offset = -1;

    ClusterQuery() {
    }

    public ClusterQuery order(String column) {
        orderBy = column;
        return this;
    }

    public ClusterQuery limit(int value) {
        limit = value;
        return this;
    }

    public ClusterQuery offset(int value) {
        offset = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return find(modelClass, false);
    }

    /**
     * @param isEager also load the models that each row links to
     */
    public <T> List<T> find(Class<T> modelClass, boolean isEager) {
        String limitClause = null;
        if (offset > 0) {
            limitClause = offset + "," + limit;
        } else if (limit >= 0) {
            limitClause = String.valueOf(limit);
        }
        return DataSupport.query(modelClass, conditions, orderBy, limitClause, isEager);
    }
}
