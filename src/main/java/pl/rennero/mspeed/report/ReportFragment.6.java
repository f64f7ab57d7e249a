package pl.rennero.mspeed.report;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.list.RecyclerViewItemDataModel;
import pl.rennero.mspeed.log.Log;
import pl.rennero.mspeed.report.ReportDataModel.reportQuestionDataModel;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Report screen. Builds the answer widgets for the question kinds (float range, photo,
 * barcode) and handles photo capture, gallery picking, barcode scanning and sending
 * answers to an endpoint.
 */
public class ReportFragment extends Fragment implements FragmentTag, FragemntDataProvider,
                                                        RecyclerViewAdapter.ItemListener {

    private Context                  mContext;
    private WeakReference<View>      mView;
    private WeakReference<EditText>  mEditText;
    private File                     mFile        = null;
    private boolean                  mHasFocus    = false;

    private void prepareFloatQuestion(View view, ConstraintLayout layoutAbsolute,
                                      reportQuestionDataModel model) {
        //Set parameters for the EditText
        ConstraintLayout.LayoutParams paramsQuestionC = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        paramsQuestionC.leftMargin = BindUtils.dpToPx(mContext, 20);
        paramsQuestionC.topMargin = BindUtils.dpToPx(mContext, 12);
        paramsQuestionC.rightMargin = BindUtils.dpToPx(mContext, 20);
        paramsQuestionC.bottomMargin = BindUtils.dpToPx(mContext, 00);
        paramsQuestionC.leftToLeft = layoutAbsolute.getId();
        paramsQuestionC.rightToRight = layoutAbsolute.getId();
        paramsQuestionC.topToBottom = view.getId();
        paramsQuestionC.bottomToBottom = layoutAbsolute.getId();

        final android.widget.EditText editText = new android.widget.EditText(mContext);
        editText.setId(ViewCompat.generateViewId());
        editText.setTag(model);
        editText.setLayoutParams(paramsQuestionC);
        editText.setGravity(Gravity.TOP);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (model.getValue() == null) {
            editText.setText(null);
        } else {
            editText.setText((String)model.getValue());
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                textChanged(editText, s);
            }
        });

        float min = NumberUtils.toFloat(model.getMinValue().replace(",","."), 0);
        float max = NumberUtils.toFloat(model.getMaxValue().replace(",","."), 0);
        if ((min + max) > 0) {
            MinMaxFilter filter = new MinMaxFilter();
            // if not parseable will stay default
            if (NumberUtils.isParsable(model.getMinValue().replace(",","."))) {
                filter.setMinValue(min);
            }
            if (NumberUtils.isParsable(model.getMaxValue().replace(",","."))) {
                filter.setMaxValue(max);
            }
            editText.setFilters(new InputFilter[]{ filter });
        }

        layoutAbsolute.addView(editText);
        if (!"".equalsIgnoreCase(model.getAttribute())) {
            try {
                String value = (String)model.getDefaultValue();
                if (!"".equalsIgnoreCase(value)) {
                    editText.setText(value);
                    textChanged(editText, new SpannableStringBuilder(value));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private android.widget.Button preparePhotoQuestionButton(int dictionary, int language, int message) {
        //Set parameters for the Button
        ConstraintLayout.LayoutParams paramsQuestionC = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        paramsQuestionC.leftMargin = BindUtils.dpToPx(mContext, 15);
        paramsQuestionC.rightMargin = BindUtils.dpToPx(mContext, 15);

        final android.widget.Button button = new android.widget.Button(mContext);
        button.setId(ViewCompat.generateViewId());
        button.setLayoutParams(paramsQuestionC);
        button.setText(new DictionaryTextProvider(mContext).text(dictionary, language, message, null));

        return button;
    }

    private RecyclerView prepareQuestionRecyclerView() {
        //Set parameters for the RecyclerView
        ConstraintLayout.LayoutParams paramsQuestionC = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        paramsQuestionC.leftMargin = BindUtils.dpToPx(mContext, 15);
        paramsQuestionC.topMargin = BindUtils.dpToPx(mContext, 20);
        paramsQuestionC.rightMargin = BindUtils.dpToPx(mContext, 15);
        paramsQuestionC.bottomMargin = BindUtils.dpToPx(mContext, 20);

        RecyclerView recyclerView = new RecyclerView(mContext);
        recyclerView.setId(ViewCompat.generateViewId());
        recyclerView.setLayoutParams(paramsQuestionC);
        recyclerView.setNestedScrollingEnabled(false);

        RecyclerViewAdapter adapter = new RecyclerViewAdapter(mContext,
                R.layout.simple_recycler_view_item, recyclerViewItems(), this);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 1, RecyclerView.VERTICAL, false));

        return recyclerView;
    }

    private ArrayList<RecyclerViewItemDataModel> recyclerViewItems() {
        return new ArrayList<RecyclerViewItemDataModel>();
    }

    private void preparePhotoQuestion(View view, ConstraintLayout layoutAbsolute,
                                      reportQuestionDataModel model) {
        try {
            int currentLanguage = ((DataProvider)mContext).getCurrentLanguage();
            int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);

            android.widget.Button button = preparePhotoQuestionButton(dictionary, currentLanguage, -952);
            button.setOnClickListener(v -> addGalleryPhoto(v) );
            ViewGroup.LayoutParams paramsCamera = button.getLayoutParams();
            ((ConstraintLayout.LayoutParams)paramsCamera).leftToLeft = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)paramsCamera).rightToRight = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)paramsCamera).bottomMargin = BindUtils.dpToPx(mContext, 0);
            ((ConstraintLayout.LayoutParams)paramsCamera).bottomToBottom = layoutAbsolute.getId();

            android.widget.Button buttonCamera = preparePhotoQuestionButton(dictionary, currentLanguage, -5);

            buttonCamera.setTag(model.getAttribute());
            buttonCamera.setOnClickListener(v -> addCameraPhoto(v) );
            ViewGroup.LayoutParams paramsCameraButton = buttonCamera.getLayoutParams();
            ((ConstraintLayout.LayoutParams)paramsCameraButton).leftToLeft = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)paramsCameraButton).rightToRight = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)paramsCameraButton).bottomMargin = BindUtils.dpToPx(mContext, 0);
            ((ConstraintLayout.LayoutParams)paramsCameraButton).bottomToTop = button.getId();

            RecyclerView recyclerView = prepareQuestionRecyclerView();
            ViewGroup.LayoutParams recyclerViewParams = recyclerView.getLayoutParams();
            ((ConstraintLayout.LayoutParams)recyclerViewParams).leftToLeft = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)recyclerViewParams).rightToRight = layoutAbsolute.getId();
            ((ConstraintLayout.LayoutParams)recyclerViewParams).bottomMargin = BindUtils.dpToPx(mContext, 0);
            ((ConstraintLayout.LayoutParams)recyclerViewParams).topToBottom = view.getId();
            ((ConstraintLayout.LayoutParams)recyclerViewParams).bottomToTop = buttonCamera.getId();

            // tag both buttons with the list their photos go to
            buttonCamera.setTag(recyclerView);
            button.setTag(recyclerView);
            recyclerView.setTag(model);

            // keep a reference to the adapter in the answer
            ReportAnswerModel answer = (ReportAnswerModel)( (CardView)(layoutAbsolute.getParent()))
                    .getTag(R.id_2.report_answer_tag);
            answer.setValue(new WeakReference<>(recyclerView.getAdapter()));

            layoutAbsolute.addView(button);
            layoutAbsolute.addView(buttonCamera);
            layoutAbsolute.addView(recyclerView);
        } catch (Exception e) {
            Log.LogE(mContext, getClass().getName(), e);
            e.printStackTrace();
        }
    }

    private void recyclerViewSize(RecyclerView recyclerView) {
        try {
            // height is the sum of all row heights
            recyclerView.getLayoutParams().height =
                    (recyclerView.getAdapter().getItemCount() * BindUtils.dpToPx(mContext, 60));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addCameraPhoto(View view) {
        try {
            mView = new WeakReference<>(view);

            String jsonString = DatabaseHelper.cameraSettings(mContext);
            if (view.getTag() instanceof String) {
                if (!((String)view.getTag()).isEmpty()) {
                    jsonString = (String)view.getTag();
                }
            }
            if (!jsonString.isEmpty()) {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (JSONUtils.has(jsonObject, "package")) {
                    Object object = JSONUtils.get(jsonObject, "package");
                    if (object instanceof String) {
                        if (object != null && !((String)object).isEmpty()) {
                            String packageName = (String)object;
                            if (packageName.equalsIgnoreCase("pl.rennero.cropper")) {
                                DataUtils.launchCropper(this, mContext, 107);
                                return;
                            } else if (packageName.equalsIgnoreCase("com.microsoft.office.officelens")) {
                                DataUtils.launchOfficeLens(this, mContext);
                                return;
                            }
                        }
                    }
                }
            }

            // Check did we already have permission granted for this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
                return;
            }
            requestCameraPhoto();
        } catch (Exception e) {
            Log.LogE(mContext, getClass().getName(), e);
            e.printStackTrace();
        }
    }

    private void requestCameraPhoto() {
        try {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                // Create the File where the photo should go
                mFile = DataUtils.createTemporaryFile(mContext, "jpg");
                if (mFile != null) {
                    Uri uri;
                    // Continue only if the File was successfully created
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(mContext,
                                mContext.getPackageName(),
                                mFile);
                    } else {
                        uri = Uri.fromFile(mFile);
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, 103);
                }
            }
        } catch (Exception e) {
            Log.LogE(mContext, getClass().getName(), e);
            e.printStackTrace();
        }
    }

    private void addGalleryPhoto(View view) {
        try {
            mView = new WeakReference<>(view);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                return;
            }
            requestGalleryPhoto();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestGalleryPhoto() {
        try {
            final String [] mimeTypes = {"image/jpeg", "image/png"};

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            startActivityForResult(intent, 104);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareBarcodeQuestion(View view, ConstraintLayout layoutAbsolute,
                                        reportQuestionDataModel model) {
        //Set parameters for the Button
        ConstraintLayout.LayoutParams paramsQuestionC = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        ConstraintLayout.LayoutParams paramsEditC = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        int currentLanguage = ((DataProvider)mContext).getCurrentLanguage();
        int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        String buttonLabel = new DictionaryTextProvider(mContext)
                .text(dictionary, currentLanguage, -981, null);

        final EditText editText = new EditText(mContext);
        editText.setId(ViewCompat.generateViewId());
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setGravity(Gravity.CENTER);
        editText.setTag(model);

        // check if we need to clear editText after scanning item
        boolean serialBarcode = false;

        if (!"".equalsIgnoreCase(model.getAttribute())) {
            try {
                final JSONObject jsonObject = new JSONObject(model.getAttribute());
                serialBarcode = JSONUtils.has(jsonObject, "serialBarcode") ?
                                (boolean) JSONUtils.get(jsonObject, "serialBarcode") :
                                false;

                if (JSONUtils.has(jsonObject, "inputMode")) {
                    Object object = JSONUtils.get(jsonObject, "inputMode");
                    if (object != null) {
                        String string = (String) object;
                        if ("physicalScanner".equalsIgnoreCase(string)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                editText.setShowSoftInputOnFocus(false);
                            } else {
                                editText.setInputType(InputType.TYPE_NULL);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!mHasFocus) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                    ((AppCompatActivity)mContext).runOnUiThread(() -> {
                        try {
                            editText.requestFocus();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    });
                }, 100);
        }

        if (model.getDefaultValue() != null) {
            editText.setText((String)model.getDefaultValue());
        }

        editText.setOnKeyListener((view1, keyCode, event) -> endpointKeyListiner(view1, keyCode, event));

        int visibility = View.GONE;
        try {
            final DatabaseHelper databaseHelper = DatabaseHelper.self(mContext);
            String entry = databaseHelper.configurationValue(mContext, "ScannerButton");
            if (String.valueOf(1).equalsIgnoreCase(entry)) {
                visibility = View.VISIBLE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final android.widget.Button button = new android.widget.Button(mContext);
        button.setId(ViewCompat.generateViewId());
        button.setText(buttonLabel);
        button.setTag(editText);
        button.setOnClickListener(v -> invokeBarcodeScanner(v) );
        button.setVisibility(visibility);
        editText.setHint(!serialBarcode || (visibility == View.VISIBLE) ? "" : buttonLabel);

        RecyclerView recyclerView = prepareQuestionRecyclerView();
        recyclerView.setTag(model);

        if ((visibility == View.VISIBLE) && (model.getAttribute() != null) &&
                !"".equalsIgnoreCase(model.getAttribute())) {
            try {
                JSONObject attribute = new JSONObject(model.getAttribute());
                if (JSONUtils.has(attribute, "ActivateScanner")) {
                    if (((int) JSONUtils.get(attribute, "ActivateScanner")) == 1) {
                        button.post(() -> button.performClick());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // EditText constraints
        paramsEditC.leftMargin = BindUtils.dpToPx(mContext, 20);
        paramsEditC.topMargin = BindUtils.dpToPx(mContext, 12);
        paramsEditC.rightMargin = BindUtils.dpToPx(mContext, 20);
        paramsEditC.bottomMargin = BindUtils.dpToPx(mContext, 00);

        paramsEditC.leftToLeft = layoutAbsolute.getId();
        paramsEditC.rightToRight = layoutAbsolute.getId();
        paramsEditC.topToBottom = recyclerView.getId();
        paramsEditC.bottomToTop = button.getId();

        // Button constraints
        paramsQuestionC.leftMargin = BindUtils.dpToPx(mContext,20);
        paramsQuestionC.topMargin = BindUtils.dpToPx(mContext,12);
        paramsQuestionC.rightMargin = BindUtils.dpToPx(mContext, 20);
        paramsQuestionC.bottomMargin = BindUtils.dpToPx(mContext, 0);

        paramsQuestionC.leftToLeft = layoutAbsolute.getId();
        paramsQuestionC.rightToRight = layoutAbsolute.getId();
        paramsQuestionC.topToBottom = editText.getId();
        paramsQuestionC.bottomToBottom = layoutAbsolute.getId();

        // RecyclerView constraints
        ViewGroup.LayoutParams recyclerViewParams = recyclerView.getLayoutParams();
        ((ConstraintLayout.LayoutParams)recyclerViewParams).leftToLeft = layoutAbsolute.getId();
        ((ConstraintLayout.LayoutParams)recyclerViewParams).rightToRight = layoutAbsolute.getId();
        ((ConstraintLayout.LayoutParams)recyclerViewParams).bottomMargin = BindUtils.dpToPx(mContext, 0);
        ((ConstraintLayout.LayoutParams)recyclerViewParams).topToBottom = view.getId();
        ((ConstraintLayout.LayoutParams)recyclerViewParams).bottomToTop = editText.getId();

        editText.setLayoutParams(paramsEditC);
        button.setLayoutParams(paramsQuestionC);
        recyclerView.setLayoutParams(recyclerViewParams);

        layoutAbsolute.addView(recyclerView);
        layoutAbsolute.addView(editText);
        layoutAbsolute.addView(button);
    }

    private void invokeBarcodeScanner(View view) {
        try {
            Object object = view.getTag();
            if (object instanceof EditText) {
                mEditText = new WeakReference<>((EditText)object);
                DataUtils.launchZXing(this, mContext, 106);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Boolean endpointKeyListiner(View view, int keyCode, KeyEvent event) {
        try {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                DataUtils.hideSoftKeyboard(mContext, getView());

                if (!((EditText) view).getText().toString().trim().isEmpty()) {
                    CardView cardView = (CardView) view.getParent().getParent();
                    markQuestion(cardView, false);
                    String code = ((EditText) view).getText().toString();

                    if (view.getTag() instanceof reportQuestionDataModel) {
                        reportQuestionDataModel model = (reportQuestionDataModel)view.getTag();
                        if ((model.getAttribute() != null) &&
                                !"".equalsIgnoreCase(model.getAttribute())) {
                            try {
                                JSONObject jsonObject = new JSONObject(model.getAttribute());
                                if (JSONUtils.has(jsonObject, "serialBarcode")) {
                                    ((EditText) view).setText("");
                                    // on serial barcode add item to the RecyclerView list.
                                    return serialBarcodeData(view, code);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // block back navigation while the endpoint action runs
                    ((BackStackNavigator)mContext).setBackStackBlocked(true);

                    return endpointData(view, code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private Boolean serialBarcodeData(View view, String code) {
        try {
            CardView cardView = (CardView) view.getParent().getParent();
            RecyclerViewItemDataModel item = new RecyclerViewItemDataModel(mContext);
            item.setTag(-1L);
            item.setTitle(code);
            ConstraintLayout constraintLayout = null;

            for(int i = 0; i < cardView.getChildCount(); i++) {
                View cardChild = cardView.getChildAt(i);
                if (cardChild instanceof ConstraintLayout) {
                    constraintLayout = (ConstraintLayout)cardChild;
                    break;
                }
            }
            if (constraintLayout != null) {
                RecyclerView recyclerView = null;
                for (int i = 0; i < constraintLayout.getChildCount(); i++) {
                    View constraintChild = constraintLayout.getChildAt(i);
                    if (constraintChild instanceof RecyclerView) {
                        recyclerView = ((RecyclerView)constraintChild);
                        break;
                    }
                }
                if (recyclerView != null) {
                    RecyclerViewAdapter adapter = (RecyclerViewAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.mValues.add(item);
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(adapter.mValues.size()-1);
                    }
                }
            }
        } finally {
            view.requestFocus();
        }
        return true;
    }

    private boolean endpointData(View view, String code) {
        try {
            if (view.getTag() instanceof reportQuestionDataModel) {
                reportQuestionDataModel model = (reportQuestionDataModel)view.getTag();
                model.setValue(code);

                CardView cardView = (CardView) view.getParent().getParent();
                ReportAnswerModel answer = (ReportAnswerModel)(cardView
                        .getTag(R.id_2.report_answer_tag));
                answer.setValue(code);

                ((AppCompatActivity) mContext).runOnUiThread(() -> cleanContent(model));

                int mEndpointRequestBaseType = model.getEndpointRequestBaseType();
                int mEndpointRequestType = model.getmEndpointRequestType();
                String endpoint = model.getEndpoint();

                view.post(() -> {
                    JSONObject jsonPayload = requestEndpointPayload(mEndpointRequestBaseType,
                            mEndpointRequestType, endpoint, model, code);
                    performEndpointRequest(view, jsonPayload, endpoint, model, answer);
                });
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
