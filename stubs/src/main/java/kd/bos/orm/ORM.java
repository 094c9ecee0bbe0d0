// Stand-in for the platform class kd.bos.orm.ORM: queries entity data from the stand-in's H2 tables into a DataSet.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.expr.Expr;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * A query reads the columns that the select list, the filters and the order use (dotted paths through entries
 * and references), flattened to the deepest entry level used (a main row without entries still gives one row),
 * into a DataSet whose fields are named by those paths; then each non-null filter's toString() is applied with
 * the expression language, the rows are ordered, the select list is evaluated and the result is cut to top.
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                                int top) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityName);
        List<String> conds = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                conds.add(f.toString());
            }
        }
        String[] order = orderBys == null || orderBys.trim().isEmpty() ? new String[0] : orderBys.trim().split("\\s*,\\s*");
        Paths paths = new Paths(main);
        Set<String> names = new LinkedHashSet<>(Expr.identifiers(selectFields));
        for (String c : conds) {
            names.addAll(Expr.identifiers(c));
        }
        boolean orderFirst = true;
        Set<String> orderNames = order.length == 0 ? Set.of() : Expr.identifiers(orderBys);
        for (String n : orderNames) {
            orderFirst &= paths.resolves(n);
        }
        if (orderFirst) {
            names.addAll(orderNames);
        }
        DataSet ds = paths.read(algoKey, new ArrayList<>(names));
        for (String c : conds) {
            ds = ds.filter(c);
        }
        if (orderFirst && order.length > 0) {
            ds = ds.orderBy(order);
        }
        ds = ds.select(selectFields);
        if (!orderFirst && order.length > 0) {
            ds = ds.orderBy(order);
        }
        return top > 0 ? ds.top(top) : ds;
    }

    /** Turns dotted property paths of one entity into SQL columns with the joins they need. */
    private static final class Paths {
        private final MainEntityType main;
        private final List<EntryType> chain = new ArrayList<>();
        private final Map<String, String> refAliases = new LinkedHashMap<>();
        private final List<String> refJoins = new ArrayList<>();

        Paths(MainEntityType main) {
            this.main = main;
            DB.ensureTables(main);
        }

        boolean resolves(String path) {
            try {
                column(path, new DataType[1], true);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        /** The SQL column of a path; with dryRun no entry or join is recorded. */
        String column(String path, DataType[] type, boolean dryRun) {
            String[] segs = path.split("\\.");
            DynamicObjectType cur = main;
            String alias = "h";
            boolean inRef = false;
            for (int i = 0; i < segs.length; i++) {
                boolean last = i == segs.length - 1;
                if (last && segs[i].equalsIgnoreCase("id")) {
                    type[0] = cur instanceof MainEntityType && EntityMetadataCache.hasTextId(cur.getName()) ? DataType.StringType
                            : DataType.LongType;
                    return alias + "." + DB.q(cur.getPkColumn());
                }
                DynamicProperty p = cur.getProperty(segs[i]);
                if (p == null) {
                    throw new IllegalArgumentException("entity " + main.getName() + " has no property " + path);
                }
                String kind = p.getKind();
                if ("entry".equals(kind) && !last && !inRef) {
                    EntryType et = (EntryType) p.getItemType();
                    if (!dryRun) {
                        useEntry(et);
                    }
                    alias = "e" + et.getDepth();
                    cur = et;
                } else if ("entry".equals(kind) && !inRef) { // an entry named as a whole reads its row id
                    EntryType et = (EntryType) p.getItemType();
                    if (!dryRun) {
                        useEntry(et);
                    }
                    type[0] = DataType.LongType;
                    return "e" + et.getDepth() + "." + DB.q(et.getPkColumn());
                } else if (last && !"entry".equals(kind)) {
                    type[0] = "basedata".equals(kind) && EntityMetadataCache.hasTextId(p.getRefEntity()) ? DataType.StringType : typeOf(kind);
                    return alias + "." + DB.q(p.getAlias());
                } else if (("basedata".equals(kind) || "flex".equals(kind)) && i == segs.length - 2
                        && segs[i + 1].equalsIgnoreCase("id")) {
                    type[0] = EntityMetadataCache.hasTextId(p.getRefEntity()) ? DataType.StringType : DataType.LongType;
                    return alias + "." + DB.q(p.getAlias());
                } else if ("basedata".equals(kind) || "flex".equals(kind)) {
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                    String key = alias + "." + p.getName();
                    String ra = refAliases.get(key);
                    if (ra == null && !dryRun) {
                        DB.ensureTables(ref);
                        ra = "r" + refAliases.size();
                        refAliases.put(key, ra);
                        refJoins.add(" LEFT JOIN " + DB.q(ref.getAlias()) + " " + ra + " ON " + ra + "." + DB.q("fid") + " = "
                                + alias + "." + DB.q(p.getAlias()));
                    }
                    alias = ra == null ? "r?" : ra;
                    cur = ref;
                    inRef = true;
                } else {
                    throw new IllegalArgumentException("cannot read " + path + " of entity " + main.getName());
                }
            }
            throw new IllegalArgumentException("cannot read " + path + " of entity " + main.getName());
        }

        private void useEntry(EntryType et) {
            List<EntryType> own = new ArrayList<>();
            for (DynamicObjectType t = et; t instanceof EntryType; t = t.getParent()) {
                own.add(0, (EntryType) t);
            }
            for (int i = 0; i < Math.min(own.size(), chain.size()); i++) {
                if (own.get(i) != chain.get(i)) {
                    throw new IllegalArgumentException("entity " + main.getName() + ": cannot read entries "
                            + chain.get(i).getName() + " and " + own.get(i).getName() + " in one query");
                }
            }
            if (own.size() > chain.size()) {
                chain.clear();
                chain.addAll(own);
            }
        }

        DataSet read(String algoKey, List<String> names) {
            Field[] fields = new Field[names.size()];
            StringBuilder cols = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                DataType[] t = new DataType[1];
                cols.append(i > 0 ? ", " : "").append(column(names.get(i), t, false));
                fields[i] = new Field(names.get(i), t[0]);
            }
            StringBuilder sql = new StringBuilder("SELECT ").append(names.isEmpty() ? "1" : cols).append(" FROM ")
                    .append(DB.q(main.getAlias())).append(" h");
            StringBuilder order = new StringBuilder(" ORDER BY h.").append(DB.q("fid"));
            String prev = "h";
            for (EntryType et : chain) {
                String a = "e" + et.getDepth();
                sql.append(" LEFT JOIN ").append(DB.q(et.getAlias())).append(' ').append(a).append(" ON ").append(a).append('.')
                        .append(DB.q(et.getParentColumn())).append(" = ").append(prev).append('.')
                        .append(DB.q(((DynamicObjectType) et.getParent()).getPkColumn()));
                order.append(", ").append(a).append('.').append(DB.q(et.getProperty("seq").getAlias())).append(", ").append(a).append('.')
                        .append(DB.q(et.getPkColumn()));
                prev = a;
            }
            refJoins.forEach(sql::append);
            DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
            for (Object[] row : DB.query(sql.append(order).toString())) {
                b.append(names.isEmpty() ? new Object[0] : row);
            }
            return b.build();
        }

        private static DataType typeOf(String kind) {
            switch (kind) {
                case "integer": return DataType.IntegerType;
                case "long": case "basedata": case "flex": return DataType.LongType;
                case "decimal": return DataType.BigDecimalType;
                case "date": return DataType.TimestampType;
                case "boolean": return DataType.BooleanType;
                default: return DataType.StringType;
            }
        }
    }
}
