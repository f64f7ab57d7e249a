package pl.rennero.mspeed.report;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.deployment.ClientDeploymentHelper;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.list.RecyclerViewItemDataModel;
import pl.rennero.mspeed.log.Log;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.DataUtils;

public class ReportFragment extends Fragment implements FragmentTag, FragemntDataProvider, RecyclerViewAdapter.ItemListener {

    private String mDetail = "";

    private Context mContext;
    public ReportDataModel mReport;

    // Dictionary error text stored when requestEndpointData() fails.
    private String mLastError = "";

    // On-demand report value sent by commitOnDemandReport()
    private int mOnDemandReport;

    private void commitOnDemandReport(){
        int onDemandReport = mOnDemandReport;
        new Thread(() -> {
            try{
                JSONObject object = new ClientDeploymentHelper(mContext).endpoint(mContext.getResources().getInteger(R.integer.MOBILE_ON_DEMAND_REPORT_ENDPOINT));
                if(null == object || 0 ==object.length()) return;
                JSONObject request = new JSONObject();
                request.put("Index", DatabaseHelper.self(mContext).currentUserIndex(mContext));
                request.put("OnDemandReport", onDemandReport);
                request.put("RequestType", mContext.getResources().getInteger(R.integer.REMOTE_SET));
                request.put("DeviceId", DataUtils.deviceId(mContext));
                request.put("VersionName", "2023.04.26.1604");
                request.put("VersionCode", 496);

                DataUtils.requestEndpointData(mContext, object, false, request.toString());

            } catch (Exception exception) {
                Log.LogE(mContext, getClass().getName(), exception);
                android.util.Log.e("commitOnDemandReport", toString() + " > " + exception.toString());
                exception.printStackTrace();
            }
        }).start();
    }

    // Shows the toast message returned by the server, if any, and finishes the endpoint request
    private boolean requestToastResponse(JSONObject responseJSON, String endPoint){
        if (responseJSON.has("ToastMessage")) {
            String toastMessage = (String) JSONUtils.get(responseJSON, "ToastMessage");
            if (!"".equalsIgnoreCase(toastMessage)) {
                ((AppCompatActivity) mContext).runOnUiThread(()->{
                            finalizeEndpointRequest(endPoint);
                    Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG).show();
                });
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private JSONObject print(String address, boolean deployment, JSONObject jsonObject) {
        HttpURLConnection connection = null;
        try {
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestProperty("Accept", "application/json");
                connection.addRequestProperty("DeviceId", DataUtils.deviceId(mContext));
                connection.addRequestProperty("Index", String.valueOf(((DataProvider) mContext).getCurrentUserIndex()));
                jsonObject.put("CurrentLanguage", DatabaseHelper.self(mContext).currentLanguage(mContext));

                String payload = jsonObject.toString();
                connection.setRequestProperty("RequestToken", DataUtils.hashPayload(mContext, jsonObject.toString(), null));

                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write((deployment ? Uri.encode(jsonObject.toString()) : payload).getBytes());
                    outputStream.flush();
                    try (InputStream inputStream = connection.getInputStream()) {
                        if (connection.getResponseCode() == 302) {
                            return print(connection.getHeaderField("Location"), deployment, jsonObject);
                        } else if (connection.getResponseCode() == 200) {
                            return new JSONObject(DataUtils.readBuffer(inputStream));
                        }
                    }
                }
                return jsonObject;
            } finally {
                connection.disconnect();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.LogE(mContext, getClass().getName(), exception);
        }
        return jsonObject;
    }

    private JSONObject requestEndpointData(String address, boolean deployment, JSONObject jsonObject) {
        String networkError = "";
        try {
            int language = ((DataProvider)mContext).getCurrentLanguage();
            networkError = new DictionaryTextProvider(mContext).text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY), language, -890, null);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestProperty("Accept", "application/json");
                connection.addRequestProperty("DeviceId", DataUtils.deviceId(mContext));
                connection.addRequestProperty("Index", String.valueOf(((DataProvider) mContext).getCurrentUserIndex()));
                jsonObject.put("CurrentLanguage", DatabaseHelper.self(mContext).currentLanguage(mContext));

                String payload = jsonObject.toString();
                connection.setRequestProperty("RequestToken", DataUtils.hashPayload(mContext, jsonObject.toString(), null));

                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write((deployment ? Uri.encode(jsonObject.toString()) : payload).getBytes());
                    outputStream.flush();
                    try (InputStream inputStream = connection.getInputStream()) {
                        if (connection.getResponseCode() == 302) {
                            return requestEndpointData(connection.getHeaderField("Location"), deployment, jsonObject);
                        }
                        return new JSONObject(DataUtils.readBuffer(inputStream));
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            mLastError = networkError;
            return null;
        }
    }

