/*
 * Shows a vehicle form. The VIN can be scanned or typed, brand and model are picked from
 * dictionary dialogs, date and time come from pickers, and a button opens a stored attachment.
 * configuration() sets the request values. onStart() and refreshFragment() then call vehicleData,
 * which asks DatabaseHelper for a command, runs it with the activity's data, and binds each
 * returned row's JSON columns onto the matching views through BindUtils. fragmentData() later
 * copies the field texts and the chosen dictionary ids into the caller's JSONObject. The context
 * is cast to BackStackNavigator and DataProvider, so the host activity must implement both.
 */
package pl.rennero.mspeed.vehicle;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * Acts as one tab of the host's flow. The host reaches it through the FragmentTag and
 * FragemntDataProvider methods at the end of the class.
 */
public class VehicleFragment extends Fragment implements FragmentTag, FragemntDataProvider {

    /**
     * Returned by getFragmentTag() so the host can identify this fragment.
     */
    public static final String FRAGMENT_TAG = "VEHICLE";

    /**
     * Set by newInstance. If it is still null, onCreate() falls back to the activity. It is used
     * for resources and dialogs and cast to the navigator and data-provider interfaces.
     */
    private Context mContext;
    /**
     * Request code handed to DataUtils.launchZXing. onActivityResult only handles results that
     * carry this same code.
     */
    public final int ZXING_SCANNER = 400;

    /**
     * Together with mRequestType, chooses which configuration command vehicleData runs. Both are
     * filled by configuration(), so it must run before onStart() for the intended rows to load.
     */
    private int mRequest;
    private int mRequestType;

    /**
     * Back target captured once from the activity and pushed back to it on every view creation, so
     * recreating the view keeps the same back target.
     */
    private Fragment mBackFragment = null;

    /**
     * Only the context is stored on the new instance. onCreate() supplies the activity instead
     * when the fragment was built by the no-argument constructor.
     */
    public static VehicleFragment newInstance(Fragment fragment, Context context, JSONObject params) {

        VehicleFragment newFragment = new VehicleFragment();
        newFragment.mContext = context;


        return newFragment;
    }


    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public VehicleFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers instances the system recreated without newInstance, where mContext would
        // otherwise be null.
        if (mContext == null) mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The container is passed only for layout parameters; attachToRoot is false because the
        // fragment manager attaches the view itself.
        View view = inflater.inflate(R.layout.fragment_vehicle, container, false);

        // Set Current fragment after onCreate
        ((BackStackNavigator) mContext).setCurrentFragment(this);

        // The first view creation takes the activity's current back fragment. Later creations
        // reuse the stored one instead of whatever the activity holds then.
        if(mBackFragment == null) {
            mBackFragment = ((BackStackNavigator)getActivity()).getBackFragment();
        }

        ((BackStackNavigator)getActivity()).setBackFragment(mBackFragment);

       // This single Calendar is shared by the date and time listeners below. Picking a date keeps
       // the last picked time in it, and picking a time keeps the last picked date.
       Calendar calendar = Calendar.getInstance();
       int wxYear = calendar.get(Calendar.YEAR);
       int wxMonth = calendar.get(Calendar.MONTH);
       int wxDay = calendar.get(Calendar.DAY_OF_MONTH);
       int wxHour = calendar.get(Calendar.HOUR_OF_DAY);
       int wxMinute = calendar.get(Calendar.MINUTE);
       // Sentinel id stored in list_item_tag when brand or model has no selection. fragmentData
       // also uses it when the tag was never set.
       final int iEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

       final Button vehicleNext = (Button) view.findViewById(R.id.vehicleNext);
       // The button's tag must be an Integer, because it is cast before being passed with the
       // current view to DataUtils.buttonClick.
       vehicleNext.setOnClickListener(view12 -> {
            DataUtils.buttonClick(mContext, getView(), (Integer) view12.getTag());
       });

