package kd.bos.servicehelper.operation;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: deletes stored records.
 */
public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        DataStore.delete(entityName, filters);
    }
}
