package pl.rennero.mspeed.report;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

public class ReportFragment extends Fragment implements FragmentTag, FragemntDataProvider, RecyclerViewAdapter.ItemListener {

    private Context mContext;

    public ReportDataModel mReport;

    private boolean mLock = false;
    private boolean mHasFocus = false;
    
    private TextView prepareSelectQuestionTextView(ReportDataModel.reportQuestionDataModel pReportQestionDataModel, ReportDataModel.reportQuetionElementDataModel pReportQuestionElementDataModel) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = BindUtils.dpToPx(mContext, 20);
        layoutParams.topMargin = BindUtils.dpToPx(mContext, 20);
        layoutParams.rightMargin = BindUtils.dpToPx(mContext, 20);
        layoutParams.bottomMargin = BindUtils.dpToPx(mContext, 0);

        String questionElementText;

        if (pReportQestionDataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) {
            questionElementText = pReportQuestionElementDataModel.getCommandValue();
        } else {
            int questionElementTextId = pReportQuestionElementDataModel.getTextId();
            int questionLanguage = ((DataProvider) mContext).getCurrentLanguage();
            int questionDictionary = pReportQuestionElementDataModel.getDictionaryId();
            questionElementText = new DictionaryTextProvider(mContext).text(questionDictionary, questionLanguage, questionElementTextId, null);

            if (!"".equalsIgnoreCase(pReportQuestionElementDataModel.getAttribute())) {
                try {
                    JSONObject json = new JSONObject(pReportQuestionElementDataModel.getAttribute());
                    if (JSONUtils.has(json, "Text")) {
                        questionElementText = (String) JSONUtils.get(json, "Text");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        TextView qestionElementTextView = new TextView(mContext);
        qestionElementTextView.setId(ViewCompat.generateViewId());
        qestionElementTextView.setLayoutParams(layoutParams);
        qestionElementTextView.setText(questionElementText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            qestionElementTextView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            qestionElementTextView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
        }

        return qestionElementTextView;
    }

    private void selectQuestionSwitchChange(CompoundButton buttonView, boolean isChecked) {
        try {
            if (mLock) {
                return;
            }
            DataUtils.hideSoftKeyboard(mContext, getView());

            int INTEGER_EMPTY = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

            if (!(buttonView.getTag() instanceof ReportDataModel.reportQuetionElementDataModel)) {
                return;
            }

            ReportDataModel.reportQuetionElementDataModel questionElement = (ReportDataModel.reportQuetionElementDataModel) buttonView.getTag();

            LinearLayout reportConstraintLayout = (LinearLayout) getView().findViewById(R.id.reportContainer);

            ReportDataModel.reportQuestionDataModel question = null;
            for (int questionIndex = 0; questionIndex < mReport.getQuestions().size(); questionIndex++) {
                if (mReport.getQuestions().get(questionIndex).getIndex() == questionElement.getQuestionIndex()) {
                    question = mReport.getQuestions().get(questionIndex);
                    break;
                }
            }

            ConstraintLayout questionContainerConstraintLayout = (ConstraintLayout) buttonView.getParent();
            CardView questionCardView = (CardView) questionContainerConstraintLayout.getParent();
            ReportAnswerModel reportAnswerModel = (ReportAnswerModel) questionCardView.getTag(R.id.report_answer_tag);
            reportAnswerModel.setQuesttionIndex(question.getIndex());

            if (!((question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) || (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_QUESTION))) {
                for (int reportElementAnswerIndex = 0; reportElementAnswerIndex < reportAnswerModel.getReportElementAnswers().size(); reportElementAnswerIndex++) {
                    int questionElementIndex = reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).getQuestionElementIndex();
                    reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).setValue((questionElementIndex == questionElement.getIndex()) ? 1 : 0);
                }
            }

            if (((question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) || (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_QUESTION))
                    && !"".equalsIgnoreCase(question.getMaxValue())) {
                int maxValue = Integer.parseInt(question.getMaxValue());
                if ((maxValue > 0) && (isChecked == true)) {
                    int ischecked = 0;
                    for (int reportElementAnswerIndex = 0; reportElementAnswerIndex < reportAnswerModel.getReportElementAnswers().size(); reportElementAnswerIndex++) {
                        Object answerValue = reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).getValue();

                        if ((answerValue != null) && (((Integer) answerValue).intValue() == 1)) {
                            ischecked++;
                        }
                        if (ischecked >= maxValue) {
                            mLock = true;
                            try {
                                buttonView.setChecked(false);
                            } finally {
                                mLock = false;
                            }
                            return;
                        }
                    }
                }
            }

            if ((question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) || (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_QUESTION)) {
                for (int reportElementAnswerIndex = 0; reportElementAnswerIndex < reportAnswerModel.getReportElementAnswers().size(); reportElementAnswerIndex++) {
                    int questionElementIndex = reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).getQuestionElementIndex();
                    if (questionElementIndex == questionElement.getIndex()) {
                        reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).setValue((isChecked) ? 1 : 0);
                    }
                }
            }

