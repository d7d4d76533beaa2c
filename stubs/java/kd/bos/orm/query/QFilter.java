package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform: a condition on a property path, with "=", "!=" or "in". It
 * compares as a database would: a reference by its id, a number equal to its string; a path
 * through an entry matches when any row does.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Whether the record meets the condition. */
    public boolean test(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        collect(record, property.split("\\."), 0, found);
        Collection<?> wanted = "in".equals(cp) ? toCollection(value) : Arrays.asList(value);
        boolean any = found.stream().anyMatch(v -> wanted.stream().anyMatch(w -> same(v, w)));
        return "!=".equals(cp) ? !any : any;
    }

    private static Collection<?> toCollection(Object value) {
        return value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
    }

    private static void collect(Object node, String[] path, int index, List<Object> found) {
        if (node instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) node).forEach(row -> collect(row, path, index, found));
        } else if (index == path.length) {
            found.add(node);
        } else if (node instanceof DynamicObject) {
            collect(((DynamicObject) node).get(path[index]), path, index + 1, found);
        }
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(String.valueOf(pk(a)), String.valueOf(pk(b)));
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
