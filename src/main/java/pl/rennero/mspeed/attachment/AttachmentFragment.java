/*
 * Shows a list of image attachments, lets the user add photos from the camera, from an external
 * capture app or from the gallery, and writes them to the local SQLite database. The host calls
 * configuration() first: it stores the request ids, the message id, an SQL command template and a
 * toast text taken from a JSON object. onCreateView then fills the list from one query, and
 * onStart builds the toolbar and the save button from another. Picked or captured images are
 * compressed, copied into app temporary files and appended to the adapter's list, which the save
 * button writes back one row per item. A message id above the empty-integer resource switches both
 * queries to message-attachment SQL, hides the save button and leaves out the add-photo menu
 * entries.
 */
package pl.rennero.mspeed.attachment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.database.helper.ParameterFinder;
import pl.rennero.mspeed.interfaces.ActivityResultReceiver;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.interfaces.PermisionResultReceiver;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.list.RecyclerViewItemDataModel;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * The host context is cast to DataProvider, BackStackNavigator, ActivityResultReceiver and
 * PermisionResultReceiver throughout, so the activity must implement all of them.
 */
public class AttachmentFragment extends Fragment implements FragmentTag, FragemntDataProvider, ActivityResultReceiver, PermisionResultReceiver, RecyclerViewAdapter.ItemListener {
    public static final String FRAGMENT_TAG = "ATTACHMENT";

    /**
     * Set in attachmentListData; addPhoto and the list save read its adapter, so they need
     * onCreateView to have run first.
     */
    private RecyclerView mAttachmentRecyclerView;

    /**
     * Comes from newInstance, or from the attached activity after the fragment is recreated; every
     * resource, database and host call goes through it.
     */
    private Context mContext;
    /**
     * Detail configuration id for the toolbar and save-button query; mRequestType is set together
     * with it whenever DetailRequest is present.
     */
    private int mRequest = 0;
    private int mRequestType = 0;
    /**
     * Configuration id for the list query; the list is loaded from the database only when this or
     * the message id is above the empty value.
     */
    private int mRecyclerViewRequest = 0;
    /**
     * Compared against the empty-integer resource to switch between editing mode and read-only
     * message mode.
     */
    private int mMessageId;
    /**
     * Holds the camera's target file between requestCameraPhoto and the result, then the app
     * temporary copy of the compressed image.
     */
    private File mFile = null;
    /**
     * SQL template with :AttachmentName and :Attachment placeholders, used by the single-item
     * save.
     */
    private String mCommand;
    /**
     * Shown as a toast after a single-item save; the empty default shows nothing.
     */
    private String mPostText = "";

    /**
     * REQUEST_CAMERA and REQUEST_GALLERY tag permission requests; the other three tag activity
     * results.
     */
    static final int REQUEST_CAMERA = 100;
    static final int REQUEST_GALLERY = 101;
    static final int REQUEST_IMAGE_CAPTURE = 102;
    static final int REQUEST_IMAGE_GALLERY = 103;
    static final int REQUEST_CROPPER_CAPTURE = 104;

