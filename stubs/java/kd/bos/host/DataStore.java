package kd.bos.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database. It keeps the records of every entity in memory, read
 * from and written back to a JSON data file: each entity name holds its stored records, and
 * "forms" holds records open on pages and not stored yet. A stored reference is the id of the
 * record it points at; ids are 64-bit values beyond the int range.
 */
public final class DataStore {

    private static Map<String, Map<Long, JSONObject>> tables = new LinkedHashMap<>();

    private static Map<String, Map<Long, JSONObject>> forms = new LinkedHashMap<>();

    private static long lastId = 1_000_000_000_000L;

    private DataStore() {
    }

    public static void open(Path file) throws IOException {
        tables = new LinkedHashMap<>();
        forms = new LinkedHashMap<>();
        JSONObject root = JSON.parseObject(Files.readString(file), Feature.OrderedField);
        root.forEach((name, records) -> {
            if ("forms".equals(name)) {
                ((JSONObject) records).forEach((entity, pageRecords) -> fill(forms, entity, (JSONArray) pageRecords));
            } else {
                fill(tables, name, (JSONArray) records);
            }
        });
    }

    private static void fill(Map<String, Map<Long, JSONObject>> target, String entity, JSONArray records) {
        for (Object record : records) {
            long id = ((JSONObject) record).getLongValue("id");
            lastId = Math.max(lastId, id);
            target.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, (JSONObject) record);
        }
    }

    public static void write(Path file) throws IOException {
        JSONObject root = new JSONObject(true);
        tables.forEach((entity, records) -> root.put(entity, new ArrayList<>(records.values())));
        JSONObject pages = new JSONObject(true);
        forms.forEach((entity, records) -> pages.put(entity, new ArrayList<>(records.values())));
        root.put("forms", pages);
        Files.writeString(file, JSON.toJSONString(root, SerializerFeature.PrettyFormat,
            SerializerFeature.WriteDateUseDateFormat) + "\n");
    }

    /** A copy of what is stored, to go back to when a transaction fails. */
    public static List<Map<String, Map<Long, JSONObject>>> snapshot() {
        // Only the maps are copied and the JSONObject records in them are shared, so a restore
        // brings back which records are stored and under which ids, not edits made inside a stored
        // JSONObject.
        return Arrays.asList(copy(tables), copy(forms));
    }

    public static void restore(List<Map<String, Map<Long, JSONObject>>> snapshot) {
        tables = snapshot.get(0);
        forms = snapshot.get(1);
    }

    private static Map<String, Map<Long, JSONObject>> copy(Map<String, Map<Long, JSONObject>> source) {
        Map<String, Map<Long, JSONObject>> copy = new LinkedHashMap<>();
        source.forEach((entity, records) -> copy.put(entity, new LinkedHashMap<>(records)));
        return copy;
    }

    private static Map<Long, JSONObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A stored record, or null. */
    public static DynamicObject load(String entity, Object pk) {
        JSONObject raw = table(entity).get(TypeUtils.castToLong(pk));
        return raw == null ? null : toObject(EntityMetadataCache.getDataEntityType(entity), raw);
    }

    /** A record open on a page, else a stored one, or null. */
    public static DynamicObject find(String entity, Object pk) {
        JSONObject raw = forms.getOrDefault(entity, Map.of()).get(TypeUtils.castToLong(pk));
        return raw == null ? load(entity, pk) : toObject(EntityMetadataCache.getDataEntityType(entity), raw);
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // Every stored record is converted and each filter is tested on it in memory, where a
        // database would select the matching rows itself; records open on pages are not searched
        // here.
        return table(entity).values().stream().map(raw -> toObject(type, raw))
            .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
            .collect(Collectors.toList());
    }

    public static void save(DynamicObject record) {
        String entity = record.getDataEntityType().getName();
        JSONObject raw = toRaw(record);
        table(entity).put(raw.getLong("id"), raw);
        forms.getOrDefault(entity, new LinkedHashMap<>()).remove(raw.getLong("id"));
    }

    public static void delete(String entity, QFilter[] filters) {
        query(entity, filters).forEach(record -> table(entity).remove(TypeUtils.castToLong(record.getPkValue())));
    }

    private static DynamicObject toObject(MainEntityType type, Map<?, ?> raw) {
        DynamicObject record = new DynamicObject(type);
        for (FieldProp prop : type.getProperties().values()) {
            Object value = raw.get(prop.getName());
            if (prop.getEntryType() != null) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(prop.getName());
                if (value != null) {
                    ((List<?>) value).forEach(row -> rows.add(toObject(prop.getEntryType(), (Map<?, ?>) row)));
                }
            } else if (value != null) {
                record.set(prop.getName(), convert(prop, value));
            }
        }
        return record;
    }

    private static Object convert(FieldProp prop, Object value) {
        switch (prop.getType()) {
            case "text":
                return value.toString();
            case "long":
                return TypeUtils.castToLong(value);
            case "decimal":
                return TypeUtils.castToBigDecimal(value);
            case "boolean":
                return TypeUtils.castToBoolean(value);
            case "date":
                return TypeUtils.castToDate(value);
            default:
                return load(prop.getRefEntity(), value);
        }
    }

    private static JSONObject toRaw(DynamicObject record) {
        // A record whose id is 0 gets the next id above the largest one read from the data file or
        // given out before, since open raises lastId for every record it loads.
        if (record.getLong("id") == 0) {
            record.set("id", ++lastId);
        }
        JSONObject raw = new JSONObject(true);
        for (FieldProp prop : record.getDataEntityType().getProperties().values()) {
            Object value = record.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toRaw(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            raw.put(prop.getName(), value);
        }
        return raw;
    }
}
