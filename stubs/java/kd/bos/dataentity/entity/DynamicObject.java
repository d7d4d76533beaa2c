package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform: one record (or entry row) of an entity, its values by property
 * name. A dotted path such as "samplelib.id" goes through references.
 */
public class DynamicObject {

    private final MainEntityType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        type.getProperties().forEach((name, prop) -> {
            if (prop.getEntryType() != null) {
                values.put(name, new DynamicObjectCollection());
            }
        });
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            checkProperty(path);
            return values.get(path);
        }
        DynamicObject ref = getDynamicObject(path.substring(0, dot));
        return ref == null ? null : ref.get(path.substring(dot + 1));
    }

    public void set(String name, Object value) {
        checkProperty(name);
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    public Object getPkValue() {
        return get("id");
    }

    private void checkProperty(String name) {
        if (type.getProperties().get(name) == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
    }
}
