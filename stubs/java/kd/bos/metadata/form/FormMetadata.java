package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in for the host platform: the form of an entity: its fields (entry fields too), buttons
 * and labels.
 */
public class FormMetadata {

    private final List<ControlAp> items = new ArrayList<>();

    public FormMetadata(MainEntityType type) {
        addFields(type);
        type.getFormItems("buttons").forEach((key, name) -> items.add(new ControlAp(key, (String) name, "button")));
        type.getFormItems("labels").forEach((key, name) -> items.add(new ControlAp(key, (String) name, "label")));
    }

    private void addFields(MainEntityType type) {
        for (FieldProp prop : type.getProperties().values()) {
            if (prop.getEntryType() != null) {
                addFields(prop.getEntryType());
            } else if (prop.getCaption() != null) {
                items.add(new ControlAp(prop.getName(), prop.getCaption(), "field"));
            }
        }
    }

    public List<ControlAp> getItems() {
        return items;
    }
}
