package com.bravano.vvportal.viewer.questionbank.event;

import com.bravano.vvportal.viewer.pdf.mediacontroll.link.PdfLinkView;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

/**
 * Posted when the reader taps a question link: the question and the link view that shows it.
 */
public class QuestionSelectEvent {
    public final QuestionBankData data;
    public final PdfLinkView view;

    /**
     * Neither is copied, so receivers see later changes to the data and the view.
     */
    public QuestionSelectEvent(QuestionBankData data, PdfLinkView view) {
        this.data = data;
        this.view = view;
    }
}