       final Button vehicleVINScanner = (Button) view.findViewById(R.id.vehicleVINScanner);
       // The scan result comes back through onActivityResult under ZXING_SCANNER.
       vehicleVINScanner.setOnClickListener(view13 -> DataUtils.launchZXing(VehicleFragment.this, mContext, ZXING_SCANNER));

       final Button vehicleManualButton = (Button) view.findViewById(R.id.vehicleManualButton);
       // The button's Integer tag is the key openManual uses to look up the attachment row.
       vehicleManualButton.setOnClickListener(view1 -> openManual((Integer) view1.getTag()));

       final EditText vehicleBrand = (EditText) view.findViewById(R.id.vehicleBrand);
       // With TYPE_NULL no soft keyboard opens, so the field acts only as a trigger for the choice
       // dialog.
       vehicleBrand.setInputType(InputType.TYPE_NULL);
       // Focus is moved to vehicleContainer first. The field then loses focus and a later tap
       // gains it again, opening the dialog again. A new dialog is built on each open.
       vehicleBrand.setOnFocusChangeListener((view14, hasFocus) -> {
             if (hasFocus)
             {
                getView().findViewById(R.id.vehicleContainer).requestFocus();
                try
                {
                      // The dictionary id comes from the field's dictionary_tag. Each array entry
                      // must carry ItemText for the label and ItemIndex for the id, and the labels
                      // keep the array's order.
                      final JSONArray array = DataUtils.prepareDialogItems((int) vehicleBrand.getTag(R.id.dictionary_tag), mContext);
                      CharSequence[] items = new CharSequence[array.length()];
                      for (int i = 0; i < array.length(); i++)
                      {
                            JSONObject itemObject = array.getJSONObject(i);
                            items[i] = (CharSequence) itemObject.get("ItemText");
                      }
                      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                      // Passing -1 preselects nothing. Each click stores the clicked position as
                      // the list view's tag, which is how the OK handler learns the choice.
                      builder.setSingleChoiceItems(items, -1, (dialog, item) -> {
                            ((AlertDialog) dialog).getListView().setTag(item);
                      });
                      // The model text and id are cleared on every OK, even when no brand was
                      // picked. Example: choosing position 2 looks up array entry 2, stores its
                      // ItemIndex in list_item_tag and shows its ItemText. Pressing OK with
                      // nothing clicked leaves the tag non-Integer, so the brand is reset to empty
                      // and iEmpty.
                      builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            try
                            {
                                EditText vehicleModel = view.findViewById(R.id.vehicleModel);
                                vehicleModel.setText("");
                                vehicleModel.setTag(R.id.list_item_tag, iEmpty);
                                ListView listView = ((AlertDialog) dialog).getListView();
                                if (listView.getTag() instanceof Integer)
                                {
                                    JSONObject itemObject = array.getJSONObject((int) listView.getTag());
                                    int itemId = (int)JSONUtils.get(itemObject, "ItemIndex");
                                    String itemText = (String)JSONUtils.get(itemObject, "ItemText");
                                    vehicleBrand.setTag(R.id.list_item_tag, itemId);
                                    vehicleBrand.setText(itemText);
                                } else {
                                    vehicleBrand.setTag(R.id.list_item_tag, iEmpty);
                                    vehicleBrand.setText("");
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // The dialog is dismissed even if the lookup threw, because the
                            // exception is caught above.
                            dialog.dismiss();
                      });

                      final AlertDialog dialog = builder.create();
                      dialog.show();
                }
                catch(Exception e)
                {
                      e.printStackTrace();
                }


             }
       });

