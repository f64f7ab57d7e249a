/*
 * Shows a single-column list of return-of-service items, lets the user attach a camera or gallery
 * photo to the item last clicked, and saves every item with one SQL command inside a single
 * transaction. configuration() sets mRequest and mRequestType, which
 * returnOfServiceRecyclerViewItems uses to fetch the configuration command that fills the list.
 * onCreateView posts refreshFragment so loading starts only after the view exists. onClick must
 * set mItem before a photo result arrives, because onActivityResult writes the Base64 image into
 * that item. The save button's tags carry the save command and the value passed to
 * DataUtils.buttonClick.
 */
package pl.rennero.mspeed.returnservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.database.helper.ParameterFinder;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.log.Log;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

public class ReturnOfServiceFragment extends Fragment implements FragmentTag, FragemntDataProvider, ReturnOfServiceRecyclerViewAdapter.ItemListener {

    /**
     * Returned by getFragmentTag.
     */
    public static final String FRAGMENT_TAG = "RETURN_OF_SERVICE";

    /**
     * REQUEST_CAMERA and REQUEST_GALLERY are permission request codes checked in
     * onRequestPermissionsResult, while REQUEST_IMAGE_CAPTURE and REQUEST_IMAGE_GALLERY are
     * activity request codes matched in onActivityResult.
     */
    static final int REQUEST_CAMERA = 601;
    static final int REQUEST_IMAGE_CAPTURE = 603;
    static final int REQUEST_GALLERY = 604;
    static final int REQUEST_IMAGE_GALLERY = 605;

    private RecyclerView mReturnOfServiceRecyclerView;
    private Fragment     mBackFragment = null;
    private Context      mContext;

    /**
     * Target file of the pending camera capture, set in requestCameraPhoto and read in
     * onActivityResult; after a successful capture it points to the application copy instead.
     */
    private File                   mFile           = null;
    /**
     * Item that receives the next photo result; null until the user clicks an item.
     */
    private ReturnOfServiceDataModel mItem;
    /**
     * mRequest and mRequestType stay 0 until configuration() assigns them; together they select
     * the configuration command that loads the list.
     */
    private int                       mRequest;
    /**
     * Random per instance, so a fragment the system recreates through the no-argument constructor
     * gets a new Guid in fragmentData.
     */
    private final String                mGuid;
    private int mRequestType;

    /**
     * Only the context is stored, which makes onAttach keep it rather than the attach context.
     */
    public static ReturnOfServiceFragment newInstance(final Fragment fragment, final Context context, final JSONObject data) {
        ReturnOfServiceFragment instance = new ReturnOfServiceFragment();
        instance.mContext = context;
        return instance;
    }

    public ReturnOfServiceFragment() {
        mGuid = UUID.randomUUID().toString();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A context set by newInstance wins; the attach context is only a fallback.
        if (mContext == null) {
            mContext = context;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_return_of_service, container, false);

        ((BackStackNavigator) mContext).setCurrentFragment(this);
        // The back fragment is captured on the first view creation and reused, so a recreated view
        // re-registers the same back target.
        if (mBackFragment == null) {
            mBackFragment = ((BackStackNavigator) getActivity()).getBackFragment();
        }
        ((BackStackNavigator) getActivity()).setBackFragment(mBackFragment);

        mReturnOfServiceRecyclerView = view.findViewById(R.id.returnOfServiceRecyclerView);
        // The adapter starts empty; refreshFragment fills it once the view is laid out.
        ReturnOfServiceRecyclerViewAdapter adapter = new ReturnOfServiceRecyclerViewAdapter(mContext, new ArrayList<>(), this);
        adapter.setHasStableIds(true);
        mReturnOfServiceRecyclerView.setAdapter(adapter);
        // Span count 1 with orientation 1 (RecyclerView.VERTICAL), not reversed, gives a plain
        // vertical single-column list.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 1, 1, false);
        mReturnOfServiceRecyclerView.setLayoutManager(layoutManager);

        final Button save = view.findViewById(R.id.returnOfServiceSave);
        save.setOnClickListener(v -> {
            // The save command is the tag stored under the button's own id; the plain tag, an
            // Integer, is passed to buttonClick only when the save succeeded.
            boolean setEndTab = saveReturnOfService((String) v.getTag(v.getId()));
            if (setEndTab && v.getTag() != null) {
                DataUtils.buttonClick(mContext, getView(), (Integer) v.getTag());
            }
        });

        // Delay fragment refresh until after view has been created on display
        view.post(() -> refreshFragment(true, null));
        return view;
    }