    /**
     * Only the context is kept; the other arguments are not read here, so the settings arrive
     * through configuration().
     */
    public static AttachmentFragment newInstance(Fragment currentFragment, Context context, JSONObject saveData) {
        AttachmentFragment fragment = new AttachmentFragment();
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mContext == null)
            mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_attachment, container, false);
        try {
            // ok is the empty-integer resource, the baseline against which every id and column
            // index in this class is compared.
            int ok = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            if (mContext != null)
                ((BackStackNavigator) mContext).setCurrentFragment(this);
            // Toolbar elevation shadows need API 21, so older devices show a separate shadow view
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                view.findViewById(R.id.attachmentToolbarShadow).setVisibility(View.VISIBLE);
            // Only message mode gets an options menu.
            setHasOptionsMenu(mMessageId > ok);
            // The list is built once per view creation, while the toolbar is rebuilt on every
            // onStart.
            attachmentListData(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment becomes visible; attachmentData clears the menu first so
        // entries are not added twice.
        attachmentData(getView());
    }

    private void attachmentListData(View view) {
        if (view == null)
            return;
        try {
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(mContext,
                    R.layout.recycler_view_item, attachmentRecyclerViewItems(view), this);
            // RecyclerView rejects a stable-ids change once the adapter has observers, so it is
            // set before setAdapter.
            adapter.setHasStableIds(true);
            mAttachmentRecyclerView = view.findViewById(R.id.attachmentContainer);
            mAttachmentRecyclerView.setAdapter(adapter);
            // A one-column vertical grid, which behaves like a plain vertical list.
            GridLayoutManager manager = new GridLayoutManager(mContext, 1, GridLayoutManager.VERTICAL, false);
            mAttachmentRecyclerView.setLayoutManager(manager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a list request or message id the list starts empty and holds only the photos the
     * user adds.
     */
    private ArrayList<RecyclerViewItemDataModel> attachmentRecyclerViewItems(View view) {
        int ok = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        if (mRecyclerViewRequest > ok || mMessageId > ok)
            return RecyclerViewRequest();
        return new ArrayList<>();
    }

    /**
     * Runs the list configuration SQL, or the message-attachment SQL in message mode, with
     * placeholders filled from the host's data model. Each row becomes one item, and rows whose
     * tag is not above the empty value are dropped. Any failure yields an empty list, so the
     * adapter is still created.
     */
    private ArrayList<RecyclerViewItemDataModel> RecyclerViewRequest() {
        try {
            ArrayList<RecyclerViewItemDataModel> list = new ArrayList<>();
            int ok = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            String sql = DatabaseHelper.self(mContext).configurationCommand(mContext, mRecyclerViewRequest, mRequestType);
            if (mMessageId > ok)
                sql = mContext.getResources().getString(R.string.MESSAGE_ATTACHMENT_DATA);
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            JSONObject dataModel = ((DataProvider) mContext).getData();
            try (Cursor cursor = DatabaseHelper.self(mContext).open(mContext, sql, db, dataModel)) {
                // An empty result returns an empty list before the row loop.
                if (!cursor.moveToFirst())
                    return new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    RecyclerViewItemDataModel item = new RecyclerViewItemDataModel(mContext);
                    item.fromCursor(cursor);
                    if (item.getTag() > ok)
                        list.add(item);
                    cursor.moveToNext();
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Rebuilds the toolbar menu and the save button, then applies the optional formatting columns
     * from the first row of the detail query.
     */
    private void attachmentData(View view) {
        try {
            int ok = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            int language = ((DataProvider) mContext).getCurrentLanguage();
            int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
            DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
            Toolbar toolbar = view.findViewById(R.id.attachmentToolbar);
            toolbar.getMenu().clear();
            Button saveButton = view.findViewById(R.id.attachmentSave);
            // The camera and gallery entries exist only when the message id equals the empty
            // value; their titles come from the system dictionary in the current language.
            if (mMessageId == ok) {
                MenuItem cameraItem = toolbar.getMenu().add("");
                cameraItem.setTitle(textProvider.text(dictionary, language, -953, null));
                cameraItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                cameraItem.setOnMenuItemClickListener(this::cameraPhoto);
                MenuItem galleryItem = toolbar.getMenu().add("");
                galleryItem.setTitle(textProvider.text(dictionary, language, -952, null));
                galleryItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                galleryItem.setOnMenuItemClickListener(this::galleryPhoto);
            }
            saveButton.setText(textProvider.text(dictionary, language, 29, null));
            // The save command is read from the tag stored under the button's own id, and the
            // plain tag is passed on as an Integer; the follow-up click handling runs only when
            // every list row was saved.
            saveButton.setOnClickListener(view1 -> {
                if (saveAttachmentData((String) view1.getTag(view1.getId())))
                    DataUtils.buttonClick(mContext, getView(), (Integer) view1.getTag());
            });
            // Message mode is read-only, so there is nothing to save.
            saveButton.setVisibility(mMessageId > ok ? View.GONE : View.VISIBLE);
            String sql = DatabaseHelper.self(mContext).configurationCommand(mContext, mRequest, mRequestType);
            if (mMessageId > ok) {
                sql = mContext.getResources().getString(R.string.MESSAGE_ATTACHMENT);
            }
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            JSONObject dataModel = ((DataProvider) mContext).getData();
            try (Cursor cursor = DatabaseHelper.self(mContext).open(mContext, sql, db, dataModel)) {
                // With no row the toolbar keeps the defaults set above.
                if (!cursor.moveToFirst())
                    return;
                // Each optional column is looked up by name and applied only when its index is
                // above the empty value, so the query may supply any subset of them.
                int format_id = DatabaseHelper.getColumnIndex(cursor, "attachmentToolbar");
                if (format_id > ok) {
                    JSONObject formatJson = new JSONObject(cursor.getString(format_id));
                    BindUtils.bind(mContext, toolbar, view, formatJson);
                }
                // PreviousTab names the fragment that back navigation should return to.
                format_id = DatabaseHelper.getColumnIndex(cursor, "PreviousTab");
                if (format_id > ok) {
                    String detail = cursor.getString(format_id);
                    Fragment previousFragment = ((BackStackNavigator) mContext).getFragment("", detail);
                    ((BackStackNavigator) mContext).setBackFragment(previousFragment);
                }
                format_id = DatabaseHelper.getColumnIndex(cursor, "DetailLabel");
                if (format_id > ok) {
                    TextView topic = view.findViewById(R.id.attachmentToolbarTitle);
                    JSONObject formatJson = new JSONObject(cursor.getString(format_id));
                    BindUtils.bind(mContext, topic, view, formatJson);
                }
                format_id = DatabaseHelper.getColumnIndex(cursor, "SaveLabel");
                if (format_id > ok) {
                    JSONObject formatJson = new JSONObject(cursor.getString(format_id));
                    BindUtils.bind(mContext, saveButton, view, formatJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves one image directly by running mCommand with the file name and path as SQL string
     * literals. Single quotes are doubled, so a path like it's.jpg becomes 'it''s.jpg'.
     * :AttachmentName must be replaced before :Attachment, because the shorter placeholder is a
     * prefix of the longer one and would otherwise cut it apart.
     */
    private void saveAttachmentData(String tag, String imageUri) {
        try {
            // An empty command means this screen has nothing to store.
            if ("".equalsIgnoreCase(mCommand))
                return;
            JSONObject dataModel = ((DataProvider) mContext).getData();
            String updateCommand = ParameterFinder.replaceParameters(mCommand, dataModel);
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            try {
                db.beginTransaction();
                imageUri = "'" + imageUri.replace("'", "''") + "'";
                db.execSQL(updateCommand.replace(":AttachmentName", "'" + tag.replace("'", "''") + "'").replace(":Attachment", imageUri));
                db.setTransactionSuccessful();
            } finally {
                // Without setTransactionSuccessful being reached, endTransaction rolls the
                // statement back.
                db.endTransaction();
            }
            // The toast is posted to a Handler on the current thread's looper, so it appears after
            // the current work completes.
            if (!"".equalsIgnoreCase(mPostText))
                new Handler().postDelayed(
                        () -> Toast.makeText(mContext, mPostText, Toast.LENGTH_SHORT).show(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every list item with the given template, one statement per item, inside a single
     * transaction, so a failure on any item rolls back all of them. Returns false on any
     * exception; an empty list commits nothing and returns true.
     */
    private boolean saveAttachmentData(String updateCommand) {
        try {
            JSONObject dataModel = ((DataProvider) mContext).getData();
            updateCommand = ParameterFinder.replaceParameters(updateCommand, dataModel);
            RecyclerView.Adapter adapter = mAttachmentRecyclerView.getAdapter();
            // A missing adapter becomes an exception here, which makes the method return false.
            Objects.requireNonNull(adapter);
            ArrayList<RecyclerViewItemDataModel> values = ((RecyclerViewAdapter) adapter).mValues;
            SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
            try {
                db.beginTransaction();
                for (int i = 0; i < values.size(); i++) {
                    RecyclerViewItemDataModel item = values.get(i);
                    String imageUri = item.getImageUri();
                    imageUri = "'" + imageUri.replace("'", "''") + "'";
                    db.execSQL(updateCommand.replace(":AttachmentName", "'" + item.getTitle().replace("'", "''") + "'").replace(":Attachment", imageUri));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty arrays occur when the permission dialog is interrupted; nothing is started then.
        if (permissions.length == 0 || grantResults.length == 0)
            return;
        // Only the first permission and result are checked, since each request here asks for
        // exactly one.
        if (requestCode == REQUEST_CAMERA && (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PERMISSION_GRANTED))
            requestCameraPhoto();
        if (requestCode == REQUEST_GALLERY && (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PERMISSION_GRANTED))
            requestGalleryPhoto();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The camera wrote into mFile; the compressed copy is moved into a new app temporary
            // file with the same extension, and that file is added to the list.
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                if (resultCode == RESULT_OK && mFile != null) {
                    // The compressor writes a separate file, which is removed once it has been
                    // copied.
                    File compressedImageFile = new Compressor(mContext).compressToFile(mFile);
                    String extension = FilenameUtils.getExtension(mFile.getName());
                    mFile = DataUtils.createApplicationTemporaryFile(mContext, extension);
                    if (mFile != null) {
                        FileUtils.copyFile(compressedImageFile, mFile);
                        addPhoto(mFile.getName(), mFile.getPath());
                    }
                    compressedImageFile.delete();
                }
                // A cancelled capture leaves the pre-created target file behind, so it is removed.
                if (resultCode == RESULT_CANCELED && mFile != null)
                    mFile.delete();
            }
            // The cropping app returns the saved image path in the savedPath extra; that file is
            // copied into an app temporary file without further compression.
            if (requestCode == REQUEST_CROPPER_CAPTURE && resultCode == RESULT_OK && data != null) {
                String imageUri = data.getStringExtra("savedPath");
                File cropperFile = new File(imageUri);
                String extension = FilenameUtils.getExtension(cropperFile.getName());
                mFile = DataUtils.createApplicationTemporaryFile(mContext, extension);
                if (cropperFile.exists() && mFile != null) {
                    FileUtils.copyFile(cropperFile, mFile);
                    addPhoto(mFile.getName(), mFile.getPath());
                }
            }
            // The picked content URI is streamed into a new jpg temporary file whatever its real
            // type, then compressed, and the compressed bytes overwrite that same file before it
            // is listed.
            if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                try (InputStream inputStream = mContext.getContentResolver().openInputStream(uri)) {
                    File galleryFile = DataUtils.createApplicationTemporaryFile(mContext, "jpg");
                    if (inputStream != null && galleryFile != null) {
                        FileUtils.copyInputStreamToFile(inputStream, galleryFile);
                        File compressedImageFile = new Compressor(mContext).compressToFile(galleryFile);
                        FileUtils.copyFile(compressedImageFile, galleryFile);
                        addPhoto(galleryFile.getName(), galleryFile.getPath());
                        compressedImageFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles camera results the host forwards to this fragment: unlike onActivityResult it saves
     * the image to the database straight away instead of adding it to the list. The host's
     * receiver registration is cleared in the finally block, so later results no longer reach this
     * fragment.
     */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            try {
                try {
                    if (resultCode == RESULT_OK && mFile != null) {
                        File compressedImageFile = new Compressor(mContext).compressToFile(mFile);
                        String extension = FilenameUtils.getExtension(mFile.getName());
                        mFile = DataUtils.createApplicationTemporaryFile(mContext, extension);
                        if (mFile != null) {
                            FileUtils.copyFile(compressedImageFile, mFile);
                            saveAttachmentData(mFile.getName(), mFile.getPath());
                        }
                        compressedImageFile.delete();
                    }
                    if (resultCode == RESULT_CANCELED && mFile != null)
                        mFile.delete();
                } finally {
                    ((ActivityResultReceiver) mContext).setActivityResultReceiver(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void requestCameraPhoto() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Nothing happens if no installed app can handle the capture intent.
            if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
                mFile = DataUtils.createTemporaryFile(mContext, "jpg");
                if (mFile != null) {
                    Uri photoURI;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        photoURI = FileProvider.getUriForFile(mContext, mContext.getPackageName(), mFile);
                    else
                        photoURI = Uri.fromFile(mFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // When the fragment is not attached, the activity starts the capture and the
                    // result goes to the activity rather than to this fragment's onActivityResult.
                    if (!isAdded())
                        ((Activity) mContext).startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    else
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a new item for an image file and scrolls to it. The tag is the current time in
     * milliseconds, which keeps it above the empty value that RecyclerViewRequest filters on, and
     * the subtitle shows the same time formatted in the device locale.
     */
    private void addPhoto(String tag, String imageUri) {
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String strDate = sdf.format(c.getTime());
            RecyclerViewItemDataModel item = new RecyclerViewItemDataModel(mContext);
            item.setTag(c.getTimeInMillis());
            item.setTitle(tag);
            item.setSubtitle(strDate);
            item.setFileName(tag);
            item.setImageUri(imageUri);
            RecyclerView.Adapter adapter = mAttachmentRecyclerView.getAdapter();
            if (adapter != null) {
                ArrayList<RecyclerViewItemDataModel> values = ((RecyclerViewAdapter) adapter).mValues;
                values.add(item);
                adapter.notifyDataSetChanged();
                mAttachmentRecyclerView.scrollToPosition(values.size() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens whichever camera flow the stored camera settings choose: a recognised package in the
     * JSON launches that app instead of the built-in capture. Otherwise, on API 23 and later a
     * missing CAMERA permission is requested and capture starts from the permission result. Always
     * returns true so the menu click counts as handled; item may be null when called from the
     * timer.
     */
    public boolean cameraPhoto(MenuItem item) {
        try {
            String cameraSettings = DatabaseHelper.cameraSettings(mContext);
            if (cameraSettings != null) {
                if (!cameraSettings.isEmpty()) {
                    JSONObject cameraSettingsObject = new JSONObject(cameraSettings);
                    if (JSONUtils.has(cameraSettingsObject, "package")) {
                        Object value = JSONUtils.get(cameraSettingsObject, "package");
                        if (value instanceof String) {
                            String packageName = (String) value;
                            if (packageName.equalsIgnoreCase("pl.rennero.cropper")) {
                                DataUtils.launchCropper(this, mContext, REQUEST_CROPPER_CAPTURE);
                                return true;
                            } else if (packageName.equalsIgnoreCase("com.microsoft.office.officelens")) {
                                DataUtils.launchOfficeLens(this, mContext);
                                return true;
                            }
                        }
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
                    String[] permissionRequest = new String[]{Manifest.permission.CAMERA};
                    // Detached fragments cannot request permissions, so the activity asks and
                    // receives the result.
                    if (!isAdded())
                        ((Activity) mContext).requestPermissions(permissionRequest, REQUEST_CAMERA);
                    else
                        requestPermissions(permissionRequest, REQUEST_CAMERA);
                    return true;
                }
            }
            requestCameraPhoto();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Requests the storage permission first when it is missing on API 23 and later; the picker
     * then opens from the permission result.
     */
    public boolean galleryPhoto(MenuItem item) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_GALLERY);
                    return true;
                }
            }
            requestGalleryPhoto();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void requestGalleryPhoto() {
        try {
            String[] mimeTypes = {"image/jpeg", "image/png"};
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            startActivityForResult(galleryIntent, REQUEST_IMAGE_GALLERY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads settings from the saved JSON in a fixed order. A value of the wrong type throws
     * ClassCastException, which skips every later key. Keys that are absent keep their previous
     * values, except the message id, which is reset to empty on every call.
     */
    @Override
    public void configuration(JSONObject saveData) {
        try {
            int ok = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            if (JSONUtils.has(saveData, "DetailRequest")) {
                mRequest = (Integer) JSONUtils.get(saveData, "DetailRequest");
                // The request type is tied to DetailRequest and stays 0 if that key is absent.
                mRequestType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);
            }
            if (JSONUtils.has(saveData, "RecyclerViewRequest"))
                mRecyclerViewRequest = (Integer) JSONUtils.get(saveData, "RecyclerViewRequest");
            mMessageId = ok;
            if (JSONUtils.has(saveData, "currentMessageId"))
                mMessageId = (Integer) JSONUtils.get(saveData, "currentMessageId");
            if (JSONUtils.has(saveData, "PreviousTab")) {
                String detail = (String) JSONUtils.get(saveData, "PreviousTab");
                Fragment previousFragment = ((BackStackNavigator) mContext).getFragment("", detail);
                ((BackStackNavigator) mContext).setBackFragment(previousFragment);
            }
            if (JSONUtils.has(saveData, "Command"))
                mCommand = (String) JSONUtils.get(saveData, "Command");
            if (JSONUtils.has(saveData, "PostText"))
                mPostText = (String) JSONUtils.get(saveData, "PostText");
            // The presence of cameraInvoke opens the camera by itself after TASK_SLEEP_TIME
            // milliseconds; its value is not read.
            if (JSONUtils.has(saveData, "cameraInvoke")) {
                // Timer tasks run on a background thread, so the camera call is posted to the UI
                // thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ((Activity) mContext).runOnUiThread(() -> cameraPhoto(null));
                    }
                }, mContext.getResources().getInteger(R.integer.TASK_SLEEP_TIME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an item in an external viewer. An item with no path is decoded from its stored base64
     * into a temporary file, with the extension taken from the title up to the first space: a
     * title photo.jpg 2 MB gives jpg 2 MB, and then jpg. A title with no space after the extension
     * makes indexOf return -1, substring throws, and nothing opens.
     */
    @Override
    public void onItemClick(RecyclerViewItemDataModel item) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            File file = new File(item.getImageUri());
            if ("".equalsIgnoreCase(item.getImageUri())) {
                String extension = FilenameUtils.getExtension(item.getTitle());
                extension = extension.substring(0, extension.indexOf(" "));
                file = DataUtils.createApplicationTemporaryFile(mContext, true, "attachment", extension);
                DataUtils.decodeBase64File(item.getImageBase64(), file);
            }
            Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName(), file);
            // The MIME type is looked up from the URI's extension, so the viewer receives a type
            // that matches the file name.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent.setDataAndType(uri, mimeType);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the item's file and then removes the item from the adapter's list, matching it by
     * equals.
     */
    @Override
    public void onButtonClick(RecyclerView recyclerView, RecyclerViewItemDataModel item) {
        try {
            File file = new File(item.getImageUri());
            file.delete();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ArrayList<RecyclerViewItemDataModel> values = ((RecyclerViewAdapter) adapter).mValues;
                values.remove(item);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Host-forwarded permission results; the host's receiver registration is cleared afterwards,
     * even if starting the picker or camera fails.
     */
    @Override
    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == REQUEST_CAMERA && (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PERMISSION_GRANTED))
                requestCameraPhoto();
            if (requestCode == REQUEST_GALLERY && (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PERMISSION_GRANTED))
                requestGalleryPhoto();
        } finally {
            ((PermisionResultReceiver) mContext).setPermisionResultReceiver(null);
        }
    }

    @Override
    public PermisionResultReceiver getPermisionResultReceiver() {
        return null;
    }

    @Override
    public void setPermisionResultReceiver(PermisionResultReceiver permisionResultReceiver) {

    }

    @Override
    public ActivityResultReceiver getActivityResultReceiver() {
        // Returns the fragment itself, so the host can forward activity results to activityResult.
        return this;
    }

    @Override
    public void setActivityResultReceiver(ActivityResultReceiver activityResultReceiver) {

    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    public JSONObject fragmentData(JSONObject saveData) {
        // The saved data is returned unchanged; the fragment's state is not added to it.
        return saveData;
    }

    @Override
    public String getFragmentDetail() {
        return "AttachmentTab";
    }

    @Override
    public void refreshFragment(boolean currentFragment, View view) {

    }

}
