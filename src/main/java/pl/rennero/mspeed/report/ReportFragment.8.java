package pl.rennero.mspeed.report;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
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
    private boolean mHasFocus = false;

    //-------------------------------------------------------------------------
    //#
    //#   Events and rules
    //#   ----------------
    //#
    //------------------------------------------------------------------------

    private void ShowSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) (snackbar.getView()).findViewById(R.id.snackbar_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
        } else {
            textView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Large);
        }
        snackbar.show();
    }

    //-------------------------------------------------------------------------
    //#
    //#   Data accessors
    //#   --------------
    //#
    //------------------------------------------------------------------------

    private JSONObject requestEndpointData(JSONObject data, String endpoint, boolean escape) {
        HttpURLConnection connection = null;
        try {
            try {
                URL url = new URL(endpoint);

                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept", "application/json");
                connection.addRequestProperty("DeviceId", DataUtils.deviceId(mContext));
                data.put("CurrentLanguage", DatabaseHelper.self(mContext).currentLanguage(mContext));

                String payload = data.toString();
                connection.setRequestProperty("RequestToken", DataUtils.hashPayload(mContext, payload, null));

                try (OutputStream out = connection.getOutputStream()) {
                    if (escape) {
                        out.write(Uri.encode(data.toString()).getBytes());
                    } else {
                        out.write(payload.getBytes());
                    }
                    out.flush();
                    try (InputStream is = connection.getInputStream()) {
                        // Follow a temporary redirect to the new location
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                            String redirect = connection.getHeaderField("Location");
                            return requestEndpointData(redirect, escape, data);
                        }
                        return new JSONObject(DataUtils.readBuffer(is));
                    }
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void prepareTextQuestion(View topCard, ConstraintLayout cl, ReportDataModel.reportQuestionDataModel question) {
        int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();

        View topView = null;
        JSONArray elementList = question.getComplexContent();
        for (int index = 0; index < elementList.length(); index++) {
            try {
                JSONObject partElement = elementList.getJSONObject(index);
                if (StringUtils.containsIgnoreCase((String) JSONUtils.get(partElement, "class"), "label")) {
                    ConstraintLayout.LayoutParams clp = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    clp.leftMargin = BindUtils.dpToPx(mContext, 20);
                    clp.topMargin = BindUtils.dpToPx(mContext, 12);
                    clp.rightMargin = BindUtils.dpToPx(mContext, 20);
                    clp.bottomMargin = BindUtils.dpToPx(mContext, 0);
                    clp.leftToLeft = cl.getId();
                    clp.rightToRight = cl.getId();
                    clp.topToBottom = (index == 0 ? topCard.getId() : topView.getId());

                    TextView text = new TextView(mContext);
                    text.setId(ViewCompat.generateViewId());
                    text.setLayoutParams(clp);
                    BindUtils.bind(mContext, text, null, partElement);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        text.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                    } else {
                        text.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
                    }

                    cl.addView(text);

                    topView = text;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ConstraintLayout.LayoutParams elp = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.leftMargin = BindUtils.dpToPx(mContext, 20);
        elp.topMargin = BindUtils.dpToPx(mContext, 12);
        elp.rightMargin = BindUtils.dpToPx(mContext, 20);
        elp.bottomMargin = BindUtils.dpToPx(mContext, 0);
        elp.leftToLeft = cl.getId();
        elp.rightToRight = cl.getId();
        elp.topToBottom = (elementList.length() > 0 ? topView.getId() : topCard.getId());
        elp.bottomToBottom = cl.getId();

        EditText edit = new EditText(mContext);
        edit.setId(ViewCompat.generateViewId());
        edit.setTag(question);
        edit.setLayoutParams(elp);
        edit.setGravity(Gravity.TOP);

        if (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.EDIT_QUESTION) {
            edit.setSingleLine();
        }
        if (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.DATETIME_QUESTION) {
            edit.setSingleLine();
            edit.setInputType(InputType.TYPE_CLASS_DATETIME);
        }
        if (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.DATE_QUESTION) {
            edit.setSingleLine();
            edit.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE | InputType.TYPE_CLASS_DATETIME);
        }
        if (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.TIME_QUESTION) {
            edit.setSingleLine();
            edit.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME | InputType.TYPE_CLASS_DATETIME);
        }

        if (question.getValue() == null) {
            edit.setText(null);
        } else {
            edit.setText((String) question.getValue());
        }
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used at the moment!
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used at the moment!
            }

            @Override
            public void afterTextChanged(Editable text) {
                textChanged(edit, text);
            }
        });
        cl.addView(edit);

        if (!"".equalsIgnoreCase(question.getAttribute())) {
            try {
                String defaultValue = (String) question.getDefaultValue();
                if (!"".equalsIgnoreCase(defaultValue)) {
                    edit.setText(defaultValue);
                    textChanged(edit, new SpannableStringBuilder(defaultValue));
                }
                JSONObject attributesSet = new JSONObject(question.getAttribute());
                BindUtils.bind(mContext, edit, getView(), attributesSet);
                if (JSONUtils.has(attributesSet, "focus")) {
                    Object focus = JSONUtils.get(attributesSet, "focus");
                    if (focus instanceof Boolean) {
                        mHasFocus = (Boolean) focus;
                    }
                    if (focus instanceof Integer) {
                        mHasFocus = (Integer) focus == 1;
                    }
                    if (mHasFocus) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> ((AppCompatActivity) mContext).runOnUiThread(() -> {
                            try {
                                edit.requestFocus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }), 100);
                    }
                }
                if (JSONUtils.has(attributesSet, "inputMode")) {
                    Object inputMode = JSONUtils.get(attributesSet, "inputMode");
                    if (inputMode != null) {
                        if ("physicalScanner".equalsIgnoreCase((String) inputMode)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                edit.setShowSoftInputOnFocus(false);
                            } else {
                                edit.setInputType(InputType.TYPE_NULL);
                            }
                        }
                    }
                }

                if (JSONUtils.has(attributesSet, "promptDictionaryId")) {
                    int promptDictionaryId = (int) JSONUtils.get(attributesSet, "promptDictionaryId");
                    if (JSONUtils.has(attributesSet, "promptTextId")) {
                        int promptTextId = (int) JSONUtils.get(attributesSet, "promptTextId");
                        String promptText = new DictionaryTextProvider(mContext).text(
                                promptDictionaryId,
                                currentLanguage,
                                promptTextId,
                                null
                        );
                        edit.setHint("".equalsIgnoreCase(promptText) ? null : promptText);
                    }
                }
                if (JSONUtils.has(attributesSet, "promptText")) {
                    String promptText = (String) JSONUtils.get(attributesSet, "promptText");
                    edit.setHint("".equalsIgnoreCase(promptText) ? null : promptText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void prepareIntegerQuestion(View topCard, ConstraintLayout cl, ReportDataModel.reportQuestionDataModel question) {
        int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();

        View topView = null;
        JSONArray elementList = question.getComplexContent();
        for (int index = 0; index < elementList.length(); index++) {
            try {
                JSONObject partElement = elementList.getJSONObject(index);
                if (StringUtils.containsIgnoreCase((String) JSONUtils.get(partElement, "class"), "label")) {
                    ConstraintLayout.LayoutParams clp = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    clp.leftMargin = BindUtils.dpToPx(mContext, 20);
                    clp.topMargin = BindUtils.dpToPx(mContext, 12);
                    clp.rightMargin = BindUtils.dpToPx(mContext, 20);
                    clp.bottomMargin = BindUtils.dpToPx(mContext, 0);
                    clp.leftToLeft = cl.getId();
                    clp.rightToRight = cl.getId();
                    clp.topToBottom = (index == 0 ? topCard.getId() : topView.getId());

                    TextView text = new TextView(mContext);
                    text.setId(ViewCompat.generateViewId());
                    text.setLayoutParams(clp);
                    BindUtils.bind(mContext, text, null, partElement);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        text.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                    } else {
                        text.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
                    }

                    cl.addView(text);

                    topView = text;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ConstraintLayout.LayoutParams elp = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.leftMargin = BindUtils.dpToPx(mContext, 20);
        elp.topMargin = BindUtils.dpToPx(mContext, 12);
        elp.rightMargin = BindUtils.dpToPx(mContext, 20);
        elp.bottomMargin = BindUtils.dpToPx(mContext, 0);
        elp.leftToLeft = cl.getId();
        elp.rightToRight = cl.getId();
        elp.topToBottom = (elementList.length() > 0 ? topView.getId() : topCard.getId());
        elp.bottomToBottom = cl.getId();

        EditText edit = new EditText(mContext);
        edit.setId(ViewCompat.generateViewId());
        edit.setTag(question);
        edit.setLayoutParams(elp);

        edit.setSingleLine();
        edit.setFocusable(!question.getReadOnly());
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used at the moment!
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used at the moment!
            }

            @Override
            public void afterTextChanged(Editable text) {
                textChanged(edit, text);
            }
        });

        float minimum = NumberUtils.toInt(question.getMinValue().replace(",", "."), 0);
        float maximum = NumberUtils.toInt(question.getMaxValue().replace(",", "."), 0);
        if (minimum + maximum > 0) {
            MinMaxFilter filter = new MinMaxFilter();
            filter.setAllowSeparator(false);
            if (NumberUtils.isParsable(question.getMinValue().replace(",", "."))) {
                filter.setMinValue(minimum);
            }
            if (NumberUtils.isParsable(question.getMaxValue().replace(",", "."))) {
                filter.setMaxValue(maximum);
            }
            edit.setFilters(new InputFilter[]{filter});
        }

        cl.addView(edit);

        if (!"".equalsIgnoreCase(question.getAttribute())) {
            try {
                String defaultValue = (String) question.getDefaultValue();
                if (!"".equalsIgnoreCase(defaultValue)) {
                    edit.setText(defaultValue);
                    textChanged(edit, new SpannableStringBuilder(defaultValue));
                }
                JSONObject attributesSet = new JSONObject(question.getAttribute());
                if (JSONUtils.has(attributesSet, "focus")) {
                    Object focus = JSONUtils.get(attributesSet, "focus");
                    if (focus instanceof Boolean) {
                        mHasFocus = (Boolean) focus;
                    }
                    if (focus instanceof Integer) {
                        mHasFocus = (Integer) focus == 1;
                    }
                    if (mHasFocus) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> ((AppCompatActivity) mContext).runOnUiThread(() -> {
                            try {
                                edit.requestFocus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }), 100);
                    }
                }
                if (JSONUtils.has(attributesSet, "promptDictionaryId")) {
                    int promptDictionaryId = (int) JSONUtils.get(attributesSet, "promptDictionaryId");
                    if (JSONUtils.has(attributesSet, "promptTextId")) {
                        int promptTextId = (int) JSONUtils.get(attributesSet, "promptTextId");
                        String promptText = new DictionaryTextProvider(mContext).text(
                                promptDictionaryId,
                                currentLanguage,
                                promptTextId,
                                null
                        );
                        edit.setHint("".equalsIgnoreCase(promptText) ? null : promptText);
                    }
                }
                if (JSONUtils.has(attributesSet, "promptText")) {
                    String promptText = (String) JSONUtils.get(attributesSet, "promptText");
                    edit.setHint("".equalsIgnoreCase(promptText) ? null : promptText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void textChanged(View view, Editable text) {
        try {
            if (view.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                CardView card = (CardView) view.getParent().getParent();
                ReportAnswerModel currentAnswer = (ReportAnswerModel) card.getTag(R.id.report_answer_tag);
                ReportDataModel.reportQuestionDataModel tag = (ReportDataModel.reportQuestionDataModel) view.getTag();
                currentAnswer.setQuesttionIndex(tag.getIndex());
                if (text != null && !text.toString().isEmpty()) {
                    currentAnswer.setValue(text.toString());
                    tag.setValue(text.toString());
                    markQuestion(card, false);
                } else {
                    currentAnswer.setValue(null);
                    tag.setValue(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Switch prepareSelectQuestionSwitch(ReportDataModel.reportQuetionElementDataModel element) {
        ConstraintLayout.LayoutParams clp = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.leftMargin = BindUtils.dpToPx(mContext, 8);
        clp.topMargin = BindUtils.dpToPx(mContext, 8);
        clp.rightMargin = BindUtils.dpToPx(mContext, 8);
        clp.bottomMargin = BindUtils.dpToPx(mContext, 8);

        Switch button = new Switch(mContext);
        button.setId(ViewCompat.generateViewId());
        button.setTag(element);
        button.setLayoutParams(clp);
        return button;
    }
}
