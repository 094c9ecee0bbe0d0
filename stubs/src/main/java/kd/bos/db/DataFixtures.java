// Stand-in for the platform class kd.bos.db.DataFixtures: the platform's data loading; loads JSON test/example data, in entity terms, into the H2 tables.
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Fixture: {"<entity>": [{"id": 1, "<field>": value, "<entry>": [{"id": 11, ...,"<subentry>": [...]}]}], ...}.
 * References are ids, mulbasedata a list of ids, dates text ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"), booleans
 * true/false. A missing id is generated (from 900000001 on); an entry row's seq defaults to its position (1..n);
 * fields left out keep the column default. An unknown field name is an error.
 */
public final class DataFixtures {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final AtomicLong NEXT_ID = new AtomicLong(900000000L);

    private DataFixtures() {
    }

    /** Loads a fixture from the class path (resource name) or, failing that, from a file path. */
    public static void load(String resourceOrPath) {
        JsonNode root;
        try (InputStream in = DataFixtures.class.getClassLoader().getResourceAsStream(resourceOrPath.replaceFirst("^/", ""))) {
            if (in != null) {
                root = MAPPER.readTree(in);
            } else if (new File(resourceOrPath).isFile()) {
                root = MAPPER.readTree(Files.readAllBytes(new File(resourceOrPath).toPath()));
            } else {
                throw new IllegalArgumentException("fixture not found: " + resourceOrPath);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("bad fixture " + resourceOrPath + ": " + e.getMessage(), e);
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            MainEntityType type = EntityMetadataCache.getDataEntityType(e.getKey());
            DB.ensureTables(type);
            for (JsonNode row : e.getValue()) {
                insert(type, row, null, 0);
            }
        }
    }

    /** Empties every table. */
    public static void clear() {
        DB.clearAll();
    }

    private static void insert(DynamicObjectType level, JsonNode row, Object parentId, int seq) {
        boolean textId = !(level instanceof EntryType) && EntityMetadataCache.hasTextId(level.getName());
        Object id = row.hasNonNull("id") ? (textId ? row.get("id").asText() : (Object) row.get("id").asLong()) : NEXT_ID.incrementAndGet();
        List<String> cols = new ArrayList<>(List.of(level.getPkColumn()));
        List<Object> vals = new ArrayList<>(List.of(id));
        if (level instanceof EntryType) {
            cols.add(((EntryType) level).getParentColumn());
            vals.add(parentId);
            if (!row.has("seq")) {
                cols.add(level.getProperty("seq").getAlias());
                vals.add(seq);
            }
        }
        List<Runnable> entries = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = row.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            if (f.getKey().equals("id")) {
                continue;
            }
            DynamicProperty p = level.getProperty(f.getKey());
            if (p == null) {
                throw new IllegalArgumentException("fixture: " + level.getName() + " has no field " + f.getKey());
            }
            if ("entry".equals(p.getKind())) {
                entries.add(() -> {
                    int i = 0;
                    for (JsonNode r : f.getValue()) {
                        insert(p.getItemType(), r, id, ++i);
                    }
                });
            } else {
                cols.add(p.getAlias());
                vals.add(value(p, f.getValue()));
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(DB.q(level.getAlias())).append(" (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(DB.q(cols.get(i)));
        }
        sql.append(") VALUES (").append("?, ".repeat(cols.size() - 1)).append("?)");
        DB.executeBatch(null, sql.toString(), List.<Object[]>of(vals.toArray()));
        entries.forEach(Runnable::run);
    }

    private static Object value(DynamicProperty p, JsonNode v) {
        if (v.isNull()) {
            return "date".equals(p.getKind()) ? null : p.getDefaultValue();
        }
        switch (p.getKind()) {
            case "integer": return v.asInt();
            case "basedata":
                if (EntityMetadataCache.hasTextId(p.getRefEntity())) {
                    return v.isObject() ? v.path("id").asText() : v.asText();
                }
                return v.isObject() ? v.path("id").asLong() : v.asLong();
            case "long": case "flex": return v.isObject() ? v.path("id").asLong() : v.asLong();
            case "decimal": return new BigDecimal(v.asText());
            case "boolean": return v.isBoolean() ? v.asBoolean() : "1".equals(v.asText()) || "true".equalsIgnoreCase(v.asText());
            case "date": return date(v.asText());
            case "mulbasedata":
                List<String> ids = new ArrayList<>();
                v.forEach(x -> ids.add(x.asText()));
                return v.isArray() ? String.join(",", ids) : v.asText();
            default: return v.asText();
        }
    }

    private static Timestamp date(String s) {
        String t = s.trim().replace('T', ' ');
        try {
            return new Timestamp(new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("fixture: bad date " + s, e);
        }
    }
}
