/*
 * Listener told of a page turn, with a flag saying whether its page is now the current one.
 */
package com.bravano.vvportal.epubx.turning;

public interface TurnCallback {
    void onTurn(boolean isCurrent);
}