       final EditText vehicleModel = (EditText) view.findViewById(R.id.vehicleModel);
       vehicleModel.setInputType(InputType.TYPE_NULL);
       // Works like the brand picker but reads the model's own dictionary_tag and does not touch
       // the brand.
       vehicleModel.setOnFocusChangeListener((view13, hasFocus) -> {
             if (hasFocus)
             {
                getView().findViewById(R.id.vehicleContainer).requestFocus();
                try
                {
                      // The model list comes from whatever dictionary id the model field's
                      // dictionary_tag holds when the dialog opens.
                      final JSONArray array = DataUtils.prepareDialogItems((int) vehicleModel.getTag(R.id.dictionary_tag), mContext);
                      CharSequence[] items = new CharSequence[array.length()];
                      for (int i = 0; i < array.length(); i++)
                      {
                            JSONObject itemObject = array.getJSONObject(i);
                            items[i] = (CharSequence) itemObject.get("ItemText");
                      }
                      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                      builder.setSingleChoiceItems(items, -1, (dialog1, item) -> {
                            ((AlertDialog) dialog1).getListView().setTag(item);
                      });
                      builder.setPositiveButton(android.R.string.ok, (dialog12, which) -> {
                            try
                            {
                                  // As with brand, a non-Integer tag means OK was pressed with
                                  // nothing clicked, which clears the model text and sets its id
                                  // to iEmpty.
                                  ListView listView = ((AlertDialog) dialog12).getListView();
                                  if (listView.getTag() instanceof Integer)
                                  {
                                      JSONObject itemObject = array.getJSONObject((int) listView.getTag());
                                      int itemId = (int)JSONUtils.get(itemObject, "ItemIndex");
                                      String itemText = (String)JSONUtils.get(itemObject, "ItemText");
                                      vehicleModel.setTag(R.id.list_item_tag, itemId);
                                      vehicleModel.setText(itemText);
                                  } else {
                                      vehicleModel.setTag(R.id.list_item_tag, iEmpty);
                                      vehicleModel.setText("");
                                  }
                            }
                            catch (Exception e)
                            {
                                  e.printStackTrace();
                            }
                            dialog12.dismiss();
                      });

                      final AlertDialog dialog = builder.create();
                      dialog.show();
                }
                catch(Exception e)
                {
                      e.printStackTrace();
                }


             }
       });


