/*
 * Drives the database build on a worker thread while keeping every view and fragment change on the
 * main thread. onCreateView schedules startStructure once; that method loads the installation
 * texts and starts buildStructure, which runs an ordered list of StructureStep objects one by one.
 * Progress travels from publishStep through broadcast and mHandler to showProgress.
 * CreateStructureHelper gets this fragment as its JobIntegrator and reports through the same path.
 * A failed step reaches showError through publishError, and success reaches finishStructure; both
 * defer themselves through the pending fields once the state is saved, and onResume replays them.
 */
package pl.rennero.mspeed.structure;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.ContainerActivity;
import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.error.ErrorFragment;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.interfaces.JobIntegrator;
import pl.rennero.mspeed.text.DictionaryTextProvider;

/**
 * Builds (CREATE_STRUCTURE) or brings up to date (UPDATE_STRUCTURE) the local database with the
 * steps of CreateStructureHelper, then lets ContainerActivity choose the next view.
 */
public class StructureFragment extends Fragment implements FragmentTag, JobIntegrator {

    /**
     * The tag under which this fragment is found: it is returned by getFragmentTag and handed to
     * ErrorFragment as its back tag.
     */
    public static final String FRAGMENT_TAG = "STRUCTURE_FRAGMENT";

    private Context mContext;
    /**
     * Bound to the main looper; the worker thread posts every view update, toast and fragment
     * transaction through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a build is scheduled and cleared by showError or finishStructure. While it is set,
     * a newly created view schedules nothing. Clearing it in showError is what lets the view
     * re-created after the error screen start a new run.
     */
    private boolean mRunning = false;
    /**
     * Set when finishStructure or showError ran after the state was saved; onResume runs the
     * deferred call, and the error runs first and alone.
     */
    private boolean mFinishPending = false;
    private String mErrorPending = null;

    /**
     * Texts filled by startStructure from the installation dictionary; until then they are empty,
     * and the header shows the activity title.
     */
    private String mHeaderText = "";
    private String mTableText = "";
    private String mIndexText = "";
    private String mColumnText = "";
    private String mLanguageText = "";
    private String mIconText = "";
    private String mDictionaryText = "";
    private String mSettingsText = "";
    private String mErrorText = "";

    /**
     * A step reports failure by returning false, with the reason in the helper's mLastError;
     * buildStructure treats a thrown exception the same way.
     */
    private interface StructureAction {
        boolean run() throws Exception;
    }

    /**
     * One unit of work: message is shown as progress text and in an error, transaction wraps the
     * action in runInTransaction, and version is used to sort and filter the versioned insert
     * steps.
     */
    private static final class StructureStep {
        final int version;
        final String message;
        final boolean transaction;
        final StructureAction action;

        StructureStep(int version, String message, boolean transaction, StructureAction action) {
            this.version = version;
            this.message = message;
            this.transaction = transaction;
            this.action = action;
        }
    }

    /**
     * Empty public constructor, which the framework needs to re-create the fragment.
     */
    public StructureFragment() {
    }

