/*
 * Serializable holder for a playback position, volume and play/pause flags.
 */
package com.bravano.vvportal.viewer.state;

import java.io.Serializable;

public class PlayState implements Serializable {
    public long position;
    public boolean paused;
    public boolean playing;
    public int volume;
}
