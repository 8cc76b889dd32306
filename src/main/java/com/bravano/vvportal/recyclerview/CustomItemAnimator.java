package com.bravano.vvportal.recyclerview;

import com.bravano.vvportal.list.ListItemAnimator;

/**
 * The list animator as the lyrics list (multimedia.lyric.LrcFragment) names it; it animates as
 * ListItemAnimator does, so the highlighted line changes without a flash.
 */
public class CustomItemAnimator extends ListItemAnimator {
}
