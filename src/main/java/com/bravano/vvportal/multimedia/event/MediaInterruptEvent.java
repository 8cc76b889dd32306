package com.bravano.vvportal.multimedia.event;

/**
 * Posted on EventBus when a book opens that should stop the media now playing
 * (ReadingTaskManager); the type alone carries the meaning.
 */
public class MediaInterruptEvent {
}
