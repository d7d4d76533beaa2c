package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in for the host platform: the filter fields of an entity. A reference gives its number
 * and name ("org.number", "org.name"); entry fields ("entryentity.qty") come only when asked for.
 */
public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType type, boolean includeEntry) {
        List<FilterField> fields = new ArrayList<>();
        addFields(fields, "", type, includeEntry);
        return fields;
    }

    private static void addFields(List<FilterField> fields, String prefix, MainEntityType type, boolean includeEntry) {
        for (FieldProp prop : type.getProperties().values()) {
            String name = prefix + prop.getName();
            if (prop.getEntryType() != null) {
                if (includeEntry) {
                    addFields(fields, name + ".", prop.getEntryType(), false);
                }
            } else if (prop.getRefEntity() != null) {
                fields.add(new FilterField(name + ".number"));
                fields.add(new FilterField(name + ".name"));
            } else if (!"id".equals(prop.getName())) {
                fields.add(new FilterField(name));
            }
        }
    }
}
