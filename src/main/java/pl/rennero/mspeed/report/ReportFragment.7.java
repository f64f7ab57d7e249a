package pl.rennero.mspeed.report;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.DataUtils;

public class ReportFragment extends Fragment implements FragmentTag, FragemntDataProvider, RecyclerViewAdapter.ItemListener {


    private Context mContext;

    public ReportDataModel mReport;


    public int mPostRequest;
    private String mDetail = "";


    private boolean mHasFocus = false;
    private AlertDialog mAlertDialog = null;


    private void performEndpointRequest(final View target, final JSONObject data, final String barcode, final ReportDataModel.reportQuestionDataModel question, ReportAnswerModel answer) {
        if ("".equalsIgnoreCase(barcode)) return;
        int language = ((DataProvider) mContext).getCurrentLanguage();
        int request = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        String text = new DictionaryTextProvider(mContext).text(request, language, -987, null);
        ProgressDialog requestProgressDialog = new ProgressDialog(mContext);
        requestProgressDialog.setTitle(((AppCompatActivity) mContext).getTitle());
        requestProgressDialog.setMessage(text);
        requestProgressDialog.setCancelable(false);
        requestProgressDialog.setIndeterminate(true);
        new Thread(() -> {
            try {
                ((AppCompatActivity) mContext).runOnUiThread(requestProgressDialog::show);
                JSONObject result = null;
                try {
                    result = requestEndpointData(data, barcode, question.getEndpointEncode());
                } finally {
                    ((AppCompatActivity) mContext).runOnUiThread(requestProgressDialog::hide);
                }
                if (result == null) {
                    question.setValue(null);
                    answer.setValue(null);
                    ((BackStackNavigator) mContext).setBackStackBlocked(false);
                    return;
                }
                if (JSONUtils.has(result, "Response")) {
                    int response = (int) JSONUtils.get(result, "Response");
                    Boolean errorSound = false;
                    if (JSONUtils.has(result, "errorSound")) {
                        Object errorSoundValue = JSONUtils.get(result, "errorSound");
                        errorSound = ((errorSoundValue instanceof Boolean) ? (Boolean) errorSoundValue : false) ||
                                ((errorSoundValue instanceof Integer) ? ((int) errorSoundValue == 1) : false);
                        Ringtone errorRingtone = DatabaseHelper.errorRingtoneSettings(mContext);
                        if (errorSound && errorRingtone != null)
                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                try {
                                    errorRingtone.stop();
                                    errorRingtone.play();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                    }
                    // response -999 sends the user back to the login screen
                    if (response == -999) {
                        ((BackStackNavigator) mContext).setBackFragment("LOGIN_FRAGMENT");
                        ((BackStackNavigator) mContext).activateBackFragment();
                    }
                    if (response != 1) {
                        question.setValue(null);
                        answer.setValue(null);
                        ((AppCompatActivity) mContext).runOnUiThread(() -> {
                            if (target instanceof EditText) ((EditText) target).setText("");
                        });
                        requestErrorResponse(target, result);
                        if (JSONUtils.has(result, "SaveState")) {
                            int index = (int) JSONUtils.get(result, "SaveState");
                            mReport.setSaveState(index == 1);
                            ((AppCompatActivity) mContext).runOnUiThread(() -> ((Button) getView().findViewById(R.id_2.reportSave)).setVisibility(mReport.getSaveState() ? View.VISIBLE : View.GONE));
                        }
                    } else {
                        String dialogMessage = null;
                        Boolean cancelable = false;
                        if (JSONUtils.has(result, "DialogMessage"))
                            dialogMessage = (String) JSONUtils.get(result, "DialogMessage");
                        if (dialogMessage != null && !dialogMessage.isEmpty()) {
                            String defaultPositiveButton = ((DataProvider) mContext).getPositiveButtonText();
                            String positiveButton = JSONUtils.has(result, "PositiveButtonText")
                                    ? (String) JSONUtils.get(result, "PositiveButtonText") : defaultPositiveButton;
                            String defaultNegativeButton = ((DataProvider) mContext).getNegativeButtonText();
                            String negativeButton = JSONUtils.has(result, "NegativeButtonText")
                                    ? (String) JSONUtils.get(result, "NegativeButtonText") : defaultNegativeButton;
                            if (JSONUtils.has(result, "cancelable"))
                                cancelable = ((int) JSONUtils.get(result, "cancelable") == 1);
                            JSONObject repeatData = JSONUtils.rightClone(data, result);
                            repeatData.remove("DialogMessage");
                            Boolean finalCancelable = cancelable;
                            String finalDialogMessage = dialogMessage;
                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                                dialog.setTitle(((AppCompatActivity) mContext).getTitle());
                                dialog.setMessage(finalDialogMessage);
                                dialog.setCancelable(finalCancelable);
                                dialog.setPositiveButton(positiveButton, (dialog12, which12) -> {
                                    try {
                                        dialog12.dismiss();
                                        repeatData.put("Positive", 1);
                                        repeatData.put("Negative", 0);
                                        new Thread(() -> {
                                            ((BackStackNavigator) mContext).setBackStackBlocked(true);
                                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                                performEndpointRequest(target, repeatData, barcode, question, answer);
                                            });
                                        }).start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                dialog.setNegativeButton(negativeButton, (dialog1, which1) -> {
                                    try {
                                        dialog1.dismiss();
                                        repeatData.put("Positive", 0);
                                        repeatData.put("Negative", 1);
                                        new Thread(() -> {
                                            ((BackStackNavigator) mContext).setBackStackBlocked(true);
                                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                                performEndpointRequest(target, repeatData, barcode, question, answer);
                                            });
                                        }).start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                dialog.create().show();
                            });
                        } else {
                            commitEndpointResponse(result);
                            if (JSONUtils.has(result, "SaveState")) {
                                int index = (int) JSONUtils.get(result, "SaveState");
                                mReport.setSaveState(index == 1);
                                ((AppCompatActivity) mContext).runOnUiThread(() -> ((Button) getView().findViewById(R.id_2.reportSave)).setVisibility(mReport.getSaveState() ? View.VISIBLE : View.GONE));
                            }
                            if (JSONUtils.has(result, "ClearContent"))
                                if (((int) JSONUtils.get(result, "ClearContent")) == 1)
                                    ((AppCompatActivity) mContext).runOnUiThread(() -> clearContent(false));
                            if (JSONUtils.has(result, "ReportData")) {
                                mHasFocus = false;
                                reportData((JSONArray) JSONUtils.get(result, "ReportData"));
                            }
                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                LinearLayout container = getView().findViewById(R.id_2.reportContainer);
                                renderReportQuestions(mReport.getQuestions().indexOf(question) + 1, container, mReport, false, false);
                                target.setEnabled(false); // close last answer
                            });
                            ((BackStackNavigator) mContext).setBackStackBlocked(false);
                            requestToastResponse(result, question.getAttribute());
                            requestSnackbarResponse(result, question.getAttribute());
                            requestMessageResponse(result, question.getAttribute());
                            if (JSONUtils.has(result, "PostRequest")) {
                                int postRequest = (int) JSONUtils.get(result, "PostRequest");
                                ((AppCompatActivity) mContext).runOnUiThread(() -> DataUtils.buttonClick(mContext, getView(), postRequest));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ((BackStackNavigator) mContext).setBackStackBlocked(false);
            }
        }).start();
    }

    private Boolean requestSnackbarResponse(JSONObject result, String token) {
        if (result.has("SnackbarMessage")) {
            String message = (String) JSONUtils.get(result, "SnackbarMessage");
            if (!"".equalsIgnoreCase(message)) {
                ((AppCompatActivity) mContext).runOnUiThread(() -> {
                    finalizeEndpointRequest(token);
                    ShowSnackbar(message);
                });
                return true;
            }
        }
        return false;
    }

    private JSONObject requestEndpointPayload(int index, int type, String barcode, ReportDataModel.reportQuestionDataModel question, String value) {
        JSONObject rv = new JSONObject();
        try {
            rv.put("Barcode", value);
            rv.put("ReportIndex", question.getReportIndex());
            rv.put("QuestionIndex", question.getIndex());
            rv.put("Language", ((DataProvider) mContext).getCurrentLanguage());
            rv.put("Request", index);
            rv.put("RequestType", type);
            rv.put("CustomData", mDetail);

            rv.put("UserId", ((DataProvider) mContext).getCurrentUserIndex());
            rv.put("Index", ((DataProvider) mContext).getCurrentUserIndex());
            rv.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
            rv.put("DeviceId", DataUtils.deviceId(mContext));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rv;
    }

    private Boolean finalizeEndpointRequest(String token) {
        try {
            if ("".equalsIgnoreCase(token) || token == null) return false;
            JSONObject tokenObject = new JSONObject(token);
            int emptyInteger = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            if (JSONUtils.has(tokenObject, "NextTabRedirect")) {
                int index = (int) JSONUtils.get(tokenObject, "NextTabRedirect");
                DataUtils.buttonClick(mContext, getView(), index);
                return false;
            }
            if (JSONUtils.has(tokenObject, "PreviousTab"))
                ((BackStackNavigator) mContext).setBackFragment((String) JSONUtils.get(tokenObject, "PreviousTab"));
            if (JSONUtils.has(tokenObject, "NextTab"))
                ((FragmentNavigator) mContext).replaceFragment((String) JSONUtils.get(tokenObject, "NextTab"), new JSONObject());
            if (mPostRequest > emptyInteger) {
                DataUtils.buttonClick(mContext, getView(), mPostRequest);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void commitEndpointResponse(JSONObject data) {
        try {
            if (JSONUtils.has(data, "Command")) {
                String command = (String) JSONUtils.get(data, "Command");
                if (command != null && !command.isEmpty()) performEndpointCommand(command, data);
            }
            if (JSONUtils.has(data, "EndpointData")) {
                Object object = JSONUtils.get(data, "EndpointData");
                if (object instanceof JSONArray) {
                    commitEndpointResponse((JSONArray) object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void commitEndpointResponse(JSONArray data) {
        String detailCommand = "";
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                if (JSONUtils.has(item, "Command")) {
                    performEndpointCommand((String) JSONUtils.get(item, "Command"), item);
                    if (JSONUtils.has(item, "detailCommand"))
                        detailCommand = (String) JSONUtils.get(item, "detailCommand");
                }
            }
            if (!"".equalsIgnoreCase(detailCommand)) getDetailData(detailCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getDetailData(String detailCommand) {
        try {
            int emptyValue = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            JSONObject parameters = ((DataProvider) mContext).getData();
            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            Cursor objectsToRedownload = DatabaseHelper.self(mContext).simpleOpen(mContext, detailCommand, database, parameters);
            if (objectsToRedownload.moveToFirst()) {
                int detail1 = DatabaseHelper.getColumnIndex(objectsToRedownload, "Detail1");
                if (detail1 > emptyValue) {
                    int detail1Value = objectsToRedownload.getInt(detail1);
                    ((DataProvider) mContext).setDetail1(detail1Value);
                }
                int detail2 = DatabaseHelper.getColumnIndex(objectsToRedownload, "Detail2");
                if (detail2 > emptyValue) {
                    int detail2Value = objectsToRedownload.getInt(detail2);
                    ((DataProvider) mContext).setDetail2(detail2Value);
                }
                int detail3 = DatabaseHelper.getColumnIndex(objectsToRedownload, "Detail3");
                if (detail3 > emptyValue) {
                    int detail3Value = objectsToRedownload.getInt(detail3);
                    ((DataProvider) mContext).setDetail3(detail3Value);
                }
                int detail4 = DatabaseHelper.getColumnIndex(objectsToRedownload, "Detail4");
                if (detail4 > emptyValue) {
                    int detail4Value = objectsToRedownload.getInt(detail4);
                    ((DataProvider) mContext).setDetail4(detail4Value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean requestMessageResponse(JSONObject object, String token) {
        try {
            if (JSONUtils.has(object, "ResponseMessage")) {
                String message = (String) JSONUtils.get(object, "ResponseMessage");
                if (message != null && !message.isEmpty()) {
                    Boolean cancelable = false;
                    if (JSONUtils.has(object, "cancelable"))
                        cancelable = ((int) JSONUtils.get(object, "cancelable") == 1);
                    Boolean finalCancelable = cancelable;
                    ((AppCompatActivity) mContext).runOnUiThread(() -> {
                        if (mAlertDialog != null) mAlertDialog.hide();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setTitle(((AppCompatActivity) mContext).getTitle());
                        dialog.setMessage(message);
                        dialog.setCancelable(finalCancelable);
                        dialog.setPositiveButton(android.R.string.ok, (dialog1, which1) -> {
                            dialog1.dismiss();
                            finalizeEndpointRequest(token);
                        });
                        mAlertDialog = dialog.show();
                    });
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void performEndpointCommand(String command, JSONObject data) {
        try {
            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            DatabaseHelper.self(mContext).openOrExecute(mContext, command, database, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestErrorResponse(final View target, JSONObject res) {
        try {
            String errorMessage = "";
            if (JSONUtils.has(res, "ErrorMessage"))
                errorMessage = (String) JSONUtils.get(res, "ErrorMessage");
            if (errorMessage != null && !errorMessage.isEmpty()) {
                boolean cancelable = JSONUtils.has(res, "cancelable") && (((int) JSONUtils.get(res, "cancelable")) == 1);
                String finalErrorMessage = errorMessage;
                ((AppCompatActivity) mContext).runOnUiThread(() -> {
                    if (mAlertDialog != null) mAlertDialog.hide();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(((AppCompatActivity) mContext).getTitle());
                    dialog.setMessage(finalErrorMessage);
                    dialog.setCancelable(cancelable);
                    dialog.setPositiveButton(android.R.string.ok, (dialog1, which1) -> {
                        if (target instanceof EditText) {
                            ((EditText) target).setText("");
                        }
                        dialog1.dismiss();
                    });
                    mAlertDialog = dialog.show();
                });
            } else {
                if (JSONUtils.has(res, "ErrorToast")) {
                    String toast = (String) JSONUtils.get(res, "ErrorToast");
                    if (toast != null)
                        ((AppCompatActivity) mContext).runOnUiThread(() -> Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show());
                }
                if (JSONUtils.has(res, "ErrorSnackbar")) {
                    String snackbar = (String) JSONUtils.get(res, "ErrorSnackbar");
                    if (snackbar != null)
                        ((AppCompatActivity) mContext).runOnUiThread(() -> ShowSnackbar(snackbar));
                }
                if (JSONUtils.has(res, "NextTab")) {
                    String next = (String) JSONUtils.get(res, "NextTab");
                    if (!"".equalsIgnoreCase(next))
                        ((AppCompatActivity) mContext).runOnUiThread(() -> ((FragmentNavigator) mContext).replaceFragment(next, new JSONObject()));


                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
