package com.bravano.vvportal.viewer.questionbank.event;

/**
 * Whether the question with this id is being answered (its link shown selected).
 */
public class QuestionPlayStateEvent {
    public final int questionId;
    public final boolean playing;

    /**
     * Carries only the id, so receivers match it against QuestionBankData.id.
     */
    public QuestionPlayStateEvent(int questionId, boolean playing) {
        this.questionId = questionId;
        this.playing = playing;
    }
}
