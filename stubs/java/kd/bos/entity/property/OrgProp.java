package kd.bos.entity.property;

/**
 * Stand-in for the host platform: a reference to an organisation.
 */
public class OrgProp extends FieldProp {

    public OrgProp(String name, String caption, String refEntity) {
        super(name, caption, "org", refEntity, null);
    }
}
