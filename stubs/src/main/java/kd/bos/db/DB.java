// Stand-in for the platform class kd.bos.db.DB: runs SQL on the stand-in's in-memory H2 database, whose tables follow the entity metadata.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Tables: main level t_<entity> keyed fid; entry t_<entity>_<entry> keyed fentryid with parent fid; sub-entry
 * keyed fdetailid with parent fentryid; column f<field> (metadata "table"/"column" override). Numbers and
 * references default to 0, text to '', dates to null. The tables of every metadata file are made on first use.
 */
public final class DB {
    private static Connection conn;
    private static final Set<String> TABLES = new LinkedHashSet<>();

    private DB() {
    }

    /**
     * The route argument is ignored, so every batch runs on the one in-memory H2 connection,
     * whereas the platform's DB runs it on the database that the route names.
     */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, jdbcValue(row[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs a query with parameters and returns its rows (stand-in only). */
    public static synchronized List<Object[]> query(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbcValue(params[i]));
            }
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] r = new Object[n];
                    for (int i = 0; i < n; i++) {
                        r[i] = readValue(rs.getObject(i + 1));
                    }
                    rows.add(r);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** Empties every table the stand-in made (stand-in only). */
    public static synchronized void clearAll() {
        try (Statement st = connection().createStatement()) {
            for (String t : TABLES) {
                st.execute("DELETE FROM " + q(t));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the tables of an entity (and its entries) if they are not there yet (stand-in only). */
    public static synchronized void ensureTables(MainEntityType type) {
        connection();
        for (EntityType level : type.getAllEntities().values()) {
            if (TABLES.contains(level.getAlias().toLowerCase())) {
                continue;
            }
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(level.getAlias())).append(" (")
                    .append(q(level.getPkColumn()))
                    .append(level == type && EntityMetadataCache.hasTextId(type.getName()) ? " VARCHAR PRIMARY KEY" : " BIGINT PRIMARY KEY");
            if (level instanceof EntryType) {
                sql.append(", ").append(q(((EntryType) level).getParentColumn())).append(" BIGINT DEFAULT 0");
            }
            for (IDataEntityProperty p : level.getProperties()) {
                String ddl = columnType((DynamicProperty) p);
                if (ddl != null) {
                    sql.append(", ").append(q(p.getAlias())).append(' ').append(ddl);
                }
            }
            try (Statement st = conn.createStatement()) {
                st.execute(sql.append(')').toString());
            } catch (SQLException e) {
                throw new IllegalStateException("cannot create table of " + type.getName() + ": " + e.getMessage(), e);
            }
            TABLES.add(level.getAlias().toLowerCase());
        }
    }

    private static String columnType(DynamicProperty p) {
        if ("basedata".equals(p.getKind()) && EntityMetadataCache.hasTextId(p.getRefEntity())) {
            return "VARCHAR DEFAULT ''";
        }
        switch (p.getKind()) {
            case "text": case "mulbasedata": return "VARCHAR DEFAULT ''";
            case "integer": return "INT DEFAULT 0";
            case "long": case "basedata": case "flex": return "BIGINT DEFAULT 0";
            case "decimal": return "DECIMAL(38,10) DEFAULT 0";
            case "date": return "TIMESTAMP";
            case "boolean": return "BOOLEAN DEFAULT FALSE";
            default: return null;
        }
    }

    /** A quoted (upper-case) SQL name (stand-in only). */
    public static String q(String name) {
        return '"' + name.toUpperCase() + '"';
    }

    private static Connection connection() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:bos_standin;DB_CLOSE_DELAY=-1");
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open the H2 database", e);
            }
            for (String name : EntityMetadataCache.allNames()) {
                try {
                    ensureTables(EntityMetadataCache.getDataEntityType(name));
                } catch (RuntimeException e) {
                    // a broken or non-entity file fails when it is used, not here
                }
            }
        }
        return conn;
    }

    private static Object jdbcValue(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static Object readValue(Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
            return b.scale() < 0 ? b.setScale(0) : b;
        }
        return v;
    }
}
