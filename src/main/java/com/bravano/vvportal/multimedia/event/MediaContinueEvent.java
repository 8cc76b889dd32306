package com.bravano.vvportal.multimedia.event;

/**
 * Posted on EventBus when the book being opened is the one whose media is playing, so playback
 * goes on (ReadingTaskManager); the type alone carries the meaning.
 */
public class MediaContinueEvent {
}
