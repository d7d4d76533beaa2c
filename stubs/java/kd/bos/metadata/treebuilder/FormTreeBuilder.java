package kd.bos.metadata.treebuilder;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

/**
 * Stand-in for the host platform: the property tree of an entity. The root's id is the entity
 * number; the header fields hang under a "billhead" node and each entry's fields under the entry,
 * so a path reads [entity, billhead, org] or [entity, entryentity, qty].
 */
public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(type.getName(), type.getCaption());
        TreeNode head = new TreeNode("billhead", "单据头");
        root.addChild(head);
        for (FieldProp prop : type.getProperties().values()) {
            if (prop.getEntryType() != null) {
                TreeNode entry = new TreeNode(prop.getName(), prop.getCaption());
                addFields(entry, prop.getEntryType(), option);
                root.addChild(entry);
            }
        }
        addFields(head, type, option);
        return root;
    }

    private static void addFields(TreeNode parent, MainEntityType type, PropTreeBuildOption option) {
        for (FieldProp prop : type.getProperties().values()) {
            if (prop.getEntryType() == null && !"id".equals(prop.getName())
                && (option == null || option.getPropClass().isInstance(prop))) {
                parent.addChild(new TreeNode(prop.getName(), prop.getCaption()));
            }
        }
    }
}
