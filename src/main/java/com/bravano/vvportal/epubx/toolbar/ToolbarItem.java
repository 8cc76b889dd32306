package com.bravano.vvportal.epubx.toolbar;

import java.io.Serializable;

/**
 * An item of the EPUB reader's toolbar, kept with the reading state.
 */
public class ToolbarItem implements Serializable {
}