    /**
     * The context is kept for resource lookups, the text provider and the worker thread, all of
     * which run after attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the progress layout; the bar spins until the first publishStep switches it to a
     * step count.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_structure, container, false);

        TextView header = layout.findViewById(R.id.structureHeader);
        header.setText(mHeaderText.isEmpty() ? getActivity().getTitle() : mHeaderText);

        ProgressBar progressBar = layout.findViewById(R.id.structureProgressBar);
        progressBar.setIndeterminate(true);

        // ContainerActivity.initialize(true) posts initializeDatabase() with TASK_SLEEP_TIME before this
        // fragment is committed, so a runnable posted here with the same delay runs after it on the main
        // looper: the DatabaseVersion and DictionaryText tables and the dictionary are in place by then.
        if (!mRunning) {
            // Set before posting, so a second onCreateView before the delay ends does not schedule
            // a second build.
            mRunning = true;
            mHandler.postDelayed(this::startStructure, mContext.getResources().getInteger(R.integer.TASK_SLEEP_TIME));
        }

        return layout;
    }

    /**
     * Replays what was deferred while the state was saved. The pending field is cleared first
     * because showError may defer the call again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mErrorPending != null) {
            String errorMessage = mErrorPending;
            mErrorPending = null;
            showError(errorMessage);
            return;
        }

        if (mFinishPending) {
            mFinishPending = false;
            finishStructure();
        }
    }

    /**
     * Runs on the main thread after the delay. If the fragment was detached meanwhile, it clears
     * mRunning so that a later view can retry.
     */
    private void startStructure() {
        if (!isAdded()) {
            mRunning = false;
            return;
        }

        DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
        int languageId = textProvider.deviceLanguageId();
        int dictionaryId = mContext.getResources().getInteger(R.integer.INSTALLATION_DICTIONARY);

        // Only a ContainerActivity showing UPDATE_STRUCTURE counts as an update; anything else
        // gets the create header.
        boolean update = getActivity() instanceof ContainerActivity &&
                ((ContainerActivity) getActivity()).mView == ContainerActivity.viewType.UPDATE_STRUCTURE;

        // Header id -2 is used when updating and -1 when creating; ids -3 to -10 fill the other
        // texts in the order of the fields.
        mHeaderText = textProvider.text(dictionaryId, languageId, update ? -2 : -1, null);
        mTableText = textProvider.text(dictionaryId, languageId, -3, null);
        mIndexText = textProvider.text(dictionaryId, languageId, -4, null);
        mColumnText = textProvider.text(dictionaryId, languageId, -5, null);
        mLanguageText = textProvider.text(dictionaryId, languageId, -6, null);
        mIconText = textProvider.text(dictionaryId, languageId, -7, null);
        mDictionaryText = textProvider.text(dictionaryId, languageId, -8, null);
        mSettingsText = textProvider.text(dictionaryId, languageId, -9, null);
        mErrorText = textProvider.text(dictionaryId, languageId, -10, null);

        // The view built before the delay still shows the activity title, so it is updated here
        // once the real header is known.
        if (getView() != null && !mHeaderText.isEmpty()) {
            TextView header = getView().findViewById(R.id.structureHeader);
            header.setText(mHeaderText);
        }

        final Context context = mContext;
        // The worker reads the text fields written above; starting the thread after writing them
        // makes those writes visible to it.
        Thread worker = new Thread(() -> buildStructure(context));
        worker.start();
    }

