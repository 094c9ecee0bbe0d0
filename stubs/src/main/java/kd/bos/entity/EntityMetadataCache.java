// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: reads entity metadata from metadata/<name>.json on the class path.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * File form: {"name", "displayName", "kind": "bill"?, "table"?, "dbRoute"?, "idType": "text"?, "fields": {name: type | {"type",
 * "displayName", "mustInput", "column", "displayProp", "baseProperty"}}, "entries": {name: {"table"?, "fields",
 * "entries"}}}. Types: text, integer, long, decimal, date, boolean, basedata:e, mulbasedata:e, flex:e.
 */
public class EntityMetadataCache {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JsonNode> JSON = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = TYPES.get(name);
        if (t == null) {
            JsonNode json = getMetadataJson(name);
            if (json == null) {
                throw new IllegalArgumentException("no metadata for entity " + name + " (metadata/" + name + ".json)");
            }
            t = build(name, json);
            TYPES.put(name, t);
        }
        return t;
    }

    /** The raw metadata file of an entity or form, or null when there is none. */
    public static JsonNode getMetadataJson(String name) {
        JsonNode n = JSON.get(name);
        if (n == null) {
            try (InputStream in = loader().getResourceAsStream("metadata/" + name + ".json")) {
                if (in == null) {
                    return null;
                }
                n = MAPPER.readTree(in);
            } catch (IOException e) {
                throw new IllegalStateException("bad metadata file metadata/" + name + ".json: " + e.getMessage(), e);
            }
            JSON.put(name, n);
        }
        return n;
    }

    /** Whether the entity's ids are text ("idType": "text", e.g. the entity-object base data) (stand-in only). */
    public static boolean hasTextId(String name) {
        JsonNode json = name == null ? null : getMetadataJson(name);
        return json != null && "text".equals(json.path("idType").asText());
    }

    /** The names of every metadata file on the class path (stand-in only). */
    public static TreeSet<String> allNames() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = loader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    for (String f : files == null ? new String[0] : files) {
                        if (f.endsWith(".json")) {
                            names.add(f.substring(0, f.length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> es = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (es.hasMoreElements()) {
                        String e = es.nextElement().getName();
                        if (e.startsWith("metadata/") && e.endsWith(".json") && e.indexOf('/', 9) < 0) {
                            names.add(e.substring(9, e.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata files", e);
        }
        return names;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : EntityMetadataCache.class.getClassLoader();
    }

    private static MainEntityType build(String name, JsonNode json) {
        boolean bill = "bill".equals(json.path("kind").asText()) || json.path("fields").has("billno");
        MainEntityType t = bill ? new BillEntityType(name) : new MainEntityType(name);
        t.setDisplayName(new LocaleString(json.path("displayName").asText(name)));
        t.setAlias(json.path("table").asText("t_" + name));
        if (json.has("dbRoute")) {
            t.setDBRouteKey(json.get("dbRoute").asText());
        }
        fill(t, t, json, 0);
        return t;
    }

    private static void fill(MainEntityType main, DynamicObjectType level, JsonNode json, int depth) {
        for (Iterator<Map.Entry<String, JsonNode>> it = json.path("fields").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            level.addProperty(field(f.getKey(), f.getValue()));
        }
        if (depth > 0 && level.getProperty("seq") == null) {
            level.addProperty(new FieldProp("seq", "integer", null, "seq", "fseq", false));
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = json.path("entries").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            EntryType entry = new EntryType(e.getKey(), depth + 1);
            entry.setDisplayName(new LocaleString(e.getValue().path("displayName").asText(e.getKey())));
            entry.setAlias(e.getValue().path("table").asText("t_" + main.getName() + "_" + e.getKey()));
            main.registerEntry(entry, level);
            level.addProperty(new EntryProp(e.getKey(), entry));
            fill(main, entry, e.getValue(), depth + 1);
        }
    }

    private static DynamicProperty field(String name, JsonNode spec) {
        String type = spec.isTextual() ? spec.asText() : spec.path("type").asText("text");
        String kind = type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
        String ref = type.contains(":") ? type.substring(type.indexOf(':') + 1) : null;
        String display = spec.path("displayName").asText(name);
        String column = spec.path("column").asText("f" + name);
        boolean must = spec.path("mustInput").asBoolean(false);
        String displayProp = spec.has("displayProp") ? spec.get("displayProp").asText() : null;
        switch (kind) {
            case "basedata":
                return new BasedataProp(name, kind, ref, display, column, must, displayProp);
            case "flex":
                return new FlexProp(name, ref, display, column, must, displayProp, spec.path("baseProperty").asText(null));
            case "mulbasedata":
                return new MulBasedataProp(name, kind, ref, display, column, must);
            case "text": case "integer": case "long": case "decimal": case "date": case "boolean":
                return new FieldProp(name, kind, null, display, column, must);
            default:
                throw new IllegalArgumentException("unknown field type '" + type + "' of field " + name);
        }
    }
}
