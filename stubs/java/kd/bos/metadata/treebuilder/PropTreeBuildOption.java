package kd.bos.metadata.treebuilder;

import java.util.Set;

/**
 * Stand-in for the host platform: what a property tree holds: only fields of the property class.
 */
public class PropTreeBuildOption {

    private final Class<?> propClass;

    public PropTreeBuildOption(Set<String> selectedEntities, Class<?> propClass) {
        this.propClass = propClass;
    }

    public Class<?> getPropClass() {
        return propClass;
    }
}
