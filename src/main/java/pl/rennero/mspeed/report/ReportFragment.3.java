package pl.rennero.mspeed.report;

import android.content.Context;
import android.location.Location;
import android.widget.LinearLayout;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.list.RecyclerViewItemDataModel;
import pl.rennero.mspeed.utils.DataUtils;

public class ReportFragment extends Fragment implements FragmentTag,
        FragemntDataProvider,
        RecyclerViewAdapter.ItemListener{

    private Context mContext;
    public ReportDataModel mReport;
    public int mPostRequest;
    private String mDetail = "";

    private JSONObject reportQuestionJsonData(ReportDataModel.reportQuestionDataModel reportQuestionDataModel, ReportAnswerModel.reportElementAnswerModel reportElementAnswerModel, String commitDate, String text, long l, Location location) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AnswerIndex", l);
            jsonObject.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
            jsonObject.put("ReportIndex", reportQuestionDataModel.getReportIndex());
            jsonObject.put("ReportVersion", mReport.getVersion());
            jsonObject.put("QuestionIndex", reportQuestionDataModel.getIndex());
            jsonObject.put("Value", reportElementAnswerModel.getValue());
            jsonObject.put("Comment", reportQuestionDataModel.getComment());
            jsonObject.put("UserId", ((DataProvider) mContext).getCurrentUserId());
            jsonObject.put("UserIndex", ((DataProvider) mContext).getCurrentUserIndex());
            jsonObject.put("CommitDate", commitDate);
            if (location != null) {
                jsonObject.put("Longitude", location.getLongitude());
                jsonObject.put("Latitude", location.getLatitude());
                jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                jsonObject.put("CurrentTime", ((DataProvider) mContext).getDeviceDateTime());
            }
            jsonObject.put("CustomData", mDetail);
            jsonObject.put("Guid", text);
            return jsonObject;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private JSONObject reportQuestionJsonData(ReportDataModel.reportQuestionDataModel reportQuestion, ReportAnswerModel reportAnswerModel, String commitDate, String text, long l, Location location) {
        String value = "";
        int n = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        JSONObject jsonObject = new JSONObject();
        try {
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) {
                String commandKey = "";
                for (int i = 0; i < reportAnswerModel.getReportElementAnswers().size(); ++i) {
                    Object object = ((ReportAnswerModel.reportElementAnswerModel) reportAnswerModel.getReportElementAnswers().get(i)).getValue();
                    if (!(object instanceof Integer) || (Integer) object != 1) continue;
                    if ("".equalsIgnoreCase(commandKey)) {
                        commandKey = ((ReportDataModel.reportQuetionElementDataModel) reportQuestion.getElements().get(i)).getCommandKey();
                        continue;
                    }
                    commandKey = commandKey + ",".concat(((ReportDataModel.reportQuetionElementDataModel) reportQuestion.getElements().get(i)).getCommandKey());
                }
                jsonObject.put("AnswerIndex", l);
                jsonObject.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
                jsonObject.put("ReportIndex", reportQuestion.getReportIndex());
                jsonObject.put("ReportVersion", mReport.getVersion());
                jsonObject.put("QuestionIndex", reportQuestion.getIndex());
                jsonObject.put("Value", commandKey);
                jsonObject.put("Comment", reportQuestion.getComment());
                jsonObject.put("UserId", ((DataProvider) mContext).getCurrentUserId());
                jsonObject.put("UserIndex", ((DataProvider) mContext).getCurrentUserIndex());
                jsonObject.put("CommitDate", commitDate);
                if (location != null) {
                    jsonObject.put("Longitude", location.getLongitude());
                    jsonObject.put("Latitude", location.getLatitude());
                    jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                    jsonObject.put("CurrentTime", ((DataProvider) mContext).getDeviceDateTime());
                }
                jsonObject.put("CustomData", mDetail);
                jsonObject.put("Guid", text);
                return jsonObject;
            }
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_LIST) {
                jsonObject.put("AnswerIndex", l);
                jsonObject.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
                jsonObject.put("ReportIndex", reportQuestion.getReportIndex());
                jsonObject.put("ReportVersion", mReport.getVersion());
                jsonObject.put("QuestionIndex", reportQuestion.getIndex());
                jsonObject.put("QuestionElementIndex", n);
                jsonObject.put("Value", String.valueOf(reportAnswerModel.getValue()));
                jsonObject.put("Comment", reportAnswerModel.getComment());

                jsonObject.put("UserId", ((DataProvider) mContext).getCurrentUserId());
                jsonObject.put("UserIndex", ((DataProvider) mContext).getCurrentUserIndex());
                jsonObject.put("CommitDate", commitDate);
                if (location != null) {
                    jsonObject.put("Longitude", location.getLongitude());
                    jsonObject.put("Latitude", location.getLatitude());
                    jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                    jsonObject.put("CurrentTime", ((DataProvider) mContext).getDeviceDateTime());
                }
                jsonObject.put("CustomData", mDetail);
                jsonObject.put("Guid", text);
                return jsonObject;
            }
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_QUESTION
                    || reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_EMPTY_QUESTION
                    || reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_QUESTION) {
                Object object;
                // 1 when an element answer is selected, 0 otherwise
                int selected = 0;
                for (int j = 0; j < reportAnswerModel.getReportElementAnswers().size(); ++j) {
                    object = ((ReportAnswerModel.reportElementAnswerModel) reportAnswerModel.getReportElementAnswers().get(j)).getValue();
                    n = ((ReportAnswerModel.reportElementAnswerModel) reportAnswerModel.getReportElementAnswers().get(j)).getQuestionElementIndex();
                    if (!(object instanceof Integer) || (Integer) object != 1) continue;
                    selected = 1;
                    break;
                }
                jsonObject.put("AnswerIndex", l);
                jsonObject.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
                jsonObject.put("ReportIndex", reportQuestion.getReportIndex());
                jsonObject.put("ReportVersion", mReport.getVersion());
                jsonObject.put("QuestionIndex", reportQuestion.getIndex());
                jsonObject.put("QuestionElementIndex", n);
                jsonObject.put("Value", String.valueOf(selected));
                jsonObject.put("Comment", reportQuestion.getComment());
                jsonObject.put("UserId", ((DataProvider) mContext).getCurrentUserId());
                jsonObject.put("UserIndex", ((DataProvider) mContext).getCurrentUserIndex());
                jsonObject.put("CommitDate", commitDate);
                if (location != null) {
                    jsonObject.put("Longitude", location.getLongitude());
                    jsonObject.put("Latitude", location.getLatitude());
                    jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                    jsonObject.put("CurrentTime", ((DataProvider) mContext).getDeviceDateTime());
                }
                jsonObject.put("CustomData", mDetail);
                jsonObject.put("Guid", text);
                return jsonObject;
            }
            if (reportQuestion.getElements().size() == 0) {
                jsonObject.put("AnswerIndex", l);
                jsonObject.put("Fingerprint", ((DataProvider) mContext).getFingerprint());
                jsonObject.put("ReportIndex", reportQuestion.getReportIndex());
                jsonObject.put("ReportVersion", mReport.getVersion());
                jsonObject.put("QuestionIndex", reportQuestion.getIndex());

                if (reportQuestion.getValue() != null) {
                    value = String.valueOf(reportAnswerModel.getValue());
                    if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION &&
                            (value == null || "".equalsIgnoreCase(value))) {
                        value = String.valueOf(reportQuestion.getValue());
                        jsonObject.put("Value", value);
                    }
                    jsonObject.put("Value", value);
                }
                jsonObject.put("Comment", reportQuestion.getComment());
                jsonObject.put("UserId", ((DataProvider) mContext).getCurrentUserId());
                jsonObject.put("UserIndex", ((DataProvider) mContext).getCurrentUserIndex());
                jsonObject.put("CommitDate", commitDate);
                if (location != null) {
                    jsonObject.put("Longitude", location.getLongitude());
                    jsonObject.put("Latitude", location.getLatitude());
                    jsonObject.put("LocationTime", DataUtils.unixToDatetime(mContext, location.getTime()));
                    jsonObject.put("CurrentTime", ((DataProvider) mContext).getDeviceDateTime());
                }
                jsonObject.put("CustomData", mDetail);
                jsonObject.put("Guid", text);
                return jsonObject;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private void saveReport(Location location) {
        try {
            int n = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            int n2 = ((DataProvider)mContext).getCurrentUserId();
            // answer index taken from the clock, truncated to int range
            long l = (int) Calendar.getInstance().getTimeInMillis();
            String string = this.getResources().getString(R.string.INSERT_REPORT_ANSWER);
            DatabaseHelper databaseHelper = DatabaseHelper.self(mContext);
            SQLiteDatabase sQLiteDatabase = databaseHelper.getWritableDatabase();

            try (SQLiteStatement sQLiteStatement = sQLiteDatabase.compileStatement(string)) {
                sQLiteDatabase.beginTransaction();
                try {
                    this.saveReportData(sQLiteStatement, location, n2, l);
                    this.commitReportData(sQLiteDatabase, l);
                    this.commitReportCycle(sQLiteDatabase);
                    this.commitOnDemandReport();
                    sQLiteDatabase.setTransactionSuccessful();
                } finally {
                    sQLiteDatabase.endTransaction();
                }
            }
            ((BackStackNavigator) mContext).setBackStackBlocked(false);
            if (mPostRequest > n) {
                DataUtils.buttonClick(mContext, getView(), mPostRequest);
            } else {
                ((BackStackNavigator) mContext).activateBackFragment();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void commitReportCycle(SQLiteDatabase sQLiteDatabase) {
        String string = this.getResources().getString(R.string.UPDATE_REPORT_CYCLE);
        sQLiteDatabase.execSQL(string, new Object[]{this.mReport.getIndex()});
    }

    private void commitReportData(SQLiteDatabase sQLiteDatabase, long l) {
        String string = this.getResources().getString(R.string.UPDATE_REPORT_DATA);
        sQLiteDatabase.execSQL(string, new Object[]{1, l});
    }

    private void saveReportData(SQLiteStatement sQLiteStatement, Location location, int n, long l) {
        Object object;
        ArrayList arrayList;
        LinearLayout linearLayout = getView().findViewById(R.id.reportContainer);
        int n2 = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        String string = ((DataProvider)mContext).getFingerprint();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String createDate = simpleDateFormat.format(System.currentTimeMillis());
        String uuid = UUID.randomUUID().toString();
        block10: for (int i = 0; i < linearLayout.getChildCount(); ++i) {
            if (!(linearLayout.getChildAt(i) instanceof CardView) ||
                    !(((CardView) linearLayout.getChildAt(i)).getTag() instanceof ReportDataModel.reportQuestionDataModel)) continue;

            CardView cardView;
            ReportDataModel.reportQuestionDataModel reportQuestion = (ReportDataModel.reportQuestionDataModel) ((CardView) (cardView = (CardView) linearLayout.getChildAt(i))).getTag();
            ReportAnswerModel reportAnswer = (ReportAnswerModel) cardView.getTag(R.id.report_answer_tag);
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.MULTIPLE_CHOICE_LIST) {
                String value = "";
                int j = 0;
                while (true) {
                    if (j < reportAnswer.getReportElementAnswers().size()) {
                        Object object4 = ((ReportAnswerModel.reportElementAnswerModel) reportAnswer.getReportElementAnswers().get(j)).getValue();
                        if (object4 instanceof Integer && (Integer) object4 == 1) {
                            value = "".equalsIgnoreCase(value) ?
                                    ((ReportDataModel.reportQuetionElementDataModel) reportQuestion.getElements().get(j)).getCommandKey() :
                                    value + ",".concat(((ReportDataModel.reportQuetionElementDataModel) reportQuestion.getElements().get(j)).getCommandKey());
                        }
                        ++j;
                        continue;
                    }
                    sQLiteStatement.clearBindings();
                    sQLiteStatement.bindLong(1, l);
                    sQLiteStatement.bindString(2, string);
                    sQLiteStatement.bindLong(3, reportQuestion.getReportIndex());
                    sQLiteStatement.bindString(4, mReport.getVersion());
                    sQLiteStatement.bindLong(5, reportQuestion.getIndex());
                    sQLiteStatement.bindNull(6);
                    sQLiteStatement.bindString(7, value);
                    sQLiteStatement.bindString(8, reportQuestion.getComment());
                    sQLiteStatement.bindNull(9);
                    sQLiteStatement.bindLong(10, n);
                    sQLiteStatement.bindString(11, createDate);
                    if (location != null) {
                        sQLiteStatement.bindDouble(12, location.getLongitude());
                        sQLiteStatement.bindDouble(13, location.getLatitude());
                    }
                    sQLiteStatement.bindString(14, mDetail);
                    sQLiteStatement.bindString(15, uuid);
                    sQLiteStatement.execute();
                    continue block10;
                }
            }


            int n3;
            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_LIST) {
                sQLiteStatement.clearBindings();
                sQLiteStatement.bindLong(1, l);
                sQLiteStatement.bindString(2, string);
                sQLiteStatement.bindLong(3, reportQuestion.getReportIndex());
                sQLiteStatement.bindString(4, mReport.getVersion());
                sQLiteStatement.bindLong(5, reportQuestion.getIndex());
                sQLiteStatement.bindLong(6, n2);
                sQLiteStatement.bindString(7, String.valueOf(reportAnswer.getValue()));
                sQLiteStatement.bindString(8, reportQuestion.getComment());
                sQLiteStatement.bindNull(9);
                sQLiteStatement.bindLong(10, n);
                sQLiteStatement.bindString(11, createDate);
                if (location != null) {
                    sQLiteStatement.bindDouble(12, location.getLongitude());
                    sQLiteStatement.bindDouble(13, location.getLatitude());
                }
                sQLiteStatement.bindString(14, mDetail);
                sQLiteStatement.bindString(15, uuid);
                sQLiteStatement.execute();
                continue;
            }

            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_QUESTION ||
                    reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.YES_NO_EMPTY_QUESTION ||
                    reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.SINGLE_CHOICE_QUESTION) {

                int j = n2;
                // 1 when an element answer is selected, 0 otherwise
                int selected = 0;
                for (n3 = 0; n3 < reportAnswer.getReportElementAnswers().size(); ++n3) {
                    Object object5 = ((ReportAnswerModel.reportElementAnswerModel) reportAnswer.getReportElementAnswers().get(n3)).getValue();
                    j = ((ReportAnswerModel.reportElementAnswerModel) reportAnswer.getReportElementAnswers().get(n3)).getQuestionElementIndex();
                    if (!(object5 instanceof Integer) || (Integer) object5 != 1) continue;
                    selected = 1;
                    break;

                }

                sQLiteStatement.clearBindings();
                sQLiteStatement.bindLong(1, l);
                sQLiteStatement.bindString(2, string);
                sQLiteStatement.bindLong(3, reportQuestion.getReportIndex());
                sQLiteStatement.bindString(4, mReport.getVersion());
                sQLiteStatement.bindLong(5, reportQuestion.getIndex());
                sQLiteStatement.bindLong(6, j);
                sQLiteStatement.bindString(7, String.valueOf(selected));
                sQLiteStatement.bindString(8, reportQuestion.getComment());
                sQLiteStatement.bindNull(9);
                sQLiteStatement.bindLong(10, n);
                sQLiteStatement.bindString(11, createDate);
                if (location != null) {
                    sQLiteStatement.bindDouble(12, location.getLongitude());
                    sQLiteStatement.bindDouble(13, location.getLatitude());
                }
                sQLiteStatement.bindString(14, mDetail);
                sQLiteStatement.bindString(15, uuid);
                sQLiteStatement.execute();
                continue;
            }

            if (reportQuestion.getQuestionType() == ReportDataModel.QUESTION_TYPE.PHOTO_QUESTION) {
                if (reportAnswer.getValue() != null) {
                    arrayList = ((RecyclerViewAdapter) ((WeakReference) reportAnswer.getValue()).get()).mValues;
                    n3 = 0;
                    while (true) {
                        if (n3 >= arrayList.size()) continue block10;
                        sQLiteStatement.clearBindings();
                        sQLiteStatement.bindLong(1, l);
                        sQLiteStatement.bindString(2, string);
                        sQLiteStatement.bindLong(3, reportQuestion.getReportIndex());
                        sQLiteStatement.bindString(4, mReport.getVersion());
                        sQLiteStatement.bindLong(5, reportQuestion.getIndex());
                        sQLiteStatement.bindNull(6);
                        sQLiteStatement.bindString(7, ((RecyclerViewItemDataModel) arrayList.get(n3)).getImageUri());
                        sQLiteStatement.bindString(8, String.valueOf(reportAnswer.getComment()));
                        sQLiteStatement.bindNull(9);
                        sQLiteStatement.bindLong(10, n);
                        sQLiteStatement.bindString(11, createDate);
                        if (location != null) {
                            sQLiteStatement.bindDouble(12, location.getLongitude());
                            sQLiteStatement.bindDouble(13, location.getLatitude());
                        }
                        sQLiteStatement.bindString(14, mDetail);
                        sQLiteStatement.bindString(15, uuid);
                        sQLiteStatement.execute();
                        ++n3;
                    }
                }
                continue;
            }

            if (reportAnswer.getReportElementAnswers().size() == 0) {
                sQLiteStatement.clearBindings();
                sQLiteStatement.bindLong(1, l);
                sQLiteStatement.bindString(2, string);
                sQLiteStatement.bindLong(3, reportQuestion.getReportIndex());
                sQLiteStatement.bindString(4, mReport.getVersion());
                sQLiteStatement.bindLong(5, reportQuestion.getIndex());
                sQLiteStatement.bindNull(6);
                if (reportAnswer.getValue() != null) {
                    sQLiteStatement.bindString(7, String.valueOf(reportAnswer.getValue()));
                }
                sQLiteStatement.bindString(8, String.valueOf(reportAnswer.getComment()));
                sQLiteStatement.bindNull(9);
                sQLiteStatement.bindLong(10, n);
                sQLiteStatement.bindString(11, createDate);
                if (location != null) {
                    sQLiteStatement.bindDouble(12, location.getLongitude());
                    sQLiteStatement.bindDouble(13, location.getLatitude());
                }
                sQLiteStatement.bindString(14, mDetail);
                sQLiteStatement.bindString(15, uuid);
                sQLiteStatement.execute();
                continue;
            }

            if (reportAnswer.getReportElementAnswers().size() > 0) {
                for (n3 = 0; n3 < reportAnswer.getReportElementAnswers().size(); ++n3) {
                    object = reportAnswer.getReportElementAnswers().get(n3);
                    sQLiteStatement.clearBindings();
                    sQLiteStatement.bindLong(1, l);
                    sQLiteStatement.bindString(2, string);
                    sQLiteStatement.bindLong(3, reportQuestion.getReportIndex());
                    sQLiteStatement.bindString(4, mReport.getVersion());
                    sQLiteStatement.bindLong(5, reportQuestion.getIndex());
                    sQLiteStatement.bindLong(6, ((ReportAnswerModel.reportElementAnswerModel) object).getQuestionElementIndex());
                    if (((ReportAnswerModel.reportElementAnswerModel) object).getValue() != null) {
                        sQLiteStatement.bindString(7, String.valueOf(((ReportAnswerModel.reportElementAnswerModel) object).getValue()));
                    }
                    sQLiteStatement.bindString(8, reportQuestion.getComment());
                    sQLiteStatement.bindNull(9);
                    sQLiteStatement.bindLong(10, n);
                    sQLiteStatement.bindString(11, createDate);
                    if (location != null) {
                        sQLiteStatement.bindDouble(12, location.getLongitude());
                        sQLiteStatement.bindDouble(13, location.getLatitude());
                    }
                    sQLiteStatement.bindString(14, mDetail);
                    sQLiteStatement.bindString(15, uuid);
                    sQLiteStatement.execute();
                }
            }
        }
    }


}
