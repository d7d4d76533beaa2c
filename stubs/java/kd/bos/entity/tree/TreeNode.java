package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: a node of a tree, with an id and a text.
 */
public class TreeNode {

    private final String id;

    private final String text;

    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public String getText() {
        return text;
    }

    /** This node or the first below it with the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        List<String> path = getChildPath(nodeId);
        if (path == null) {
            return null;
        }
        TreeNode node = this;
        for (String step : path.subList(1, path.size())) {
            node = node.children.stream().filter(c -> c.id.equals(step)).findFirst().get();
        }
        return node;
    }

    /** The ids from this node down to the node with the id, or null when there is none. */
    public List<String> getChildPath(String nodeId) {
        if (id.equals(nodeId)) {
            List<String> path = new ArrayList<>();
            path.add(id);
            return path;
        }
        for (TreeNode child : children) {
            List<String> path = child.getChildPath(nodeId);
            if (path != null) {
                path.add(0, id);
                return path;
            }
        }
        return null;
    }
}
