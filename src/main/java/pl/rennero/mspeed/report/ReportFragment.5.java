package pl.rennero.mspeed.report;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;

public class ReportFragment extends Fragment implements FragmentTag, FragemntDataProvider, RecyclerViewAdapter.ItemListener {
    private Context mContext;
    private boolean mHasFocus = false;

    private void prepareSignatureQuestion(View questionSubText, ConstraintLayout l, ReportDataModel.reportQuestionDataModel modelData) {
        final SignaturePad signature = new SignaturePad(mContext, null);

        signature.setId(ViewCompat.generateViewId());
        signature.setTag(modelData);
        signature.setFocusable(!modelData.getReadOnly());
        signature.setFocusableInTouchMode(!modelData.getReadOnly());
        signature.setPenColor(mContext.getResources().getColor(R.color.colorAccent));
        signature.setMinimumHeight(200);
        signature.setMinWidth(1.0f);
        signature.setMaxWidth(1.0f);
        signature.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                if (signature.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                    try {
                        CardView cw = (CardView) signature.getParent().getParent();
                        ReportAnswerModel a = (ReportAnswerModel) cw.getTag(R.id.report_answer_tag);
                        ReportDataModel.reportQuestionDataModel tag = (ReportDataModel.reportQuestionDataModel) signature.getTag();
                        a.setQuesttionIndex(tag.getIndex());
                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                            Bitmap b = signature.getSignatureBitmap();
                            b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            String b64Signature = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                            a.setValue(b64Signature);
                            tag.setValue(b64Signature);
                            markQuestion(cw, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onClear() {
                if (signature.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                    try {
                        CardView cw = (CardView) signature.getParent().getParent();
                        ReportAnswerModel a = (ReportAnswerModel) cw.getTag(R.id.report_answer_tag);
                        ReportDataModel.reportQuestionDataModel tag = (ReportDataModel.reportQuestionDataModel) signature.getTag();
                        a.setQuesttionIndex(tag.getIndex());
                        a.setValue(null);
                        tag.setValue(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        ConstraintLayout.LayoutParams lpts = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lpts.leftMargin = BindUtils.dpToPx(mContext, 20);
        lpts.topMargin = BindUtils.dpToPx(mContext, 12);
        lpts.rightMargin = BindUtils.dpToPx(mContext, 20);
        lpts.bottomMargin = BindUtils.dpToPx(mContext, 0);
        lpts.leftToLeft = l.getId();
        lpts.rightToRight = l.getId();
        lpts.topToBottom = questionSubText.getId();
        lpts.bottomToBottom = l.getId();
        signature.setLayoutParams(lpts);
        l.addView(signature);
    }

    private void prepareDateTimeQuestion(View questionSubText, ConstraintLayout l, ReportDataModel.reportQuestionDataModel modelData) {

        EditText questionValueEditText = new EditText(mContext);

        questionValueEditText.setId(ViewCompat.generateViewId());
        questionValueEditText.setTag(modelData);
        questionValueEditText.setInputType(InputType.TYPE_NULL);
        questionValueEditText.setFocusable(!modelData.getReadOnly());
        questionValueEditText.setFocusableInTouchMode(!modelData.getReadOnly());


        ConstraintLayout.LayoutParams lpts = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lpts.leftMargin = BindUtils.dpToPx(mContext, 20);
        lpts.topMargin = BindUtils.dpToPx(mContext, 12);
        lpts.rightMargin = BindUtils.dpToPx(mContext, 20);
        lpts.bottomMargin = BindUtils.dpToPx(mContext, 0);
        lpts.leftToLeft = l.getId();
        lpts.rightToRight = l.getId();
        lpts.topToBottom = questionSubText.getId();
        lpts.bottomToBottom = l.getId();
        questionValueEditText.setLayoutParams(lpts);
        l.addView(questionValueEditText);

        CardView q = ((CardView)l.getParent());
        ReportAnswerModel reportAnswerData = (ReportAnswerModel)q.getTag(R.id.report_answer_tag);
        final Calendar startDate = Calendar.getInstance();

        int year = startDate.get(Calendar.YEAR);
        int month = startDate.get(Calendar.MONTH);
        int day = startDate.get(Calendar.DAY_OF_MONTH);
        int hour = startDate.get(Calendar.HOUR_OF_DAY);
        int minute = startDate.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, (view, hourOfDay, minute1) -> {
            startDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startDate.set(Calendar.MINUTE, minute1);

            String format1 = modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.TIME_QUESTION ? "HH:mm" : "yyyy-MM-dd HH:mm";
            format1 = modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.DATE_QUESTION ? "yyyy-MM-dd" : format1;
            SimpleDateFormat format = new SimpleDateFormat(format1);
            questionValueEditText.setText(format.format(startDate.getTimeInMillis()));
            markQuestion(q, false);
            reportAnswerData.setValue(format.format(startDate.getTimeInMillis()));
            modelData.setValue(format.format(startDate.getTimeInMillis()));


        }, hour, minute, true);


        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, (view, year1, month1, dayOfMonth) -> {
            startDate.set(year1, month1, dayOfMonth);
            if (modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.DATE_QUESTION) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                questionValueEditText.setText(format.format(startDate.getTimeInMillis()));
                markQuestion(q, false);
                reportAnswerData.setValue(format.format(startDate.getTimeInMillis()));
                modelData.setValue(format.format(startDate.getTimeInMillis()));
            } else {
                timePickerDialog.show();
            }

        }, year, month, day);

        if (modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.TIME_QUESTION) {
            questionValueEditText.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    getView().findViewById(R.id.reportContainer).requestFocus();
                    Calendar c = Calendar.getInstance();
                    timePickerDialog.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                    timePickerDialog.show();
                }
            });
        } else {
            questionValueEditText.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    getView().findViewById(R.id.reportContainer).requestFocus();
                    Calendar c = Calendar.getInstance();
                    datePickerDialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                    datePickerDialog.show();
                }
            });
        }
        if (modelData.getDefaultValue() != null) {
            try {
                questionValueEditText.setText(String.valueOf(modelData.getDefaultValue()));
                String format1 = modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.TIME_QUESTION ? "HH:mm" : "yyyy-MM-dd HH:mm";
                format1 = modelData.getQuestionType() == ReportDataModel.QUESTION_TYPE.DATE_QUESTION ? "yyyy-MM-dd" : format1;
                SimpleDateFormat format = new SimpleDateFormat(format1, Locale.getDefault());
                Date date = format.parse(String.valueOf(modelData.getDefaultValue()));
                startDate.setTime(date);
                questionValueEditText.setText(format.format(startDate.getTimeInMillis()));
                reportAnswerData.setValue(format.format(startDate.getTimeInMillis()));
                modelData.setValue(format.format(startDate.getTimeInMillis()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (modelData.getValue() == null) {
                questionValueEditText.setText(null);
            } else {
                questionValueEditText.setText((String) modelData.getValue());
            }

        }
    }

    private void prepareLabelQuestion(View questionSubText, ConstraintLayout l, ReportDataModel.reportQuestionDataModel modelData) {
        int SYSTEM_DICT_LANG = ((DataProvider) mContext).getCurrentLanguage();
        View last = null;
        JSONArray complexContent = modelData.getComplexContent();
        for (int i = 0; i < complexContent.length(); i++) {
            try {
                JSONObject property = complexContent.getJSONObject(i);

                String className = (String)JSONUtils.get(property, "class");
                //ignore items which are not labels
                if (StringUtils.containsIgnoreCase(className, "label")){
                    ConstraintLayout.LayoutParams lps = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    lps.leftMargin = BindUtils.dpToPx(mContext, 20);
                    lps.topMargin = BindUtils.dpToPx(mContext, 12);
                    lps.rightMargin = BindUtils.dpToPx(mContext, 20);
                    lps.bottomMargin = BindUtils.dpToPx(mContext, 0);
                    lps.leftToLeft = l.getId();
                    lps.rightToRight = l.getId();

                    lps.topToBottom = (last == null) ? questionSubText.getId() : last.getId();

                    TextView complexText = new TextView(mContext);
                    complexText.setId(ViewCompat.generateViewId());
                    complexText.setLayoutParams(lps);
                    BindUtils.bind(mContext, complexText, null, property);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        complexText.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                    } else {
                        complexText.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
                    }
                    l.addView(complexText);
                    last = complexText;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        ConstraintLayout.LayoutParams lps = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lps.leftMargin = BindUtils.dpToPx(mContext, 20);
        lps.topMargin = BindUtils.dpToPx(mContext, 12);
        lps.rightMargin = BindUtils.dpToPx(mContext, 20);
        lps.bottomMargin = BindUtils.dpToPx(mContext, 0);
        lps.leftToLeft = l.getId();
        lps.rightToRight = l.getId();

        lps.topToBottom = (complexContent.length() > 0 && last != null) ? last.getId() :questionSubText.getId();
        lps.bottomToBottom = l.getId();


        TextView questionValueTextView = new TextView(mContext);
        questionValueTextView.setId(ViewCompat.generateViewId());
        questionValueTextView.setTag(modelData);


        questionValueTextView.setLayoutParams(lps);
        questionValueTextView.setGravity(Gravity.TOP);
        CardView q = ((CardView) l.getParent());
        ReportAnswerModel reportAnswerData = (ReportAnswerModel)q.getTag(R.id.report_answer_tag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            questionValueTextView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            questionValueTextView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
        }
        DictionaryTextProvider dictionary = new DictionaryTextProvider(mContext);
        for (int i = 0; i < modelData.getElements().size(); i++) {
            int val = modelData.getElements().get(i).getTextId();
            String title = dictionary.text(modelData.getElements().get(i).getDictionaryId(), SYSTEM_DICT_LANG, val, null);
            if (title!= null && !title.isEmpty()) {
                questionValueTextView.setText(i > 0 ? ((String) questionValueTextView.getText()).concat("\n").concat(title) : ((String) questionValueTextView.getText()).concat(title));
            }
        }
        if (!"".equalsIgnoreCase(modelData.getAttribute())){
            try{
                String htmlText = (String)modelData.getDefaultValue();
                if (!"".equalsIgnoreCase(htmlText)){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        questionValueTextView.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        questionValueTextView.setText(Html.fromHtml(htmlText));
                    }
                }

                JSONObject jsonObject = new JSONObject(modelData.getAttribute());
                if(JSONUtils.has(jsonObject, "focus")){
                    Object focus = JSONUtils.get(jsonObject, "focus");
                    if (focus instanceof Boolean) mHasFocus = (Boolean)focus;
                    if (focus instanceof Integer) mHasFocus = ((Integer)focus) ==1;
                }

            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }



        modelData.setValue(questionValueTextView.getText());
        reportAnswerData.setValue(questionValueTextView.getText());
        l.addView(questionValueTextView);
    }

    private void prepareSingleChoiceQuestion(View questionSubText, ConstraintLayout l, ReportDataModel.reportQuestionDataModel modelData) {

        ConstraintLayout.LayoutParams lps = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lps.leftMargin = BindUtils.dpToPx(mContext, 20);
        lps.topMargin = BindUtils.dpToPx(mContext, 12);
        lps.rightMargin = BindUtils.dpToPx(mContext, 20);
        lps.bottomMargin = BindUtils.dpToPx(mContext, 0);
        lps.leftToLeft = l.getId();
        lps.rightToRight = l.getId();
        lps.topToBottom = questionSubText.getId();
        lps.bottomToBottom = l.getId();

        int EMPTY_VALUE_IDX = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        CharSequence[] listOfChoices = prepareDialogItems(modelData);



        final EditText choiceQuestionView = new EditText(mContext);
        choiceQuestionView.setId(ViewCompat.generateViewId());
        choiceQuestionView.setTag(modelData);


        choiceQuestionView.setLayoutParams(lps);
        choiceQuestionView.setInputType(InputType.TYPE_NULL);
        choiceQuestionView.setSingleLine();
        choiceQuestionView.setFocusableInTouchMode(true);
        l.addView(choiceQuestionView);
        CardView q = (CardView)choiceQuestionView.getParent().getParent();
        final ReportAnswerModel reportAnswerData = (ReportAnswerModel)q.getTag(R.id.report_answer_tag);
        markQuestion(q, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setSingleChoiceItems(listOfChoices, -1, (dialog, which) -> ((AlertDialog) dialog).getListView().setTag(which));

        // A selection at or below the empty index clears the answer.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            ListView lw = ((AlertDialog) dialog).getListView();
            if ((lw.getTag() instanceof Integer) && (((Integer) lw.getTag()).intValue() > EMPTY_VALUE_IDX)) {
                ReportDataModel.commandElement selec = modelData.getCommandValues(((DataProvider) mContext).getData()).get((Integer) lw.getTag());
                clearChildQuestions(modelData.getIndex());
                try{
                    JSONArray rcq = selec.getChildQuestion();
                    if(rcq != null){
                        for (int j = 0; j < rcq.length(); j++) {
                            JSONObject jo = rcq.getJSONObject(j);
                            int qIdx = (int)JSONUtils.get(jo, "QuestionIndex");
                            CardView newQS = renderReportQuestion(qIdx);
                            newQS.setTag(R.id.report_child_question_tag, modelData.getIndex());
                        }
                    }

                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

                choiceQuestionView.setText(selec.getValue());
                String ss1 = selec.getKey();
                markQuestion(q, false);
                reportAnswerData.setValue(ss1);
                actualizeQuestion(q, selec.getAttribute());

            } else {
                reportAnswerData.setValue(null);
                choiceQuestionView.setText(null);
            }

            dialog.dismiss();
        });
        final AlertDialog d = builder.create();
        choiceQuestionView.setOnFocusChangeListener((view, b) -> {
            if (b) {
                if (!modelData.getReadOnly()) {
                    getView().findViewById(R.id.reportContainer).requestFocus();
                    d.show();
                }
            }
        });

        if (modelData.getValue() == null) {
            choiceQuestionView.setText(null);
        } else {
            choiceQuestionView.setText((String) modelData.getValue());
        }

        JSONObject data = ((DataProvider) mContext).getData();
        for (int i = 0; i < modelData.getCommandValues(data).size(); i++) {
            if (modelData.getCommandValues(data).get(i).getSelected()) {
                choiceQuestionView.setText(modelData.getCommandValues(data).get(i).getValue());
                reportAnswerData.setValue(modelData.getCommandValues(data).get(i).getKey());
                break;
            }
        }

    }
    private void clearChildQuestions(int idx){
        LinearLayout mLayout = getView().findViewById(R.id.reportContainer);
        for (int i = mLayout.getChildCount() - 1; i >= 0; i--) {
            View child= mLayout.getChildAt(i);
            if (child instanceof CardView){
                Object tag = child.getTag(R.id.report_child_question_tag);
                if ((tag != null) && ((int)tag == idx)) {
                    mLayout.removeView(child);
                }
            }
        }
    }
    private void actualizeQuestion(CardView cw, JSONArray qs){
        if (qs == null) {
            return;
        }
        try{
            for (int i = 0; i < qs.length(); i++) {
                JSONObject qo = qs.getJSONObject(i);
                if (qo != null){
                    actualizeQuestion(cw, qo);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void actualizeQuestion(CardView cw, JSONObject qo) {
        if (qo == null) {
            return;
        }
        try{
            LinearLayout mLayout = getView().findViewById(R.id.reportContainer);
            for(int i=0; i<mLayout.getChildCount(); i++) {
                if (mLayout.getChildAt(i) instanceof CardView){
                    markQuestion((CardView)mLayout.getChildAt(i), false);
                    Object tag = mLayout.getChildAt(i).getTag();
                    if (tag instanceof ReportDataModel.reportQuestionDataModel) {
                        int qIdx = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                        if(JSONUtils.has(qo, "QuestionIndex")){
                            qIdx = (int)JSONUtils.get(qo, "QuestionIndex");
                        }
                        if(((ReportDataModel.reportQuestionDataModel) tag).getIndex() == qIdx){
                            if(JSONUtils.has(qo, "Required")){
                                int required = (int)JSONUtils.get(qo, "Required");
                                ((ReportDataModel.reportQuestionDataModel) tag).setRequired(required == 1);

                            }
                        }
                    }
                }
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private CharSequence[] prepareDialogItems(ReportDataModel.reportQuestionDataModel modelData) {
        JSONObject data = ((DataProvider) mContext).getData();
        CharSequence[] cs = new CharSequence[modelData.getCommandValues(data).size()];
        for (int i = 0; i < modelData.getCommandValues(data).size(); i++) {
            cs[i] = modelData.getCommandValues(data).get(i).getValue();
        }
        return cs;
    }

    
}
