/*
 * Links flat TreeNode lists into trees by id and parentId, and keeps the nodes whose rows are
 * visible.
 */
package com.bravano.vvportal.tree;

import java.util.ArrayList;

public class TreeUtil {

    //根据 parentId 建立节点间的父子关系
    public static <T extends TreeNode> void linkTree(ArrayList<T> mTreeNodeWraps) {

        // Each pair is compared once in either direction, so a parent may come before or after its
        // child; the cost is O(n²). Running it twice on one list adds each child again.
        int size = mTreeNodeWraps.size();
        TreeNode tnParent, tnChild;
        for (int i = 0; i < size; i++) {
            tnChild = mTreeNodeWraps.get(i);

            for (int j = i + 1; j < size; j++) {
                tnParent = mTreeNodeWraps.get(j);
                if (tnChild.parentId == tnParent.id) {
                    tnParent.children.add(tnChild);
                    tnChild.parent = tnParent;
                } else if (tnParent.parentId == tnChild.id) {
                    tnChild.children.add(tnParent);
                    tnParent.parent = tnChild;
                }
            }

        }
    }

    public static <T extends TreeNode> ArrayList<T> filterVisibleNodes(ArrayList<T> sourceNodes) {
        ArrayList<T> dest = new ArrayList<>();
        // Keeps list order and checks only the direct parent, which is enough because collapsing a
        // node also collapses all its descendants.
        for (T node : sourceNodes) {
            if ((node.isRoot()) || (node.isParentExpanded())) {
                dest.add(node);
            }

        }
        return dest;
    }
}