    /**
     * Runs on the worker thread and touches no view. Every outcome leaves through publishStep,
     * publishError or a post of finishStructure.
     */
    private void buildStructure(Context context) {
        String lastError = "";
        String stepMessage = "";

        try {
            int currentVersion = context.getResources().getInteger(R.integer.CURRENT_VERSION);
            String databaseName = DatabaseHelper.self(context).getDatabaseName();
            final CreateStructureHelper helper = new CreateStructureHelper(context, databaseName, currentVersion);

            // the description of a synchronize step is a format with the name of the object
            final String tableText = mTableText.contains("%s") ? mTableText : "%s";
            // As with the table text, a description without %s becomes just %s, so the step shows
            // only the object name. For example, a column text of Columns is replaced by %s.
            final String indexText = mIndexText.contains("%s") ? mIndexText : "%s";
            final String columnText = mColumnText.contains("%s") ? mColumnText : "%s";

            List<StructureStep> steps = new ArrayList<>();
            // version tracks the highest version already reached or already queued, and it decides
            // which of the optional steps are added.
            int version = helper.currentDatabaseVersion();

            // normally done by ContainerActivity.initializeDatabase(); repeated only when it could not
            int databaseVersion = context.getResources().getInteger(R.integer.DATABASE_VERSION);
            // For example, a database at version 0 with DATABASE_VERSION 1 gets the create step,
            // and version becomes 1, so the later comparisons treat that version as reached.
            if (version < databaseVersion) {
                steps.add(new StructureStep(databaseVersion, mHeaderText, false, helper::createDatabaseVersion));
                version = databaseVersion;
            }

            int dictionaryVersion = context.getResources().getInteger(R.integer.DICTIONARY_TEXT);
            if (version < dictionaryVersion) {
                steps.add(new StructureStep(dictionaryVersion, mDictionaryText, false, helper::createDictionaryText));
                version = dictionaryVersion;
            }

            // The synchronize, language, icon and dictionary steps carry version 0 and run on
            // every pass. The first three get this fragment so they can report each object they
            // handle.
            steps.add(new StructureStep(0, mHeaderText, false, () -> helper.synchronizeTables(mHeaderText, tableText, this)));
            steps.add(new StructureStep(0, mHeaderText, false, () -> helper.synchronizeIndices(mHeaderText, indexText, this)));
            steps.add(new StructureStep(0, mHeaderText, false, () -> helper.synchronizeColumns(mHeaderText, columnText, this)));
            steps.add(new StructureStep(0, mLanguageText, false, helper::updateDatabaseLanguage));
            steps.add(new StructureStep(0, mIconText, false, helper::updateIcons));
            steps.add(new StructureStep(0, mDictionaryText, false, helper::updateDictionaryText));

            // each of these records its own version; UPDATE_DATABASE_VERSION overwrites Version, so they
            // run in ascending version order and only when the database has not reached them yet
            List<StructureStep> versionSteps = new ArrayList<>();
            versionSteps.add(new StructureStep(context.getResources().getInteger(R.integer.GLOBAL_SETTINGS), mSettingsText, true, helper::insertGlobalSettings));
            versionSteps.add(new StructureStep(context.getResources().getInteger(R.integer.SYSTEM_CONFIGURATION), mSettingsText, true, helper::insertSystemConfigurationData));
            versionSteps.add(new StructureStep(context.getResources().getInteger(R.integer.APPLICATION_SERVICE_DATA), mSettingsText, true, helper::insertApplicationService));
            versionSteps.add(new StructureStep(context.getResources().getInteger(R.integer.SYSTEM_CONFIGURATION_1), mSettingsText, true, helper::insertSystemConfiguration1));
            versionSteps.add(new StructureStep(context.getResources().getInteger(R.integer.SYSTEM_CONFIGURATION_2), mSettingsText, true, helper::insertSystemConfiguration2));
            versionSteps.add(new StructureStep(context.getResources().getInteger(R.integer.CREATE_TABLET_CONFIGURATION), mSettingsText, true, helper::createTabletConfiguration));
            versionSteps.add(new StructureStep(context.getResources().getInteger(R.integer.CREATE_PRINTER_CONFIGURATION), mSettingsText, true, helper::createPrinterConfiguration));
            // Collections.sort is stable, so steps that share a version keep the order in which
            // they were listed.
            Collections.sort(versionSteps, (first, second) -> Integer.compare(first.version, second.version));

            // For example, with version 5 and sorted steps at 3, 6 and 8, only the steps at 6 and
            // 8 are queued.
            for (StructureStep step : versionSteps) {
                if (step.version > version) {
                    steps.add(step);
                }
            }

            // Always the last step, and it records CURRENT_VERSION; the version check after the
            // loop relies on it.
            steps.add(new StructureStep(currentVersion, mSettingsText, false, () -> helper.updateVersion(currentVersion)));

            for (int i = 0; i < steps.size(); i++) {
                StructureStep step = steps.get(i);
                stepMessage = step.message;
                // Steps are numbered from 1, so the last step shows as steps.size() of
                // steps.size().
                publishStep(step.message, i + 1, steps.size());

                // Cleared so that a step failing without a message does not show the message of an
                // earlier step.
                helper.mLastError = "";
                boolean result;
                try {
                    // An exception from either path becomes a failure, with the exception text as
                    // mLastError.
                    result = step.transaction ? runInTransaction(context, step.action) : step.action.run();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    helper.mLastError = exception.toString();
                    result = false;
                }

                // The first failure stops the run. Steps already done stay done, except a
                // transactional step, which is rolled back.
                if (!result) {
                    lastError = helper.mLastError;
                    publishError(stepMessage, lastError);
                    return;
                }
            }

            // without this check initializeFragment() would choose CREATE/UPDATE_STRUCTURE again
            if (helper.currentDatabaseVersion() != currentVersion) {
                // mLastError may be empty here; the error then shows only the error text and the
                // step message.
                publishError(stepMessage, helper.mLastError);
                return;
            }

            // Finishing changes fragments, so it is posted to the main thread.
            mHandler.post(this::finishStructure);
        } catch (Exception exception) {
            // Failures outside a step, such as building the helper, land here; stepMessage is
            // still empty if no step had started.
            exception.printStackTrace();
            lastError = exception.toString();
            publishError(stepMessage, lastError);
        }
    }

