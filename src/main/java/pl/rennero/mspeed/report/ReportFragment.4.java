package pl.rennero.mspeed.report;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.watermark.androidwm.WatermarkBuilder;
import com.watermark.androidwm.bean.WatermarkText;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.xmlpull.v1.XmlSerializer;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.list.RecyclerViewItemDataModel;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class ReportFragment extends Fragment implements FragmentTag, FragemntDataProvider, RecyclerViewAdapter.ItemListener {
    private File mFile = null;
    private WeakReference<View> mView;
    private WeakReference<EditText> mEditText;
    private boolean mHasFocus = false;
    private Context mContext;

    private boolean saveReport() {
        try {
            DataUtils.hideSoftKeyboard(mContext, getView());
            boolean valid = true;
            LinearLayout container = getView().findViewById(R.id.reportContainer);
            for (int j = 0; j < container.getChildCount(); j++)
                if (container.getChildAt(j) instanceof CardView) {
                    if (!validateQuestion((CardView) container.getChildAt(j))) {
                        valid = false;
                        markQuestion((CardView) container.getChildAt(j), true);
                        break;
                    }
                }
            if (valid)
                return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void markQuestion(CardView questionView, boolean isComment) {
        try {
            if (isComment)
                questionView.setCardBackgroundColor(Color.parseColor("#FF8A65"));
            else
                questionView.setCardBackgroundColor(Color.WHITE);

            if (isComment) {
                Handler handler = new Handler();
                handler.post(() -> {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) questionView.getLayoutParams();
                    int offSet = (int) questionView.getY() - BindUtils.dpToPx(mContext, params.topMargin);
                    ((ScrollView) getView().findViewById(R.id.reportScrollView)).scrollTo(0, offSet);
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean validateQuestion(CardView questionView) {
        try {
            Object questionDataModelObject = questionView.getTag();
            if (questionDataModelObject instanceof ReportDataModel.reportQuestionDataModel) {
                ReportDataModel.reportQuestionDataModel questionDataModel = (ReportDataModel.reportQuestionDataModel)questionDataModelObject;
                Object questionAnswerObject = questionView.getTag(R.id.report_answer_tag);
                if (questionAnswerObject instanceof ReportAnswerModel) {
                    ReportAnswerModel questionAnswer = (ReportAnswerModel) questionAnswerObject;
                    if (questionDataModel.getCommentRequired()) {
                        String comment = String.valueOf(questionAnswer.getComment());
                        if (comment == null || comment.isEmpty())
                            return false;
                    }
                    if (questionDataModel.getQuestionType() != ReportDataModel.QUESTION_TYPE.LABEL_QUESTION) {
                        if (questionAnswer.getReportElementAnswers().size() > 0) {
                            for (int j = 0; j < questionAnswer.getReportElementAnswers().size(); j++) {
                                ReportAnswerModel.reportElementAnswerModel elementAnswer = (ReportAnswerModel.reportElementAnswerModel)questionAnswer.getReportElementAnswers().get(j);
                                Object value = elementAnswer.getValue();
                                if (value != null) {
                                    if (value instanceof Integer) {
                                        if ((Integer)value != 0)
                                            return true;
                                    }
                                }
                            }
                            // nie zaznaczono opcji w elementach odpowiedzi
                            return false;
                        }
                    }

                    if (questionDataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.TEXT_QUESTION) {
                        if (!"".equalsIgnoreCase(questionDataModel.getMinValue())) {
                            int minLength = Integer.parseInt(questionDataModel.getMinValue());
                            if (questionAnswer.getValue() instanceof  String) {
                                if (String.valueOf(questionAnswer.getValue()).length() < minLength)
                                    return false;
                            }
                        }
                        if (!"".equalsIgnoreCase(questionDataModel.getMaxValue())) {
                            int maxLength = Integer.valueOf(questionDataModel.getMaxValue());
                            if (questionAnswer.getValue() instanceof  String) {
                                if (String.valueOf(questionAnswer.getValue()).length() > maxLength)
                                    return false;
                            }
                        }
                    }

                    if (questionDataModel.getQuestionType() == ReportDataModel.QUESTION_TYPE.PHOTO_QUESTION) {
                        int minValue = NumberUtils.toInt(questionDataModel.getMinValue(), 0);
                        Object object = questionAnswer.getValue();
                        if (object instanceof WeakReference) {
                            RecyclerViewAdapter adapter = (RecyclerViewAdapter) ((WeakReference) object).get();
                            if (adapter.mValues.size() == 0) {
                                // nie wgrano zadnego zdjecia i pytanie jest wymagane
                                if (questionDataModel.getRequired()) {
                                    return false;
                                }
                            }
                            if (adapter.mValues.size() < minValue) {
                                // nie wgrano wymaganej ilości zdjęć
                                return false;
                            }
                        }
                    }

                    if (questionDataModel.getRequired()) {
                        if (questionAnswer.getValue() != null)
                            return true;
                        else
                            return false;
                    } else
                        return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101 && permissions[0].equals(Manifest.permission.CAMERA))
            if (grantResults[0] == PERMISSION_GRANTED)
                requestCameraPhoto();
        if (requestCode == 102 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            if (grantResults[0] == PERMISSION_GRANTED)
                requestGalleryPhoto();
        if (requestCode == 105 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))
            if (grantResults[0] == PERMISSION_GRANTED)
                saveReport(DataUtils.getCurrentLocation(mContext));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent imageReturnedIntent) {
        try {
            // zdjecie z aparatu
            if (requestCode == 103) {
                if (resultCode == RESULT_OK && mFile != null) {
                    File image = new Compressor(mContext).compressToFile(mFile);
                    String extension = FilenameUtils.getExtension(mFile.getName());
                    mFile = DataUtils.createApplicationTemporaryFile(mContext, extension);
                    FileUtils.copyFile(image, mFile);
                    addPhoto(mFile.getName(), mFile.getPath(), photoMode.CAMERA);
                    image.delete();
                } else if (resultCode == RESULT_CANCELED && mFile != null) {
                    mFile.delete();
                }
            }

            // plik zapisany przez edytor obrazu
            if (requestCode == 107) {
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    String savedPath = imageReturnedIntent.getStringExtra("savedPath");
                    File file = new File(savedPath);
                    String extension = FilenameUtils.getExtension(file.getName());
                    mFile = DataUtils.createApplicationTemporaryFile(mContext, extension);
                    if (file.exists() && mFile != null) {
                        FileUtils.copyFile(file, mFile);
                        if (!extension.equalsIgnoreCase("pdf")) {
                            File image = new Compressor(mContext).compressToFile(file);
                            FileUtils.copyFile(image, mFile);
                            image.delete();
                        }
                        addPhoto(mFile.getName(), mFile.getPath(), photoMode.GALLERY);
                    }
                }
            }

            // skaner kodow kreskowych
            if (requestCode == 106) {
                String result = DataUtils.parseZXingResponse(resultCode, imageReturnedIntent);
                if (result != null && !result.isEmpty()) {
                    EditText editText = mEditText.get();
                    editText.setText(result);
                    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 0, 0, KeyEvent.KEYCODE_ENTER, 0));
                }
            }

            // zdjecie z galerii
            if (requestCode == 104) {
                if (resultCode == RESULT_OK && imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                    try (InputStream inputStream = mContext.getContentResolver().openInputStream(imageReturnedIntent.getData())) {
                        File file = DataUtils.createApplicationTemporaryFile(mContext, "jpg");
                        if (inputStream != null && file != null) {
                            FileUtils.copyInputStreamToFile(inputStream, file);
                            File image = new Compressor(mContext).compressToFile(file);
                            FileUtils.copyFile(image, file);
                            addPhoto(file.getName(), file.getPath(), photoMode.GALLERY);
                            image.delete();
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private  void addPhoto(String filename, String uri, photoMode mode) {
        try {
            if (!(mView.get().getTag() instanceof RecyclerView))
                return;

            RecyclerView recyclerView = (RecyclerView) mView.get().getTag();
            CardView questionView = (CardView) recyclerView.getParent().getParent();
            markQuestion(questionView, false);

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String tag = sdf.format(calendar.getTime());
            RecyclerViewItemDataModel model = new RecyclerViewItemDataModel(mContext);
            model.setTag(calendar.getTimeInMillis());
            model.setTitle(tag);
            model.setFileName(filename);
            model.setImageUri(uri);
            RecyclerViewAdapter adapter = (RecyclerViewAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                ArrayList<RecyclerViewItemDataModel> values = adapter.mValues;
                values.add(model);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(values.size()-1);
            }

            if (recyclerView.getTag() instanceof ReportDataModel.reportQuestionDataModel) {
                ReportDataModel.reportQuestionDataModel question = (ReportDataModel.reportQuestionDataModel) recyclerView.getTag();
                question.setValue(new WeakReference<>(adapter));

                String watermark = question.getWatermark();
                if (!"".equalsIgnoreCase(watermark)) {
                    // dodaj watermark
                    File imgFile = new  File(uri);
                    Uri imgUri = Uri.fromFile(imgFile);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), imgUri);
                    WatermarkText watermarkText = new WatermarkText(watermark).setPositionX(0.0).setPositionY(0.0).setTextColor(Color.RED).setTextAlpha(250).setTextSize(15);
                    Bitmap bitmap_out = WatermarkBuilder.create(mContext, bitmap).loadWatermarkText(watermarkText).getWatermark().getOutputImage();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap_out.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    FileOutputStream fos = new FileOutputStream(imgFile);
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                }
            }

            recyclerViewSize(recyclerView);

            // w trybie seryjnym kolejne zdjecie, dopoki nie ma minimalnej liczby
            boolean photoQuestion = false;
            ReportDataModel.reportQuestionDataModel question = (ReportDataModel.reportQuestionDataModel) recyclerView.getTag();
            if (!"".equalsIgnoreCase(question.getMinValue()) && adapter != null) {
                int minValue = Integer.parseInt(question.getMinValue());
                if (question.getBurstMode()) {
                    if (adapter.getItemCount() < minValue)
                        photoQuestion = true;
                }
            }
            boolean finalPhotoQuestion = photoQuestion;
            Handler handler = new Handler();
            handler.post(() -> {
                int offSet = (int) ((CardView) recyclerView.getParent().getParent()).getY();
                ((ScrollView) getView().findViewById(R.id.reportScrollView)).scrollTo(0, offSet);
                if (finalPhotoQuestion) {
                    if (mode == photoMode.CAMERA)
                        requestCameraPhoto();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private enum photoMode { CAMERA, GALLERY }

    public void clearContent(boolean isLayoutVisible) {
        try {
            if (getView() != null) {
                LinearLayout container = getView().findViewById(R.id.reportContainer);
                container.setVisibility(View.GONE);
                container.removeAllViewsInLayout();
                container.setVisibility(isLayoutVisible ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void renderReportQuestions(int startId, LinearLayout linearLayout, ReportDataModel report, boolean startAlternative, boolean startChild) {
        try {
            int v = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            for (int i = 0; i < report.getQuestions().size(); i++) {
                ReportDataModel.reportQuestionDataModel question = (ReportDataModel.reportQuestionDataModel) report.getQuestions().get(i);
                // przy wznowieniu pomijamy pytania przed pytaniem startowym
                if ((startId > v) && (i < startId))
                    continue;
                boolean alternative = question.getAlternative();
                if (startAlternative && (i == startId))
                    alternative = false;
                boolean child = question.getChildQuestion();
                if (startChild && (i == startId))
                    child = false;
                // czy pytanie alternatywne i czy pytanie podrzedne
                if ((question.getQuestionType().ordinal() > 0) && !alternative && !child) {
                    CardView questionView = prepareReportCard(linearLayout, question);
                    ConstraintLayout containerView = prepareReportCardLayout(questionView, question);
                    TextView toolbarView = prepareQuestionToolbar(containerView, question);
                    View dividerView = prepareQuestionToolbarDivider(toolbarView, containerView);
                    int refId = prepareQuestionContent(dividerView, containerView, question);
                    if (refId > v)
                        return;
                    else {
                        if ((question.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION) ||
                                (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.TEXT_QUESTION))
                            for (int viewId = 0; viewId < containerView.getChildCount(); viewId++)
                                if (containerView.getChildAt(viewId) instanceof EditText) {
                                    EditText editText = (EditText) containerView.getChildAt(viewId);
                                    if (("".equalsIgnoreCase(editText.getText().toString()) && ! mHasFocus)) {
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(() -> {
                                            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                                                try {
                                                    editText.requestFocus();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            });
                                        }, 100);
                                        mHasFocus = true;
                                    }
                                }
                        if (question.getQuestionType() == ReportDataModel.QUESTION_TYPE.BARCODE_SCANNER_QUESTION)
                            return;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int prepareQuestionContent(View anchorView, ConstraintLayout container, ReportDataModel.reportQuestionDataModel question) {
        int result = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        switch (question.getQuestionType()) {
            case TEXT_QUESTION:
                prepareTextQuestion(anchorView, container, question);
                break;
            case INTEGER_QUESTION:
                prepareIntegerQuestion(anchorView, container, question);
                break;
            case SINGLE_CHOICE_LIST:
                prepareSingleChoiceQuestion(anchorView, container, question);
                break;
            case SINGLE_CHECK_LIST_QUESTION:
                prepareSingleChoiceQuestion(anchorView, container, question);
                break;
            case MULTIPLE_CHOICE_LIST:
            case SINGLE_CHOICE_QUESTION:
            case MULTIPLE_CHOICE_QUESTION:
            case YES_NO_QUESTION:
            case YES_NO_EMPTY_QUESTION:
                result = prepareSwitchQuestion(anchorView, container, question);
                break;
            case SIGNATURE_QUESTION:
                prepareSignatureQuestion(anchorView, container, question);
                break;
            case BARCODE_SCANNER_QUESTION:
                prepareBarcodeQuestion(anchorView, container, question);
                break;
            case PHOTO_QUESTION:
                preparePhotoQuestion(anchorView, container, question);
                break;
            case FLOAT_QUESTION:
                prepareFloatQuestion(anchorView, container, question);
                break;
            case LABEL_QUESTION:
                prepareLabelQuestion(anchorView, container, question);
                break;
            case DATETIME_QUESTION:
            case TIME_QUESTION:
            case DATE_QUESTION:
                prepareDateTimeQuestion(anchorView, container, question);
                break;
            case EDIT_QUESTION:
                prepareTextQuestion(anchorView, container, question);
                break;
            case CURRENT_LOCATION_QUESTION:
                prepareCurrentLocationQuestion(anchorView, container, question);
                break;
            default:
                break;
        }
        return result;
    }

    private void prepareCurrentLocationQuestion(View anchorView, ConstraintLayout container, ReportDataModel.reportQuestionDataModel question) {
        ConstraintLayout.LayoutParams buttonParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.leftMargin = BindUtils.dpToPx(mContext, 0);
        buttonParams.topMargin = BindUtils.dpToPx(mContext, 12);
        buttonParams.rightMargin = BindUtils.dpToPx(mContext, 20);
        buttonParams.bottomMargin = BindUtils.dpToPx(mContext, 0);
        buttonParams.rightToRight = container.getId();
        buttonParams.topToBottom = anchorView.getId();
        buttonParams.bottomToBottom = container.getId();

        int systemDictionaryId = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        int currentLanguage = ((DataProvider) mContext).getCurrentLanguage();
        DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
        String elementText = textProvider.text(systemDictionaryId, currentLanguage, -813, null);
        // skonstruuj pozycje
        Button button = new Button(mContext);
        button.setId(ViewCompat.generateViewId());
        button.setLayoutParams(buttonParams);
        button.setText(elementText);

        ConstraintLayout.LayoutParams textParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = BindUtils.dpToPx(mContext, 20);
        textParams.topMargin = BindUtils.dpToPx(mContext, 12);
        textParams.rightMargin = BindUtils.dpToPx(mContext, 20);
        textParams.bottomMargin = BindUtils.dpToPx(mContext, 0);
        textParams.leftToLeft = container.getId();
        textParams.rightToLeft = button.getId();
        textParams.topToBottom = anchorView.getId();
        textParams.bottomToBottom = container.getId();

        TextView resultView = new TextView(mContext);
        resultView.setId(ViewCompat.generateViewId());
        resultView.setTag(question);
        resultView.setLayoutParams(textParams);
        resultView.setGravity(Gravity.TOP);

        CardView questionView = (CardView) container.getParent();
        ReportAnswerModel reportAnswerModel = (ReportAnswerModel) questionView.getTag(R.id.report_answer_tag);

        if (Build.VERSION.SDK_INT >= 23)
            resultView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        else
            resultView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);

        Location currentLocation = DataUtils.getCurrentLocation(mContext);
        resultView.setText(String.format(Locale.ENGLISH, "%.8f\n%.8f", currentLocation.getLongitude(), currentLocation.getLatitude()));

        String mapUri = String.format(Locale.ENGLISH, "geo:%.8f,%.8f?q=%.8f,%.8f(%s)", currentLocation.getLatitude(), currentLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), button.getText());
        button.setOnClickListener(view -> { DataUtils.launchUri(mContext, mapUri); });

        try {
            StringWriter sw = new StringWriter();
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(sw);
            xmlSerializer.startDocument(null, true);
            xmlSerializer.startTag(null, "root");
            xmlSerializer.startTag(null, "location");
            xmlSerializer.attribute(null, "longitude", String.valueOf(currentLocation.getLongitude()));
            xmlSerializer.attribute(null, "latitude", String.valueOf(currentLocation.getLatitude()));
            xmlSerializer.attribute(null, "locationTime", DataUtils.unixToDatetime(mContext, currentLocation.getTime()));
            xmlSerializer.attribute(null, "currentTime", ((DataProvider) mContext).getDeviceDateTime());
            xmlSerializer.attribute(null, "comment", currentLocation.toString());
            xmlSerializer.endTag(null, "location");
            xmlSerializer.endTag(null, "root");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            String xmlResult = sw.toString();

            question.setValue(xmlResult);
            reportAnswerModel.setValue(xmlResult);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        container.addView(resultView);
        container.addView(button);
    }

}
