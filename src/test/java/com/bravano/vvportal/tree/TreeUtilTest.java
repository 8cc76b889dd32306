/*
 * Builds a small catalogue of TreeNode objects listed out of order, then checks that
 * TreeUtil.linkTree joins parents and children and that filterVisibleNodes leaves out the
 * descendants of collapsed nodes.
 */
package com.bravano.vvportal.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TreeUtilTest {

    // A catalogue: 1 > (2 > 4), 3; listed out of order, as the DAOs read it.
    private ArrayList<TreeNode> catalogue() {
        // The third argument is the parent id, with 0 for the root, as the assertions below
        // confirm.
        return new ArrayList<>(Arrays.asList(
                new TreeNode(4, 0, 2), new TreeNode(1, 0, 0), new TreeNode(2, 0, 1), new TreeNode(3, 1, 1)));
    }

    @Test
    public void linkTreeJoinsChildrenToParentsInEitherOrder() {
        ArrayList<TreeNode> nodes = catalogue();
        TreeUtil.linkTree(nodes);
        // Linking keeps the list's order, so the indexes still match the catalogue as listed.
        TreeNode n4 = nodes.get(0), n1 = nodes.get(1), n2 = nodes.get(2), n3 = nodes.get(3);
        assertTrue(n1.isRoot());
        assertSame(n1, n2.parent);
        assertSame(n2, n4.parent);
        // Children are kept in list order, with 2 before 3.
        assertEquals(Arrays.asList(n2, n3), n1.children);
        assertTrue(n4.isLeaf());
    }

    @Test
    public void collapsingHidesAllDescendantsAndExpandingShowsOnlyDirectChildren() {
        ArrayList<TreeNode> nodes = catalogue();
        TreeUtil.linkTree(nodes);
        TreeNode n4 = nodes.get(0), n1 = nodes.get(1), n2 = nodes.get(2), n3 = nodes.get(3);
        assertEquals(4, TreeUtil.filterVisibleNodes(nodes).size());

        n1.setExpanded(false);
        assertEquals(Arrays.asList(n1), TreeUtil.filterVisibleNodes(nodes));

        n1.setExpanded(true);
        // Expanding n1 again brings back only its direct children; n4, under n2, stays hidden.
        assertEquals(Arrays.asList(n1, n2, n3), TreeUtil.filterVisibleNodes(nodes));
    }
}
