/*
 * Serializable tree node for a place in a book, giving its name, page index, part and type. equals
 * and hashCode compare the book id, name, page index, part, type and the groupId field, and do not
 * use the TreeNode ids.
 */
package com.bravano.vvportal.viewer.state;

import com.bravano.vvportal.tree.TreeNode;

import java.io.Serializable;

public class ViewerLocation extends TreeNode implements Serializable {
    public String name;
    public int pageIndex;
    public int partId;
    public int typeId;
    public int groupId;
    public int bookId;

    public ViewerLocation(int bookId, int groupId, int parentId, String name, int id, int pageIndex, int partId, int typeId, int sort) {
        // The groupId argument goes to the TreeNode constructor, while this class's groupId field
        // is then set from the sort argument.
        super(parentId, id, groupId);
        this.groupId = sort;
        this.bookId = bookId;
        this.name = name;
        this.pageIndex = pageIndex;
        this.partId = partId;
        this.typeId = typeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewerLocation location = (ViewerLocation) o;

        if (bookId != location.bookId) return false;
        if (pageIndex != location.pageIndex) return false;
        if (partId != location.partId) return false;
        if (typeId != location.typeId) return false;
        if (groupId != location.groupId) return false;

        return name != null ? name.equals(location.name) : location.name == null;

    }

    @Override
    public int hashCode() {
        int result = bookId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + pageIndex;
        result = 31 * result + partId;
        result = 31 * result + typeId;
        result = 31 * result + groupId;
        return result;
    }
}