    // Builds the payload for saving the report together with its answers
    private JSONObject savePayload(Location location, int request, int requestType){
        JSONObject payload = new JSONObject();
        try {
            payload.put("Index", ((DataProvider) mContext).getCurrentUserIndex());
            payload.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
            payload.put("DeviceDateTime", ((DataProvider) mContext).getDeviceDateTime());
            payload.put("DeviceUTCDateTime", ((DataProvider) mContext).getDeviceUTCDateTime());
            payload.put("DeviceId", DataUtils.deviceId(mContext));
            payload.put("ReportIndex", mReport.getIndex());
            payload.put("Request", request);
            payload.put("RequestType", requestType);
            payload.put("ReportData", reportJsonData(location));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return payload;
    }

    // Adds the request, request type and user index to the given payload
    private JSONObject printPayload(int request, int requestType, JSONObject payload){
        try {
            payload.put("Request", request);
            payload.put("RequestType", requestType);
            payload.put("Index", ((DataProvider) mContext).getCurrentUserIndex());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return payload;
    }

    private JSONArray reportQuestionJsonData(JSONArray jsonArray, Location location, ReportDataModel.reportQuestionDataModel dataModel, ReportAnswerModel answerModel, String commitDate, String guid, long index) {
        try{
            if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION){
                boolean multibarcode = false;
                if(null != dataModel.getAttribute() && !"".equalsIgnoreCase(dataModel.getAttribute())){
                    JSONObject attribute = new JSONObject(dataModel.getAttribute());
                    if(JSONUtils.has(attribute, "serialBarcode")){
                        multibarcode = (Boolean) JSONUtils.get(attribute, "serialBarcode");
                    }
                }
                if(multibarcode){
                    JSONArray answers = (JSONArray) answerModel.getValue();
                    for (int i = 0; i < answers.length(); i++) {
                        dataModel.setValue(JSONUtils.get((JSONObject) answers.get(i), "title"));
                        jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid, index, location));
                    }
                    return jsonArray;
                }

            }

            if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST){
                jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));

            }else if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_QUESTION){
                jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));

            }else if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_EMPTY_QUESTION){
                jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));

            }else if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_QUESTION){
                jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));

            }else if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_LIST){
                jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));

            }else if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.PHOTO_QUESTION){
                if(null != answerModel.getValue()){
                    Object value = ((WeakReference) answerModel.getValue()).get();
                    RecyclerViewAdapter adapter = (RecyclerViewAdapter) value;
                    for (int i = 0; i < adapter.mValues.size(); i++) {
                        jsonArray.put(reportQuestionJsonData(dataModel, adapter.mValues.get(i), commitDate, guid,  index, location));
                    }
                }
            }else{
                if(answerModel.getReportElementAnswers().size() > 0){
                    for (int i = 0; i < answerModel.getReportElementAnswers().size(); i++){
                        jsonArray.put(reportQuestionJsonData(dataModel, (ReportAnswerModel.reportElementAnswerModel) answerModel.getReportElementAnswers().get(i), commitDate, guid,  index, location));
                    }
                }else{
                    jsonArray.put(reportQuestionJsonData(dataModel, answerModel, commitDate, guid,  index, location));
                }
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return jsonArray;
    }

    private JSONArray reportJsonData(Location location){
        JSONArray jsonArray = new JSONArray();
        try{
            LinearLayout mainLinearLayout = getView().findViewById(R.id.reportContainer);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String commitDate = simpleDateFormat.format(System.currentTimeMillis());
            String guid = UUID.randomUUID().toString();
            long index = (int) Calendar.getInstance().getTimeInMillis();
            for (int i = 0; i < mainLinearLayout.getChildCount(); i++) {
                if(mainLinearLayout.getChildAt(i) instanceof CardView){
                    if(mainLinearLayout.getChildAt(i).getTag() instanceof ReportDataModel.reportQuestionDataModel){
                        Object answerModel = mainLinearLayout.getChildAt(i).getTag(R.id.report_answer_tag);
                        ReportDataModel.reportQuestionDataModel dataModel = (ReportDataModel.reportQuestionDataModel) mainLinearLayout.getChildAt(i).getTag();
                        ReportAnswerModel answer = (ReportAnswerModel) answerModel;
                        evaluateQuestionData((CardView) mainLinearLayout.getChildAt(i), dataModel, answer);
                        jsonArray = reportQuestionJsonData(jsonArray, location, dataModel, answer, commitDate, guid,  index);
                    }
                }
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return jsonArray;
    }

    private void evaluateQuestionData(CardView cardView, ReportDataModel.reportQuestionDataModel dataModel, ReportAnswerModel answerModel){

        if(dataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION){
            try{
                if(null == dataModel.getAttribute() || "".equalsIgnoreCase(dataModel.getAttribute())){
                    return;
                }else{
                    JSONObject object = new JSONObject(dataModel.getAttribute());
                    boolean evaluate = false;
                    if(JSONUtils.has(object, "serialBarcode")){
                        boolean onBarcode = (Boolean) JSONUtils.get(object, "serialBarcode");
                        if(onBarcode){
                            evaluate = true;
                        }
                    }
                    if(!evaluate){
                        return;
                    }
                }

                ConstraintLayout constraintLayout = null;
                for (int i = 0; i < cardView.getChildCount(); i++) {
                    if(cardView.getChildAt(i) instanceof ConstraintLayout){
                        constraintLayout = (ConstraintLayout) cardView.getChildAt(i);
                        break;
                    }
                }

                if(null == constraintLayout){
                    return;
                }

                RecyclerView recyclerView = null;
                for (int i = 0; i < constraintLayout.getChildCount(); i++) {
                    if(constraintLayout.getChildAt(i) instanceof RecyclerView){
                        recyclerView = (RecyclerView) constraintLayout.getChildAt(i);
                        break;
                    }
                }

                if(null == recyclerView){
                    return;
                }

                RecyclerViewAdapter adapter = (RecyclerViewAdapter) recyclerView.getAdapter();
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < adapter.mValues.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", adapter.mValues.get(i).getTitle());
                    jsonArray.put(jsonObject);
                }

                answerModel.setValue(jsonArray);


            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }

    private JSONObject reportQuestionJsonData(ReportDataModel.reportQuestionDataModel dataModel, RecyclerViewItemDataModel reportElementAnswerModel, String commitDate, String guid, long index, Location location) {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("AnswerIndex", index);
            jsonObject.put("Fingerprint", ((DataProvider)mContext).getFingerprint());
            jsonObject.put("ReportIndex", dataModel.getReportIndex());
            jsonObject.put("ReportVersion", mReport.getVersion());
            jsonObject.put("QuestionIndex", dataModel.getIndex());
            jsonObject.put("Value", DataUtils.encodeBase64File(reportElementAnswerModel.getImageUri()));
            jsonObject.put("Comment", dataModel.getComment());
            jsonObject.put("UserId", ((DataProvider)mContext).getCurrentUserId());
            jsonObject.put("UserIndex", ((DataProvider)mContext).getCurrentUserIndex());
            jsonObject.put("CommitDate", commitDate);
            if(null != location){
                jsonObject.put("Longitude", location.getLongitude());
                jsonObject.put("Latitude", location.getLatitude());
                jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                jsonObject.put("CurrentTime", ((DataProvider)mContext).getDeviceDateTime());
            }
            jsonObject.put("CustomData", mDetail);
            jsonObject.put("Guid", guid);
            return jsonObject;
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return null;
    }
}