    private void requestCameraPhoto() {
        try {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no app able to take a picture, nothing is started and mFile is left unchanged.
            if (takePhotoIntent.resolveActivity(mContext.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                photoFile = DataUtils.createTemporaryFile(mContext, "jpg");
                mFile = photoFile;
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoURI = FileProvider.getUriForFile(mContext,
                                mContext.getPackageName(),
                                photoFile);
                    } else {
                        photoURI = Uri.fromFile(photoFile);
                    }
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The camera writes into photoURI, and the result comes back to
                    // onActivityResult under REQUEST_IMAGE_CAPTURE.
                    startActivityForResult(takePhotoIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and swallowed, so no camera activity is started.
            Log.LogE(mContext, getClass().getName(), ex);
            ex.printStackTrace();
        }
    }

    private void requestGalleryPhoto() {
        try {
            String[] mimeTypes = {"image/jpeg", "image/png"};
            Intent    intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces parameters in the command with values from the activity's data model, then runs it
     * once per list item with that item's JSON. Example: with three items, if the second perform
     * returns false the method returns false before setTransactionSuccessful, and the first item's
     * change is rolled back by endTransaction.
     */
    private boolean saveReturnOfService(final String commands) {

        boolean setNextTab = true;

        try {

            // An empty command means there is nothing to save and counts as success, so the
            // next-tab click still proceeds.
            if ("".equalsIgnoreCase(commands)) {
                return true;
            }

            int       initial    = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            JSONObject dataModel  = ((DataProvider) mContext).getData();
            String    processed  = ParameterFinder.replaceParameters(commands, dataModel);

            // The adapter's live list is used, so the checked states and photos set on the models
            // through the listener callbacks are what gets saved.
            ArrayList<ReturnOfServiceDataModel> items = ((ReturnOfServiceRecyclerViewAdapter) mReturnOfServiceRecyclerView.getAdapter()).mValues;

            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            try {
                database.beginTransaction();

                for (int i = 0; i < items.size(); i++) {

                    ReturnOfServiceDataModel item = items.get(i);

                    JSONObject object = item.getJSON();

                    setNextTab = DataUtils.perform(mContext, getView(), processed, object, initial, database);

                    // Returning here skips setTransactionSuccessful, so the finally block rolls
                    // back every item performed so far.
                    if (!setNextTab)
                        return false;
                }

                // The transaction is marked successful only after every item was performed.
                database.setTransactionSuccessful();

                return true;
            } finally {
                // Always ends the transaction, committing only if it was marked successful above.
                database.endTransaction();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one from the database, reports failure so the caller does
            // not move to the next tab.
            setNextTab = false;
        }

        return setNextTab;
    }

    @Override
    public JSONObject fragmentData(JSONObject dataModel) {

        try {
            // Adds this instance's Guid to the shared data model; a put failure is only printed,
            // and the model is returned either way.
            dataModel.put("Guid", mGuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataModel;
    }

    @Override
    public void refreshFragment(boolean refresh, View view) {

        try {
            // Does nothing when refresh is false or no adapter is set; exceptions are logged under
            // the tag refreshFragment.
            if (refresh && mReturnOfServiceRecyclerView.getAdapter() != null) {

                // getView() can be null, in which case an empty list comes back and the displayed
                // items are cleared.
                ArrayList<ReturnOfServiceDataModel> dataPoints = returnOfServiceRecyclerViewItems(getView());
                ((ReturnOfServiceRecyclerViewAdapter) mReturnOfServiceRecyclerView.getAdapter()).clear();
                ((ReturnOfServiceRecyclerViewAdapter) mReturnOfServiceRecyclerView.getAdapter()).addAll(dataPoints);
                // The whole list is replaced, so a full data-set change is reported.
                mReturnOfServiceRecyclerView.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            android.util.Log.e("refreshFragment", toString().concat(" > ").concat(e.toString()));
            e.printStackTrace();
        }
    }

    /**
     * Runs the configuration command chosen by mRequest and mRequestType against the activity data
     * and makes one model per row. Each row can also carry PreviousTab, ServiceLabel and Save
     * columns that set the back target, toolbar title and save button; with several rows the last
     * row's values win.
     */
    private ArrayList<ReturnOfServiceDataModel> returnOfServiceRecyclerViewItems(View view) {

        // Without a view there is nothing to bind titles or buttons to, so the list is empty.
        if (view == null) {
            return new ArrayList<>();
        }

        ArrayList<ReturnOfServiceDataModel> items = new ArrayList<>();

        try {

            int             initial = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            DatabaseHelper database = DatabaseHelper.self(mContext);
            String command = database.configurationCommand(mContext, mRequest, mRequestType);

            SQLiteDatabase db       = DatabaseHelper.self(mContext).getWritableDatabase();
            JSONObject      data     = ((DataProvider) mContext).getData();

            // try-with-resources closes the cursor even when parsing a row fails.
            try (Cursor cursor = DatabaseHelper.self(mContext).open(mContext, command, db, data)) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        int moveTo = DatabaseHelper.getColumnIndex(cursor, "PreviousTab");
                        // A column counts as present only when its index is greater than
                        // INTEGER_EMPTY.
                        if (moveTo > initial) {
                            String        tag      = cursor.getString(moveTo);
                            BackStackNavigator backStack = (BackStackNavigator) mContext;
                            Fragment           fragment  = backStack.getFragment("", tag);
                            backStack.setBackFragment(fragment);
                        }

                        int title = DatabaseHelper.getColumnIndex(cursor, "ServiceLabel");
                        if (title > initial) {
                            TextView serviceTitle = view.findViewById(R.id.returnOfServiceToolbarTitle);
                            // The column holds JSON text; bad JSON jumps to the outer catch, which
                            // ends the loop and returns the rows built so far.
                            JSONObject    details      = new JSONObject(cursor.getString(title));
                            BindUtils.bind(mContext, serviceTitle, view, details);
                        }

                        int save = DatabaseHelper.getColumnIndex(cursor, "Save");
                        if (save > initial) {
                            Button    saveButton = view.findViewById(R.id.returnOfServiceSave);
                            JSONObject details    = new JSONObject(cursor.getString(save));
                            BindUtils.bind(mContext, saveButton, view, details);
                        }

                        ReturnOfServiceDataModel item = new ReturnOfServiceDataModel(mContext);
                        // The model reads its own fields from the current row.
                        item.fromCursor(cursor);
                        items.add(item);

                        // Without this step the loop would never reach isAfterLast.
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    @Override
    public void configuration(final JSONObject configuration) {

        // DetailRequest takes precedence over MobileRequestType, and both set the detail
        // configuration type; with neither key, the earlier request values stay.
        if (configuration != null) {

            if (JSONUtils.has(configuration, "DetailRequest")) {
                mRequest = (int) JSONUtils.get(configuration, "DetailRequest");
                mRequestType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);
            } else if (JSONUtils.has(configuration, "MobileRequestType")) {
                mRequest = (int) JSONUtils.get(configuration, "MobileRequestType");
                mRequestType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);
            }

            // Sets the back target from configuration; a PreviousTab column read later in
            // returnOfServiceRecyclerViewItems replaces it.
            if (JSONUtils.has(configuration, "PreviousTab")) {
                String        tag      = (String) JSONUtils.get(configuration, "PreviousTab");
                BackStackNavigator backStack = (BackStackNavigator) mContext;
                Fragment           fragment  = backStack.getFragment("", tag);
                backStack.setBackFragment(fragment);
            }
        }
    }

    @Override
    public void onClick(final ReturnOfServiceDataModel item) {
        // Remembers the clicked item as the target for the next photo result.
        mItem = item;
    }

    @Override
    public void onCheckedChanged(boolean isChecked, ReturnOfServiceDataModel model) {
        // The flag is kept on the model object the adapter holds, which saveReturnOfService later
        // reads.
        model.setChecked(isChecked);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {

            // A successful capture is compressed, copied into an application temporary file with
            // the same extension, encoded as Base64 and stored on mItem with that file's name as
            // label.
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                if (resultCode == Activity.RESULT_OK && mFile != null) {

                    // Compressor writes the compressed image to a new file and leaves mFile as it
                    // is.
                    File compressedFile = new Compressor(mContext).compressToFile(mFile);

                    String extension     = FilenameUtils.getExtension(mFile.getName());
                    mFile = DataUtils.createApplicationTemporaryFile(mContext, extension);
                    FileUtils.copyFile(compressedFile, mFile);

                    String image = DataUtils.encodeBase64File(mFile.getPath());
                    mItem.setDocumentPhoto(image);
                    mItem.setPhotoLabel(mFile.getName());

                    ((ReturnOfServiceRecyclerViewAdapter)mReturnOfServiceRecyclerView.getAdapter()).notifyDataSetChanged();

                    // Only the compressed intermediate is deleted; the application copy now in
                    // mFile remains.
                    compressedFile.delete();
                }
                // On cancel the file prepared for the camera is removed.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (mFile != null) {
                        mFile.delete();
                    }
                }
            }

            // Get photo from gallery
            if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                // The picked content is read through the ContentResolver, and try-with-resources
                // closes the stream.
                try (InputStream inputStream = mContext.getContentResolver().openInputStream(data.getData())) {
                    File tmp = DataUtils.createApplicationTemporaryFile(mContext, "jpg");
                    if (inputStream != null && tmp != null) {
                        // The raw image is copied to tmp, compressed, and tmp is then overwritten
                        // with the compressed version.
                        FileUtils.copyInputStreamToFile(inputStream, tmp);

                        // Compress image
                        File compressedImage = new Compressor(mContext).compressToFile(tmp);
                        FileUtils.copyFile(compressedImage, tmp);

                        // The compressed file is encoded before it is deleted below; the label
                        // uses the name of tmp, which holds the same bytes.
                        String image = DataUtils.encodeBase64File(compressedImage.getPath());
                        mItem.setDocumentPhoto(image);
                        mItem.setPhotoLabel(tmp.getName());

                        ((ReturnOfServiceRecyclerViewAdapter)mReturnOfServiceRecyclerView.getAdapter()).notifyDataSetChanged();

                        compressedImage.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result arrays are empty when the request was interrupted
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }
        // Only the first permission and result are checked; a granted camera permission starts the
        // capture right away.
        if (requestCode == REQUEST_CAMERA && permissions[0].equals(android.Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestCameraPhoto();
        }
        // A granted storage permission opens the gallery picker.
        if (requestCode == REQUEST_GALLERY && permissions[0].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestGalleryPhoto();
        }
    }

    @Override
    public String getFragmentDetail() {
        // Fixed detail name of this fragment.
        return "ReturnServiceTab";
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }
}
