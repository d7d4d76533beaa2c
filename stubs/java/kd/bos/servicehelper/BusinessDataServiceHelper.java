package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: loads records (each load a fresh copy) and makes new ones. The
 * selected properties are not narrowed: every field is loaded.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return Arrays.stream(pks).map(pk -> DataStore.load(type.getName(), pk)).filter(Objects::nonNull)
            .toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, filters).stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
