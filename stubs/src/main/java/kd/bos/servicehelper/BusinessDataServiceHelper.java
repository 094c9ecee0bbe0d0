// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads whole data objects (entries, loaded references) and makes new ones.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The object with that id (every field, entries and loaded references), or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataReader.read(entityName, pk);
    }

    /** As loadSingle(pk, entityName): every property is loaded, so the select list is a subset of what is read. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // The select list is ignored here, unlike the platform, which reads only the listed
        // properties.
        return BusinessDataReader.read(entityName, pk);
    }

    /** The first object (by id) that matches the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        try (DataSet ds = ORM.create().queryDataSet(BusinessDataServiceHelper.class.getName(), entityName, "id", filters,
                "id", 1)) {
            return ds.hasNext() ? BusinessDataReader.read(entityName, ds.next().get(0)) : null;
        }
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
