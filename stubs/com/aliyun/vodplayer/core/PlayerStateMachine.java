package com.aliyun.vodplayer.core;

import com.aliyun.vodplayer.media.IAliyunVodPlayer.PlayerState;

import java.util.EnumSet;

/**
 * Stand-in for the Aliyun player's state machine (com.aliyun.vodplayer.core.PlayerStateMachine):
 * the player's state, and which actions that state allows.
 */
public class PlayerStateMachine {

    public enum PlayerAction {
        Prepare(EnumSet.of(PlayerState.Idle, PlayerState.Prepared, PlayerState.Stopped, PlayerState.Completed,
                PlayerState.Error, PlayerState.Replay, PlayerState.ChangeQuality)),
        Start(EnumSet.of(PlayerState.Prepared, PlayerState.Started, PlayerState.Paused, PlayerState.Completed)),
        Pause(EnumSet.of(PlayerState.Started, PlayerState.Paused)),
        Stop(EnumSet.of(PlayerState.Prepared, PlayerState.Started, PlayerState.Paused, PlayerState.Completed,
                PlayerState.Error)),
        Seek(EnumSet.of(PlayerState.Prepared, PlayerState.Started, PlayerState.Paused, PlayerState.Completed)),
        ChangeQuality(EnumSet.of(PlayerState.Prepared, PlayerState.Started, PlayerState.Paused, PlayerState.Completed)),
        Release(EnumSet.complementOf(EnumSet.of(PlayerState.Released)));

        private final EnumSet<PlayerState> allowedFrom;

        PlayerAction(EnumSet<PlayerState> allowedFrom) {
            this.allowedFrom = allowedFrom;
        }
    }

    private PlayerState state = PlayerState.Idle;

    public PlayerState getState() {
        return state;
    }

    public void setState(PlayerState state) {
        this.state = state;
    }

    public boolean isActionAllowed(PlayerAction action) {
        return action.allowedFrom.contains(state);
    }
}
