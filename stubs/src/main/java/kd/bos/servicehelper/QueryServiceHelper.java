// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper: entity queries as a DataSet or as plain objects read by the select names.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /** One object per row, holding each select name (alias, or the path as written) with its value. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                                int top) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        try (DataSet ds = ORM.create().queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters,
                orderBys, top)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject o = result.addNew();
                for (int i = 0; i < names.length; i++) {
                    o.set(names[i], row.get(i));
                }
            }
        }
        return result;
    }

    /** The first row of the query, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
