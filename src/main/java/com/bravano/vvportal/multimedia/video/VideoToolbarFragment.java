package com.bravano.vvportal.multimedia.video;

import com.bravano.vvportal.BaseFragment;

/**
 * The video player's toolbar, added under ViewerUtils' FRAG_VIDEO_TOOLBAR tag and found again by
 * it. Nothing in the tree calls a member of it yet, so it holds none of its own.
 */
public class VideoToolbarFragment extends BaseFragment {
}
