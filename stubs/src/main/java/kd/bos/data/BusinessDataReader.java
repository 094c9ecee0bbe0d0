// Stand-in for the platform class kd.bos.data.BusinessDataReader: reads data objects from the stand-in's tables and fills in references.
package kd.bos.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class BusinessDataReader {
    /** Loads the referenced object of every base data field whose {@code <field>_id} is set. */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
        Map<String, DynamicObject> cache = new HashMap<>();
        for (DynamicObject o : objects) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof BasedataProp) {
                    Object id = o.get(p.getName() + "_id");
                    if (id != null && !"0".equals(id.toString())) {
                        o.set(p.getName(), read(EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()), id, cache));
                        o.set(p.getName() + "_id", id);
                    }
                }
            }
        }
    }

    /** The object of that entity and id with its entries and loaded references, or null (stand-in only). */
    public static DynamicObject read(String entityName, Object pk) {
        return read(EntityMetadataCache.getDataEntityType(entityName), pk, new HashMap<>());
    }

    private static DynamicObject read(MainEntityType t, Object pk, Map<String, DynamicObject> cache) {
        String key = t.getName() + "#" + pk;
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        DB.ensureTables(t);
        List<DynamicObject> found = readLevel(t, t, "fid", pk, cache, key);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The rows of one level whose column {@code by} equals value, as objects of that level. */
    private static List<DynamicObject> readLevel(MainEntityType main, DynamicObjectType level, String by, Object value,
                                                 Map<String, DynamicObject> cache, String cacheKey) {
        List<DynamicProperty> cols = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(DB.q(level.getPkColumn()));
        for (IDataEntityProperty p : level.getProperties()) {
            if (!"entry".equals(((DynamicProperty) p).getKind())) {
                cols.add((DynamicProperty) p);
                sql.append(", ").append(DB.q(p.getAlias()));
            }
        }
        sql.append(" FROM ").append(DB.q(level.getAlias())).append(" WHERE ").append(DB.q(by)).append(" = ?");
        if (level instanceof EntryType) {
            sql.append(" ORDER BY ").append(DB.q(level.getProperty("seq").getAlias())).append(", ").append(DB.q(level.getPkColumn()));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] row : DB.query(sql.toString(), value)) {
            DynamicObject o = new DynamicObject(level);
            if (cacheKey != null) {
                cache.put(cacheKey, o);
            }
            o.set("id", row[0]);
            for (int i = 0; i < cols.size(); i++) {
                DynamicProperty p = cols.get(i);
                Object v = row[i + 1];
                if (p instanceof BasedataProp && EntityMetadataCache.hasTextId(p.getRefEntity())) {
                    String id = v == null ? "" : v.toString();
                    o.set(p.getName(), id.isEmpty() ? null : read(EntityMetadataCache.getDataEntityType(p.getRefEntity()), id, cache));
                    o.set(p.getName() + "_id", id);
                } else if (p instanceof BasedataProp) {
                    long id = v == null ? 0L : ((Number) v).longValue();
                    DynamicObject ref = id == 0L ? null : read(EntityMetadataCache.getDataEntityType(p.getRefEntity()), id, cache);
                    o.set(p.getName(), ref);
                    o.set(p.getName() + "_id", id);
                } else if ("mulbasedata".equals(p.getKind())) {
                    DynamicObjectCollection items = o.getDynamicObjectCollection(p.getName());
                    for (String id : String.valueOf(v == null ? "" : v).split(",")) {
                        if (!id.trim().isEmpty()) {
                            DynamicObject item = items.addNew();
                            item.set("fbasedataid_id", Long.valueOf(id.trim()));
                            item.set("fbasedataid", read(EntityMetadataCache.getDataEntityType(p.getRefEntity()), Long.valueOf(id.trim()), cache));
                        }
                    }
                } else {
                    o.set(p.getName(), v);
                }
            }
            for (IDataEntityProperty p : level.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if ("entry".equals(dp.getKind())) {
                    EntryType et = (EntryType) dp.getItemType();
                    o.getDynamicObjectCollection(dp.getName()).addAll(readLevel(main, et, et.getParentColumn(), row[0], cache, null));
                }
            }
            out.add(o);
        }
        return out;
    }
}
