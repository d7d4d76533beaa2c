package kd.bos.servicehelper;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: queries on stored records.
 */
public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.query(entityName, filters).isEmpty();
    }
}
