package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform: a property of an entity. A reference names the entity it points
 * at; an entry has its own entity type.
 */
public class FieldProp {

    private final String name;

    private final String caption;

    private final String type;

    private final String refEntity;

    private final MainEntityType entryType;

    public FieldProp(String name, String caption, String type, String refEntity, MainEntityType entryType) {
        this.name = name;
        this.caption = caption;
        this.type = type;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public MainEntityType getEntryType() {
        return entryType;
    }
}