       final EditText vehicleDate = (EditText) view.findViewById(R.id.vehicleDate);
       vehicleDate.setInputType(InputType.TYPE_NULL);
       // Built once per view, starting on the date captured above. The listener writes the date
       // into the shared calendar and formats it as yyyy-MM-dd. The month it receives is 0-based,
       // so month 0 is shown as 01.
       final DatePickerDialog datePickerDialog = new DatePickerDialog(
                mContext,
                (DatePickerDialog.OnDateSetListener) (datePicker, year, month, day) -> {
                    calendar.set(year, month, day);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    vehicleDate.setText(dateFormat.format(calendar.getTimeInMillis()));
                },
                wxYear,
                wxMonth,
                wxDay
        );
        vehicleDate.setOnFocusChangeListener((view15, hasFocus) -> {
            if(hasFocus) {
                getView().findViewById(R.id.vehicleContainer).requestFocus();
                // Before each show, the picker gets the current year and month from a fresh
                // Calendar. The day of month comes from the shared calendar, so it is the last
                // picked day or the creation day.
                Calendar localCal = Calendar.getInstance();
		// month is 0 based !!!
                datePickerDialog.updateDate(localCal.get(Calendar.YEAR),localCal.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        final EditText vehicleTime = (EditText) view.findViewById(R.id.vehicleTime);
        vehicleTime.setInputType(InputType.TYPE_NULL);
        // The final true gives a 24-hour picker. The listener changes only hour and minute on the
        // shared calendar and formats HH:mm, so hour 9 and minute 5 show as 09:05.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(
                mContext,
                (TimePickerDialog.OnTimeSetListener) (timePicker, hour, minute) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    vehicleTime.setText(dateFormat.format(calendar.getTimeInMillis()));
                },
                wxHour,
                wxMinute,
                true
        );
        vehicleTime.setOnFocusChangeListener((view16, hasFocus) -> {
            if(hasFocus) {
                getView().findViewById(R.id.vehicleContainer).requestFocus();
                Calendar localCal = Calendar.getInstance();
                // Each open starts at the current clock time rather than the last picked time.
                timePickerDialog.updateTime(localCal.get(Calendar.HOUR_OF_DAY),localCal.get(Calendar.MINUTE));
                timePickerDialog.show();
            }
        });


        return view;
    }

    /**
     * Loads the row for key with the SELECT_MANUAL command and reads its Attachment and
     * AttachmentExtension columns. The attachment is written as a temporary file and handed to a
     * viewer app. The extension defaults to pdf when the column is absent.
     */
    private void openManual(int key) {
        try {
            String ext = "pdf";
            String pdf = "";

            String command = mContext.getResources().getString(R.string.SELECT_MANUAL);
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            JSONObject data = new JSONObject();
            data.put("Index", key);

            // Try-with-resources closes the cursor. Only the first row is read, and each column is
            // read only when getColumnIndex returns more than iEmpty.
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, command, db, data)) {

                if (cursor.moveToFirst()) {
                    final int iEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
                    int columnIndex = DatabaseHelper.getColumnIndex(cursor, "Attachment");
                    if(columnIndex > iEmpty) {
                        pdf = cursor.getString(columnIndex);
                    }
                    columnIndex = DatabaseHelper.getColumnIndex(cursor, "AttachmentExtension");
                    if(columnIndex > iEmpty) {
                        ext = cursor.getString(columnIndex);
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }

            // A null or empty attachment opens nothing. This also covers a failed query, since pdf
            // stays empty.
            if (pdf != null && !"".equalsIgnoreCase(pdf)) {
                // The temporary file gets the row's extension. decodeBase64File then writes the
                // attachment content into it.
                File outputPDF = DataUtils.createApplicationTemporaryFile(mContext, ext);


                DataUtils.decodeBase64File(pdf, outputPDF);

                if (outputPDF == null)
                    return;

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The read grant lets the viewer app open the content URI. The FileProvider
                // authority used is the package name, which must match the provider declaration.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri fileUri = FileProvider.getUriForFile(mContext, mContext.getPackageName(), outputPDF);
                String uriString = fileUri.toString();
                // The MIME type is derived from the URI's extension through MimeTypeMap, so a .pdf
                // file is sent as application/pdf.
                String type = MimeTypeMap.getFileExtensionFromUrl(uriString);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
                intent.setDataAndType(fileUri, mime);

                // If no app can handle the intent, the exception is caught by the outer catch and
                // only printed.
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    @Override
    public void onStart() {
        // The form is rebound each time the fragment starts, not only when the view is first
        // created.
        super.onStart();
        vehicleData(getView());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored here.
        if (requestCode == ZXING_SCANNER)
        {
            try
            {
                final String result = DataUtils.parseZXingResponse(resultCode, data);
                // An empty scan result leaves the VIN field unchanged.
                if (!result.isEmpty())
                {
                    final EditText vin = getView().findViewById(R.id.vehicelVIN);
                    // The text is set through the view's message queue instead of directly inside
                    // this callback.
                    getView().post(() -> vin.setText(result));
                }
            }
            catch (Exception e)
            {
                Log.e("onActivityResult", this.toString() + " > " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the toolbar title, then builds the command from mRequest and mRequestType and runs it
     * with the DataProvider's data. Every returned row goes through the row overload in order, so
     * a later row's column overrides an earlier row's binding for the same view.
     */
    private void vehicleData(View view) {
        try {
            ((TextView) view.findViewById((R.id.vehicleToolbarTitle))).setText("");

            String command = DatabaseHelper.self(mContext).configurationCommand(mContext, mRequest, mRequestType);
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            JSONObject data = ((DataProvider) mContext).getData();

            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, command, db, data)) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        vehicleData(view, cursor);
                        cursor.moveToNext();
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each column that exists holds a JSON object that BindUtils.bind applies to one view. Missing
     * columns are skipped. A parse or bind failure jumps to the catch, so the remaining columns of
     * that row stay unbound.
     */
    private void vehicleData(View view, Cursor cursor) {
        final int iEmpty = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        try {

            int columnIndex = DatabaseHelper.getColumnIndex(cursor, "VehicleLabel");
            if(columnIndex > iEmpty) {
                BindUtils.bind(mContext, (TextView) view.findViewById(R.id.vehicleToolbarTitle), view, new JSONObject(cursor.getString(columnIndex)));
            }

            columnIndex = DatabaseHelper.getColumnIndex(cursor, "VinLabel");
            if(columnIndex > iEmpty)
                BindUtils.bind(mContext, (TextView) view.findViewById(R.id.vehicleVINToolbar), view, new JSONObject(cursor.getString(columnIndex)));

            columnIndex = DatabaseHelper.getColumnIndex(cursor, "VinScanner");
            if(columnIndex > iEmpty)
                BindUtils.bind(mContext, (TextView) view.findViewById(R.id.vehicleVINScanner), view, new JSONObject(cursor.getString(columnIndex)));

            columnIndex = DatabaseHelper.getColumnIndex(cursor, "VinNumber");
            if(columnIndex > iEmpty)
                BindUtils.bind(mContext, (TextView) view.findViewById(R.id.vehicelVIN), view, new JSONObject(cursor.getString(columnIndex)));

            columnIndex = DatabaseHelper.getColumnIndex(cursor, "BrandModelLabel");
            if(columnIndex > iEmpty)  {
                BindUtils.bind(mContext, (TextView) view.findViewById(R.id.brandModelToolbar), view, new JSONObject(cursor.getString(columnIndex)));
            }

            columnIndex = DatabaseHelper.getColumnIndex(cursor, "Brand");
            if(columnIndex > iEmpty) {
                final EditText vehicleBrand = view.findViewById(R.id.vehicleBrand);
                BindUtils.bind(mContext, vehicleBrand, view, new JSONObject(cursor.getString(columnIndex)));
                // TYPE_NULL is applied again after binding so this field keeps acting as a dialog
                // trigger with no keyboard.
                vehicleBrand.setInputType(InputType.TYPE_NULL);
            }

            columnIndex = DatabaseHelper.getColumnIndex(cursor, "Model");
            if(columnIndex > iEmpty) {
                final EditText vehicleModel = view.findViewById(R.id.vehicleModel);
                BindUtils.bind(mContext, vehicleModel, view, new JSONObject(cursor.getString(columnIndex)));
                // Same reapplication as for brand, keeping the model field a picker only.
                vehicleModel.setInputType(InputType.TYPE_NULL);
            }

            columnIndex = DatabaseHelper.getColumnIndex(cursor, "OpenFileLabel");
            if(columnIndex > iEmpty)
                BindUtils.bind(mContext, (Button) view.findViewById(R.id.vehicleManualButton), view, new JSONObject(cursor.getString(columnIndex)));

            columnIndex = DatabaseHelper.getColumnIndex(cursor, "VehicleContinueLabel");
            if(columnIndex > iEmpty)
                BindUtils.bind(mContext, (Button) view.findViewById(R.id.vehicleNext), view, new JSONObject(cursor.getString(columnIndex)));


            columnIndex = DatabaseHelper.getColumnIndex(cursor, "WaypointDateTimeLabel");
            if(columnIndex > iEmpty) {
                BindUtils.bind(mContext, (TextView) view.findViewById(R.id.dateTimeToolbar), view, new JSONObject(cursor.getString(columnIndex)));
            }

            columnIndex = DatabaseHelper.getColumnIndex(cursor, "WaypointDate");
            if(columnIndex > iEmpty) {
                final EditText carModel = view.findViewById(R.id.vehicleDate);
                BindUtils.bind(mContext, carModel, view, new JSONObject(cursor.getString(columnIndex)));
                // The date field keeps TYPE_NULL after binding, so only the date picker fills it.
                carModel.setInputType(InputType.TYPE_NULL);
            }

            columnIndex = DatabaseHelper.getColumnIndex(cursor, "WaypointTime");
            if(columnIndex > iEmpty) {
                final EditText carModel = view.findViewById(R.id.vehicleTime);
                BindUtils.bind(mContext, carModel, view, new JSONObject(cursor.getString(columnIndex)));
                // The time field keeps TYPE_NULL after binding, so only the time picker fills it.
                carModel.setInputType(InputType.TYPE_NULL);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the current values into the caller's object and returns that same object. If a lookup
     * throws partway, the keys written before the failure remain and the rest are missing.
     */
    @Override
    public JSONObject fragmentData(JSONObject data) {

        try {
            final int iEmpty = getResources().getInteger(R.integer.INTEGER_EMPTY);

            EditText vehicelVIN = getView().findViewById(R.id.vehicelVIN);
            data.put("VinNumber", vehicelVIN.getText().toString());


            EditText vehicleBrand = getView().findViewById(R.id.vehicleBrand);
            data.put("Brand", vehicleBrand.getText().toString());
            Object objBrandId = vehicleBrand.getTag(R.id.list_item_tag);
            // A brand never chosen has a null tag and is sent as iEmpty. Otherwise the ItemIndex
            // stored by the dialog is sent.
            data.put("BrandId",objBrandId==null?iEmpty:((Integer) objBrandId).intValue());

            EditText vehicleModel = getView().findViewById(R.id.vehicleModel);
            data.put("Model", vehicleModel.getText().toString());

            Object objModelId = vehicleModel.getTag(R.id.list_item_tag);
            // The model id follows the same rule: a null tag gives iEmpty, a cleared model already
            // holds iEmpty.
            data.put("ModelId",objModelId==null?iEmpty:((Integer) objModelId).intValue());

            EditText vehicleDate = getView().findViewById(R.id.vehicleDate);
            data.put("WaypointDate", vehicleDate.getText().toString());
            EditText vehicleTime = getView().findViewById(R.id.vehicleTime);
            data.put("WaypointTime", vehicleTime.getText().toString());
            TextView dateTime = getView().findViewById(R.id.dateTimeToolbar);
            // The date and time label text is sent too, not only the picked values.
            data.put("WaypointDateTimeLabel", dateTime.getText().toString());

        } catch(Exception e) {
            e.printStackTrace();
        }

        return data;
    }


    @Override
    public void refreshFragment(boolean refresh, View view) {

        // A false flag leaves the form as it is. A true flag reloads and rebinds it.
        if(!refresh)
            return;

        vehicleData(getView());
    }

    @Override
    public void configuration(JSONObject parameters) {

        // Defaults are set first. Each key that is present then overwrites mRequest in turn, so
        // NextTabTag wins over DetailRequest, which wins over MobileRequestType. For example,
        // DetailRequest 5 with NextTabTag 7 gives mRequest 7.
        mRequest = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        mRequestType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);
        if (parameters != null) {
            if (JSONUtils.has(parameters, "MobileRequestType")) {
                mRequest = (int) JSONUtils.get(parameters, "MobileRequestType");
            }
            if (JSONUtils.has(parameters, "DetailRequest")) {
                mRequest = (int) JSONUtils.get(parameters, "DetailRequest");
            }
            if (JSONUtils.has(parameters, "NextTabTag")) {
                mRequest = (int) JSONUtils.get(parameters, "NextTabTag");
            }
        }
    }


    @Override
    public String getFragmentDetail() {
        // Fixed detail name reported for this tab.
        return "VehicleTab";
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

}