            if (isChecked) {
                markQuestion(questionCardView, false);
            }

            if (isChecked && ((question.getQuestionType() != ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) && (question.getQuestionType() != ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_QUESTION))) {
                try {
                    mLock = true;
                    for (int switchIndex = 0; switchIndex < questionContainerConstraintLayout.getChildCount(); switchIndex++) {
                        if (questionContainerConstraintLayout.getChildAt(switchIndex) instanceof Switch) {
                            Switch questionSwitch = (Switch) questionContainerConstraintLayout.getChildAt(switchIndex);
                            if (questionSwitch.getId() != buttonView.getId()) {
                                questionSwitch.setChecked(false);
                            }
                        }
                    }
                } finally {
                    mLock = false;
                }
            }

            if (isChecked == false && (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_QUESTION)) {
                question.setValue(null);
                for (int reportElementAnswerIndex = 0; reportElementAnswerIndex < reportAnswerModel.getReportElementAnswers().size(); reportElementAnswerIndex++) {
                    int questionElementIndex = reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).getQuestionElementIndex();
                    if (questionElementIndex == questionElement.getIndex()) {
                        reportAnswerModel.getReportElementAnswers().get(reportElementAnswerIndex).setValue((isChecked) ? 1 : 0);
                    }
                }
            }

            if (isChecked == false && question.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_QUESTION) {
                for (int questionElementIndex = 0; questionElementIndex < questionContainerConstraintLayout.getChildCount(); questionElementIndex++) {
                    if (questionContainerConstraintLayout.getChildAt(questionElementIndex) instanceof Switch) {
                        Switch questionSwitch = (Switch) questionContainerConstraintLayout.getChildAt(questionElementIndex);
                        if (questionSwitch.getId() != buttonView.getId()) {
                            questionSwitch.setChecked(true);
                        }
                    }
                }
                return;
            }

            EditText questionEditText = null;
            for (int editTextIndex = 0; editTextIndex < questionContainerConstraintLayout.getChildCount(); editTextIndex++) {
                if (questionContainerConstraintLayout.getChildAt(editTextIndex) instanceof EditText) {
                    questionEditText = (EditText) questionContainerConstraintLayout.getChildAt(editTextIndex);
                    if ((questionEditText.getTag(R.id.comment_tag) instanceof Boolean) && ((Boolean) questionEditText.getTag(R.id.comment_tag)) == true) {
                        break;
                    } else {
                        questionEditText = null;
                    }
                }
            }

            question.setCommentRequired(false);
            if (questionEditText != null) {

                question.setCommentRequired(questionElement.getCommentRequired());

                int editTextVisibility = View.GONE;
                for (int switchIndex = 0; switchIndex < questionContainerConstraintLayout.getChildCount(); switchIndex++) {
                    if (questionContainerConstraintLayout.getChildAt(switchIndex) instanceof Switch) {
                        Switch questionSwitch = (Switch) questionContainerConstraintLayout.getChildAt(switchIndex);
                        if (questionSwitch.getTag() instanceof ReportDataModel.reportQuetionElementDataModel) {
                            ReportDataModel.reportQuetionElementDataModel qe = (ReportDataModel.reportQuetionElementDataModel) questionSwitch.getTag();

                            if (questionSwitch.isChecked() && qe.getCommentRequired()) {
                                editTextVisibility = View.VISIBLE;
                                question.setCommentRequired(qe.getCommentRequired());
                                break;
                            }
                        }
                    }
                }

                questionEditText.setVisibility(editTextVisibility);

                if (editTextVisibility == View.GONE) {
                    question.setComment("");
                    questionEditText.setText("");
                } else {
                    question.setComment(String.valueOf(reportAnswerModel.getComment()));
                    questionEditText.setText(String.valueOf(reportAnswerModel.getComment()));
                }
            }

            int nextQuestionIndex = INTEGER_EMPTY;

            LinearLayout reportContainer = (LinearLayout) getView().findViewById(R.id.reportContainer);
            CardView questionContainer = (CardView) buttonView.getParent().getParent();
            if (question.getAlternative()) {
                for (int cardViewIndex = reportContainer.getChildCount() - 1; cardViewIndex >= 0; cardViewIndex--) {
                    if (reportContainer.getChildAt(cardViewIndex) == questionContainer) {
                        break;
                    } else {
                        reportContainer.removeView(reportContainer.getChildAt(cardViewIndex));
                    }
                }
            }

            for (int questionElementIndex = 0; questionElementIndex < question.getElements().size(); questionElementIndex++) {
                nextQuestionIndex = question.getElements().get(questionElementIndex).getNextQuestionIndex();
                if (nextQuestionIndex > INTEGER_EMPTY) {
                    break;
                }
            }

            if (nextQuestionIndex > INTEGER_EMPTY) {
                for (int cardViewIndex = reportContainer.getChildCount() - 1; cardViewIndex >= 0; cardViewIndex--) {
                    if (reportContainer.getChildAt(cardViewIndex) == questionContainer) {
                        break;
                    } else {
                        reportContainer.removeView(reportContainer.getChildAt(cardViewIndex));
                    }
                }
            }

            // stays true when the question card is not in the container
            boolean lastQuestionOnList = true;

            for (int childIndex = reportContainer.getChildCount() - 1; childIndex >= 0; childIndex--) {
                if (reportContainer.getChildAt(childIndex) == questionContainer) {
                    if (childIndex == reportContainer.getChildCount() - 1) {
                        lastQuestionOnList = true;
                    } else {
                        lastQuestionOnList = false;
                    }
                }
            }

            int questionJumpIndex = questionElement.getNextQuestionIndex();
            if (isChecked && questionJumpIndex > INTEGER_EMPTY) {
                for (int questionJumpIndexOnList = 0; questionJumpIndexOnList < mReport.getQuestions().size(); questionJumpIndexOnList++) {
                    if (mReport.getQuestions().get(questionJumpIndexOnList).getIndex() == questionJumpIndex) {
                        mLock = true;
                        try {
                            if (lastQuestionOnList) {
                                renderReportQuestions(questionJumpIndexOnList, reportConstraintLayout, mReport, true, false);
                            }
                        } finally {
                            mLock = false;
                        }
                        return;
                    }
                }
            }

            int nextQuestionOnList = mReport.getQuestions().indexOf(question) + 1;

            for (int reportQuestionIndex = nextQuestionOnList; reportQuestionIndex < mReport.getQuestions().size(); reportQuestionIndex++) {
                if (mReport.getQuestions().get(reportQuestionIndex).getAlternative() == false) {
                    mLock = true;

                    try {
                        if (lastQuestionOnList) {
                            renderReportQuestions(reportQuestionIndex, reportConstraintLayout, mReport, false, false);
                        }
                    } finally {
                        mLock = false;
                    }
                    return;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CardView renderReportQuestion(int questionIndex) {

        try {
            LinearLayout reportContainer = (LinearLayout) getView().findViewById(R.id.reportContainer);
            int INTEGER_EMPTY = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

            for (int reportQuestionIndex = 0; reportQuestionIndex < mReport.getQuestions().size(); reportQuestionIndex++) {
                ReportDataModel.reportQuestionDataModel reportQuestionDataModel = mReport.getQuestions().get(reportQuestionIndex);

                if (reportQuestionDataModel.getIndex() == questionIndex) {
                    CardView questionCardView = prepareReportCard(reportContainer, reportQuestionDataModel);
                    ConstraintLayout questionConstraintLayout = prepareReportCardLayout(questionCardView, reportQuestionDataModel);
                    TextView questionTextView = prepareQuestionToolbar(questionConstraintLayout, reportQuestionDataModel);
                    View questionToolbar = prepareQuestionToolbarDivider(questionTextView, questionConstraintLayout);
                    int nextIndex = prepareQuestionContent(questionToolbar, questionConstraintLayout, reportQuestionDataModel);

                    if (nextIndex > INTEGER_EMPTY) {
                        return questionCardView;
                    } else {
                        if (reportQuestionDataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION) {
                            for (int questionContainerChildIndex = 0; questionContainerChildIndex < questionConstraintLayout.getChildCount(); questionContainerChildIndex++) {
                                if (questionConstraintLayout.getChildAt(questionContainerChildIndex) instanceof EditText) {
                                    EditText barcodeEditTest = (EditText) questionConstraintLayout.getChildAt(questionContainerChildIndex);
                                    if ("".equalsIgnoreCase(barcodeEditTest.getText().toString())) {
                                        if (mHasFocus == false) {
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            uiHandler.postDelayed(
                                                    () -> {
                                                        ((AppCompatActivity)mContext).runOnUiThread(
                                                        () -> {
                                                            try {
                                                                barcodeEditTest.requestFocus();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        });
                                                    }, 100);
                                            mHasFocus = true;
                                        }
                                    }

                                }
                            }
                        }
                        return questionCardView;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    private void cleanContent(ReportDataModel.reportQuestionDataModel reportQuestionDataModel) {
        try {

            LinearLayout reportContainer = (LinearLayout) getView().findViewById(R.id.reportContainer);

            for (int viewIndex = reportContainer.getChildCount() - 1; viewIndex >= 0; viewIndex--) {
                View childView = reportContainer.getChildAt(viewIndex);
                if (childView instanceof CardView) {
                    if (childView.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                        if (((ReportDataModel.reportQuestionDataModel) childView.getTag()).getOrdinalNumber() > reportQuestionDataModel.getOrdinalNumber()) {

                            cleanQuestion((ReportDataModel.reportQuestionDataModel) childView.getTag());

                            reportContainer.removeView(childView);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cleanQuestion(ReportDataModel.reportQuestionDataModel reportQuestionDataModel) {
        try {
            reportQuestionDataModel.setValue(null);

            for (int questionElementIndex = 0; questionElementIndex < reportQuestionDataModel.getElements().size(); questionElementIndex++) {
                ReportDataModel.reportQuetionElementDataModel element = reportQuestionDataModel.getElements().get(questionElementIndex);
                element.setValue(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int prepareSwitchQuestion(View parentView, ConstraintLayout questionConstraintLayout, ReportDataModel.reportQuestionDataModel reportQuestionDataModel) {
        int lastNonLinearQuestionSelectIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        int nextQuestionIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        for (int questionSelectIndex = 0; questionSelectIndex < reportQuestionDataModel.getElements().size(); questionSelectIndex++) {
            ReportDataModel.reportQuetionElementDataModel questionElement = reportQuestionDataModel.getElements().get(questionSelectIndex);

            if (questionElement.getNextQuestionIndex() > nextQuestionIndex) {
                nextQuestionIndex = questionElement.getNextQuestionIndex();
            }

            Switch questionSelect = prepareSelectQuestionSwitch(questionElement);

            questionSelect.setOnCheckedChangeListener(this::selectQuestionSwitchChange);

            ConstraintLayout.LayoutParams questionSwitchLayoutParams = (ConstraintLayout.LayoutParams) questionSelect.getLayoutParams();
            questionSwitchLayoutParams.rightToRight = questionConstraintLayout.getId();

            TextView qestionElementTextView = prepareSelectQuestionTextView(reportQuestionDataModel, questionElement);

            ConstraintLayout.LayoutParams questionElementTextViewLayoutParams = (ConstraintLayout.LayoutParams) qestionElementTextView.getLayoutParams();
            questionElementTextViewLayoutParams.leftToLeft = questionConstraintLayout.getId();
            questionElementTextViewLayoutParams.rightToLeft = questionSelect.getId();

            questionSwitchLayoutParams.topToTop = qestionElementTextView.getId();
            questionSwitchLayoutParams.bottomToBottom = qestionElementTextView.getId();

            if (questionSelectIndex == 0) {
                questionElementTextViewLayoutParams.topToBottom = parentView.getId();
            } else {
                questionElementTextViewLayoutParams.topToBottom = lastNonLinearQuestionSelectIndex;
            }

            questionConstraintLayout.addView(questionSelect);
            questionConstraintLayout.addView(qestionElementTextView);

            lastNonLinearQuestionSelectIndex = qestionElementTextView.getId();
        }

        ConstraintLayout.LayoutParams editTextLayoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.leftMargin = BindUtils.dpToPx(mContext, 18);
        editTextLayoutParams.topMargin = BindUtils.dpToPx(mContext, 30);
        editTextLayoutParams.rightMargin = BindUtils.dpToPx(mContext, 18);
        editTextLayoutParams.bottomMargin = BindUtils.dpToPx(mContext, 0);

        editTextLayoutParams.leftToLeft = questionConstraintLayout.getId();
        editTextLayoutParams.rightToRight = questionConstraintLayout.getId();
        editTextLayoutParams.topToBottom = lastNonLinearQuestionSelectIndex;
        editTextLayoutParams.bottomToBottom = questionConstraintLayout.getId();

        int questionCommentLanguage = ((DataProvider) mContext).getCurrentLanguage();
        int questionCommentDictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        int questionCommentTextId = -982; // hint text of the comment field
        String questionComment = new DictionaryTextProvider(mContext).text(questionCommentDictionary, questionCommentLanguage, questionCommentTextId, null);

        final EditText editText = new EditText(mContext);
        editText.setId(ViewCompat.generateViewId());
        editText.setTag(reportQuestionDataModel);
        editText.setTag(R.id.comment_tag, true);
        editText.setLayoutParams(editTextLayoutParams);
        editText.setGravity(Gravity.TOP);
        editText.setHint(questionComment);
        editText.setVisibility(reportQuestionDataModel.getCommentVisibility());
        questionConstraintLayout.addView(editText);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                commentChanged(editText, editable);
            }
        });

        return nextQuestionIndex;
    }

    private void commentChanged(EditText editText, Editable editable) {
        try {
            if (editText.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                CardView questionCardView = (CardView) editText.getParent().getParent();
                ReportAnswerModel reportAnswerModel = (ReportAnswerModel) questionCardView.getTag(R.id.report_answer_tag);
                ReportDataModel.reportQuestionDataModel question1 = (ReportDataModel.reportQuestionDataModel) editText.getTag();
                if (editable != null && !editable.toString().isEmpty()) {
                    question1.setComment(editable.toString());
                    reportAnswerModel.setComment(editable.toString());
                    markQuestion(questionCardView, false);
                } else {
                    reportAnswerModel.setComment(null);
                    question1.setComment(null);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View prepareQuestionToolbarDivider(TextView qestionTextView, ConstraintLayout questionConstraintLayout) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.height = BindUtils.dpToPx(mContext, 1);
        layoutParams.topMargin = BindUtils.dpToPx(mContext, 8);

        layoutParams.leftToLeft = questionConstraintLayout.getId();
        layoutParams.rightToRight = questionConstraintLayout.getId();
        layoutParams.topToBottom = qestionTextView.getId();

        View questionToolbar = new View(mContext);
        questionToolbar.setId(ViewCompat.generateViewId());
        questionToolbar.setLayoutParams(layoutParams);

        final int[] attrs = new int[]{
                android.R.attr.listDivider
        };
        final TypedArray ta = mContext.obtainStyledAttributes(attrs);
        questionToolbar.setBackground(ta.getDrawable(0));
        ta.recycle();

        questionConstraintLayout.addView(questionToolbar);
        return questionToolbar;
    }
}