    // the insert steps write fixed rows and then their version: all or nothing, so that a retry does not
    // meet rows of a half-done step (ATTACH, used by the other steps, is not allowed in a transaction)
    private boolean runInTransaction(Context context, StructureAction action) throws Exception {
        SQLiteDatabase database = DatabaseHelper.self(context).getWritableDatabase();
        // A false result or an exception ends the transaction without setTransactionSuccessful, so
        // the changes made on this connection are rolled back. An exception still reaches
        // buildStructure.
        database.beginTransaction();
        try {
            boolean result = action.run();
            if (result) {
                database.setTransactionSuccessful();
            }
            return result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sends a determinate progress message: the maximum is the number of steps and the progress is
     * the 1-based step. showProgress reads it back under the same resource keys.
     */
    private void publishStep(String message, int step, int steps) {
        String keyMessageType = mContext.getResources().getString(R.string.MESSAGE_TYPE);
        String keyMessageTypeProgress = mContext.getResources().getString(R.string.MESSAGE_TYPE_PROGRESS);
        String keyTitle = mContext.getResources().getString(R.string.TITLE);
        String keyTextMessage = mContext.getResources().getString(R.string.MESSAGE);
        String keyProgress = mContext.getResources().getString(R.string.PROGRESS);
        String keyProgressMax = mContext.getResources().getString(R.string.PROGRESS_MAX);
        String keyProgressDeterminated = mContext.getResources().getString(R.string.PROGRESS_DETERMINATED);

        JSONObject progressValue = new JSONObject();
        try {
            progressValue.put(keyMessageType, keyMessageTypeProgress);
            progressValue.put(keyTitle, mHeaderText);
            progressValue.put(keyTextMessage, message);
            progressValue.put(keyProgressDeterminated, true);
            progressValue.put(keyProgressMax, steps);
            progressValue.put(keyProgress, step);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        broadcast(progressValue);
    }

    /**
     * Joins the error text, the step message and the last error, each HTML-encoded, with <br/>
     * only between the parts present. For example, an empty step message gives the error text,
     * then <br/>, then the last error.
     */
    private void publishError(String stepMessage, String lastError) {
        StringBuilder errorMessage = new StringBuilder();

        if (mErrorText != null && !mErrorText.isEmpty()) {
            errorMessage.append(TextUtils.htmlEncode(mErrorText));
        }

        if (stepMessage != null && !stepMessage.isEmpty()) {
            if (errorMessage.length() > 0) {
                errorMessage.append("<br/>");
            }
            errorMessage.append(TextUtils.htmlEncode(stepMessage));
        }

        if (lastError != null && !lastError.isEmpty()) {
            if (errorMessage.length() > 0) {
                errorMessage.append("<br/>");
            }
            errorMessage.append(TextUtils.htmlEncode(lastError));
        }

        final String message = errorMessage.toString();
        // Posted because showError commits a fragment transaction.
        mHandler.post(() -> showError(message));
    }

    /**
     * mRunning is cleared even when the fragment is detached, so a later view can start a new
     * build.
     */
    private void showError(String errorMessage) {
        mRunning = false;

        if (!isAdded()) {
            return;
        }

        // Committing after the state was saved throws IllegalStateException, so the message waits
        // in mErrorPending for onResume.
        if (isStateSaved()) {
            mErrorPending = errorMessage;
            return;
        }

        FragmentActivity activity = getActivity();

        // OK on the error screen goes back to this fragment, which runs the remaining steps again
        ((BackStackNavigator) activity).setBackFragment(this);

        // An existing ErrorFragment is reused and given the new message and back tag; a new one is
        // created only when none exists.
        Fragment mFragment = ((BackStackNavigator) activity).getFragment(ErrorFragment.FRAGMENT_TAG);

        if (mFragment == null) {
            mFragment = ErrorFragment.newInstance(mContext, errorMessage, FRAGMENT_TAG);
        }
        ((ErrorFragment) mFragment).mError = errorMessage;
        ((ErrorFragment) mFragment).backTag = FRAGMENT_TAG;

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.containerFrameLayout, mFragment, ErrorFragment.FRAGMENT_TAG);
        // The transaction goes on the back stack, so going back from the error screen restores
        // this fragment.
        fragmentTransaction.addToBackStack(ErrorFragment.FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    /**
     * Uses the same guards as showError: nothing happens when the fragment is detached, and a
     * saved state defers the call to onResume.
     */
    private void finishStructure() {
        mRunning = false;

        if (!isAdded()) {
            return;
        }

        if (isStateSaved()) {
            mFinishPending = true;
            return;
        }

        FragmentActivity activity = getActivity();

        // Clears the back fragment only if it still points here from an earlier error, leaving any
        // other value alone.
        if (((BackStackNavigator) activity).getBackFragment() == this) {
            ((BackStackNavigator) activity).setBackFragment((Fragment) null);
        }

        // the database is at CURRENT_VERSION now: the view choice gives REMOTE_CONFIGURATION (or LOGIN)
        if (activity instanceof ContainerActivity) {
            ((ContainerActivity) activity).initializeFragment();
        }
    }

    /**
     * Applies a progress message to the views. Any other message type is ignored, and each key is
     * optional, so a message with only a title and text leaves the bar as it was.
     */
    private void showProgress(JSONObject jo) {
        View view = getView();

        // The view may be gone when a posted message arrives; the message is then dropped.
        if (view == null) {
            return;
        }

        String keyMessageType = mContext.getResources().getString(R.string.MESSAGE_TYPE);
        String keyMessageTypeProgress = mContext.getResources().getString(R.string.MESSAGE_TYPE_PROGRESS);
        String keyTitle = mContext.getResources().getString(R.string.TITLE);
        String keyTextMessage = mContext.getResources().getString(R.string.MESSAGE);
        String keyProgress = mContext.getResources().getString(R.string.PROGRESS);
        String keyProgressMax = mContext.getResources().getString(R.string.PROGRESS_MAX);
        String keyProgressDeterminated = mContext.getResources().getString(R.string.PROGRESS_DETERMINATED);

        TextView header = view.findViewById(R.id.structureHeader);
        TextView message = view.findViewById(R.id.structureMessage);
        ProgressBar progressBar = view.findViewById(R.id.structureProgressBar);
        TextView progressCount = view.findViewById(R.id.structureProgressCount);

        try {
            if (!jo.has(keyMessageType) || !jo.getString(keyMessageType).equalsIgnoreCase(keyMessageTypeProgress)) {
                return;
            }

            // An empty title keeps the current header, which is what happens with a notification
            // that has no title.
            if (jo.has(keyTitle) && !jo.getString(keyTitle).isEmpty()) {
                header.setText(jo.getString(keyTitle));
            }

            if (jo.has(keyTextMessage)) {
                message.setText(jo.getString(keyTextMessage));
            }

            if (jo.has(keyProgressDeterminated)) {
                progressBar.setIndeterminate(!jo.getBoolean(keyProgressDeterminated));
            }

            if (jo.has(keyProgressMax)) {
                progressBar.setMax(jo.getInt(keyProgressMax));
            }

            if (jo.has(keyProgress)) {
                progressBar.setProgress(jo.getInt(keyProgress));
            }

            // For example, progress 3 with a maximum of 12 shows 3/12; an indeterminate bar shows
            // no counter.
            if (progressBar.isIndeterminate()) {
                progressCount.setText("");
            } else {
                progressCount.setText(String.format("%s/%s", progressBar.getProgress(), progressBar.getMax()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // JobIntegrator: the synchronize steps of CreateStructureHelper report each object through broadcast()
    // from the worker thread; the views are updated on the main thread

    @Override
    public void broadcast(JSONObject param) {
        // A null message is dropped before posting; anything else is shown later on the main
        // thread.
        if (param == null) {
            return;
        }

        mHandler.post(() -> showProgress(param));
    }

    /**
     * Shown as a progress message without progress keys, so only the header and message change. A
     * null title becomes empty, which keeps the header.
     */
    @Override
    public void postNotification(String title, String text) {
        String keyMessageType = mContext.getResources().getString(R.string.MESSAGE_TYPE);
        String keyMessageTypeProgress = mContext.getResources().getString(R.string.MESSAGE_TYPE_PROGRESS);
        String keyTitle = mContext.getResources().getString(R.string.TITLE);
        String keyTextMessage = mContext.getResources().getString(R.string.MESSAGE);

        JSONObject notification = new JSONObject();
        try {
            notification.put(keyMessageType, keyMessageTypeProgress);
            notification.put(keyTitle, title == null ? "" : title);
            notification.put(keyTextMessage, text == null ? "" : text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        broadcast(notification);
    }

    /**
     * isAdded is checked when the toast runs on the main thread, so a toast posted after detach is
     * dropped.
     */
    @Override
    public void postToast(String text) {
        mHandler.post(() -> {
            if (isAdded() && text != null && !text.isEmpty()) {
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * onFinish, playErrorSound and broadcastRefresh do nothing here; finishStructure and showError
     * handle completion and errors.
     */
    @Override
    public void onFinish() {
    }

    @Override
    public void playErrorSound() {
    }

    @Override
    public void broadcastRefresh() {
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    /**
     * No detail goes with this fragment's tag.
     */
    @Override
    public String getFragmentDetail() {
        return "";
    }
}
