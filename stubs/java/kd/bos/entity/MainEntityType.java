package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.OrgProp;

/**
 * Stand-in for the host platform: the metadata of an entity (or of one of its entries), read from
 * its definition in an entities file. A field is given as "text", "long", "decimal", "boolean",
 * "date", "ref:entity" or "org:entity", or as {"type": ..., "caption": ...}; an entry as
 * {"caption": ..., "fields": {...}}. Each entity and entry row has an "id".
 */
public class MainEntityType {

    private final String name;

    private final JSONObject definition;

    private final Map<String, FieldProp> properties = new LinkedHashMap<>();

    public MainEntityType(String name, JSONObject definition) {
        this.name = name;
        this.definition = definition;
        properties.put("id", new FieldProp("id", null, "long", null, null));
        definition.getJSONObject("fields").forEach((key, spec) -> properties.put(key, createProperty(key, spec)));
    }

    private static FieldProp createProperty(String key, Object spec) {
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec;
        String caption = spec instanceof JSONObject ? ((JSONObject) spec).getString("caption") : null;
        if (type == null) {
            return new FieldProp(key, caption, "entry", null, new MainEntityType(key, (JSONObject) spec));
        }
        String[] parts = type.split(":");
        if ("org".equals(parts[0])) {
            return new OrgProp(key, caption, parts[1]);
        }
        return new FieldProp(key, caption, parts[0], parts.length > 1 ? parts[1] : null, null);
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return definition.getString("caption");
    }

    public Map<String, FieldProp> getProperties() {
        return properties;
    }

    /** The registered operation: {"type": "save" or "donothing", "plugins": [class names]}. */
    public JSONObject getOperation(String key) {
        JSONObject operations = definition.getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(key);
    }

    /** The form items of a kind ("buttons", "labels") as key -> name. */
    public JSONObject getFormItems(String kind) {
        JSONObject items = definition.getJSONObject(kind);
        return items == null ? new JSONObject() : items;
    }
}
