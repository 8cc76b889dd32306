package com.bravano.vvportal.list;

/**
 * The list animator as the channel list (fragment.base.BookListFragment) names it; it animates
 * as ListItemAnimator does.
 */
public class ItemAnimator extends ListItemAnimator {
}
