/*
 * Tree node built from a flat list: id, sortIndex and parentId are given at construction, while
 * parent and children are filled in later by TreeUtil.linkTree; expanded starts true.
 */
package com.bravano.vvportal.tree;

import java.io.Serializable;
import java.util.ArrayList;

public class TreeNode implements Serializable {

    public int id;
    public int sortIndex;
    public int parentId = 0;
    public TreeNode parent;
    public boolean expanded = true;
    public ArrayList<TreeNode> children;

    public TreeNode(int id, int sortIndex, int parentId) {
        this.children = new ArrayList<>();

        this.id = id;
        this.sortIndex = sortIndex;
        this.parentId = parentId;
    }

    /**
     * Collapsing recurses through every descendant, so reopening a node shows only its direct
     * children; expanding changes this node alone.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;

        if (!this.expanded) {
            for (TreeNode child : children) {
                child.setExpanded(expanded);
            }
        }
    }

    public boolean isRoot() {
        return parent == null;
    }

    /**
     * False for a root, since a root has no parent.
     */
    public boolean isParentExpanded() {
        return parent != null && parent.expanded;
    }

    public boolean isLeaf() {
        return children.size() == 0;
    }

}
