/*
 * Keeps at most one TurnCallback per integer position and forwards a turn event to whichever is
 * registered at a given key.
 */
package com.bravano.vvportal.epubx.turning;

import android.util.SparseArray;

public class PageTurnCallbacks {

    private SparseArray<TurnCallback> callbacks = new SparseArray<>();

    public void clear() {
        callbacks.clear();
    }

    public void remove(int position) {
        callbacks.remove(position);
    }

    public void register(int position, TurnCallback callback) {
        // A second register at the same position replaces the earlier callback.
        callbacks.put(position, callback);
    }

    public void dispatch(int dis, boolean isCurrent) {
        // An unregistered position is ignored silently.
        TurnCallback callback = callbacks.get(dis);
        if (callback != null) {
            callback.onTurn(isCurrent);
        }
    }
}
