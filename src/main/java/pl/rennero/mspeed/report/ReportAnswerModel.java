/*
 * Holds the answer to one report question: a question index, a value, a comment, and one element
 * answer for each element of the question, in the order getElements returns them. Indexes start at
 * the INTEGER_EMPTY resource value until they are set, and getComment turns a null comment into
 * "".
 */
package pl.rennero.mspeed.report;

import android.content.Context;

import java.util.ArrayList;

import pl.rennero.mspeed.R;

public class ReportAnswerModel {
    private final Context mContext;
    private int mQuesttionIndex;
    private Object mValue;
    private final ArrayList<reportElementAnswerModel> mReportElementAnswers;
    private Object mComment;

    public ReportAnswerModel(Context context, ReportDataModel.reportQuestionDataModel reportQuestion) {
        int flag = context.getResources().getInteger(R.integer.INTEGER_EMPTY);

        mContext = context;
        // The question index is not taken from reportQuestion. It stays at the empty value until
        // setQuesttionIndex is called.
        mQuesttionIndex = flag;
        mValue = null;
        mComment = null;

        mReportElementAnswers = new ArrayList<>();

        for (ReportDataModel.reportQuetionElementDataModel reportElement : reportQuestion.getElements()) {
            // reportElementAnswerModel is an inner class whose constructor reads mContext, so
            // mContext must be assigned before this loop runs.
            reportElementAnswerModel reportElementAnswer = new reportElementAnswerModel();

            reportElementAnswer.setQuestionElementIndex(reportElement.getIndex());

            mReportElementAnswers.add(reportElementAnswer);
        }
    }

    public int getQuesttionIndex() {
        return mQuesttionIndex;
    }

    public void setQuesttionIndex(int questtionIndex) {
        this.mQuesttionIndex = questtionIndex;
    }

    public ArrayList<reportElementAnswerModel> getReportElementAnswers() {
        // The live list is returned, so changes made by callers alter this answer.
        return mReportElementAnswers;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        this.mValue = value;
    }

    public Object getComment() {
        return mComment == null ? "" : mComment;
    }

    public void setComment(Object comment) {
        this.mComment = comment;
    }

    /**
     * Non-static, so it can only be created through a ReportAnswerModel instance, and it reads
     * that instance's context for its default index.
     */
    public class reportElementAnswerModel {
        private int mQuestionElementIndex;
        private Object mValue;

        public reportElementAnswerModel() {
            this.mQuestionElementIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            this.mValue = null;
        }

        public int getQuestionElementIndex() {
            return mQuestionElementIndex;
        }

        public void setQuestionElementIndex(int questionElementIndex) {
            this.mQuestionElementIndex = questionElementIndex;
        }

        public Object getValue() {
            return mValue;
        }

        public void setValue(Object value) {
            this.mValue = value;
        }
    }
}
