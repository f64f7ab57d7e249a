/*
 * Shows a login-in-progress screen, starts the login after a delay and then sends the user to the
 * screen that the result calls for. onCreateView shows the header, blocks back navigation and
 * schedules a timer that builds a LoginTask on the UI thread with the stored credentials and this
 * fragment as callback. LoginTask then calls back into onProgress with a dialog message on
 * failure, or into onTaskFinish(JSONObject) on success. That method checks, in order, for a
 * password reset, an explicit report index and a period report, and otherwise falls back to the
 * desktop. The host activity must implement BackStackNavigator and DataProvider, because mContext
 * and getActivity() are cast to both.
 */
package pl.rennero.mspeed.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.desktop.DesktopFragment;
import pl.rennero.mspeed.error.ErrorFragment;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.interfaces.OnTaskCompleted;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.password.ResetPasswordFragment;
import pl.rennero.mspeed.report.ReportFragment;
import pl.rennero.mspeed.text.DictionaryTextProvider;

public class LoginProgressFragment extends Fragment implements FragmentTag, OnTaskCompleted {

    public static final String FRAGMENT_TAG = "LOGIN_PROGRESS_FRAGMENT";
    // the fragment initialization parameters
    private Context mContext;
    /**
     * Credentials stay null unless the setters are called; they are read only when the timer
     * fires, so setting them any time before that delay ends still takes effect.
     */
    private String mUsername;
    private String mPassword;

    /**
     * The context is kept directly here so it is available even before onAttach replaces it.
     */
    public static LoginProgressFragment newInstance(Context context) {
        LoginProgressFragment fragment = new LoginProgressFragment();
        fragment.mContext = context;
        return fragment;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_progress, container, false);

        DictionaryTextProvider dictinaries = new DictionaryTextProvider(mContext);
        DataProvider activity = (DataProvider) getActivity();

        int language = activity.getCurrentLanguage();
        // The header text is entry 4 of the system dictionary, looked up in the activity's current
        // language.
        String sLoginHeader = dictinaries.text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY),
                language, 4, null);

        TextView edHeader = view.findViewById(R.id.loginHeader);
        edHeader.setText(sLoginHeader);

        ((BackStackNavigator)mContext).setBackStackBlocked(true);
        // Back navigation was blocked just above; each result path in onTaskFinish and onProgress
        // unblocks it again before navigating.
        OnTaskCompleted taskCompleted = this;

        // One-shot timer: the task fires once after DEFAULT_WAIT_SLEEP_TIME milliseconds on the
        // timer's own background thread, not the UI thread.
        Timer timerForwardToReportTabTimer = new Timer();

        timerForwardToReportTabTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity hostActivity = getActivity();
                // If the fragment has been detached by the time the timer fires, no login is
                // started.
                if (hostActivity == null) {
                    return;
                }
                // AsyncTask.execute must be called on the UI thread, so the task is built and
                // started there.
                hostActivity.runOnUiThread(() -> {
                    // This raises the priority of the current thread, which here is the UI thread.
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    // Only a weak reference to the context goes to the task, and this fragment
                    // receives its callbacks.
                    LoginTask loginTask = new LoginTask(new WeakReference<>(mContext), mUsername, mPassword, taskCompleted);
                    loginTask.execute();
                });
            }
        }, this.getResources().getInteger(R.integer.DEFAULT_WAIT_SLEEP_TIME));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public String getFragmentDetail() {
        // No extra detail is reported for this fragment.
        return "";
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //region interfaces.FragmentTag
    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }
    //endregion

    //region interfaces.OnTaskCompleted
    @Override
    public void onTaskFinish() {
        ((BackStackNavigator) mContext).setBackStackBlocked(false);
        // Reuses the desktop fragment that the navigator already holds under this tag, or creates
        // a new one.
        Fragment fragment = ((BackStackNavigator) getActivity()).getFragment("DESKTOP_FRAGMENT");
        Fragment desktopFragment;
        if (fragment == null) {
            desktopFragment = DesktopFragment.newInstance(mContext);
        } else {
            desktopFragment = fragment;
        }
        // The current user id is reset to the INTEGER_EMPTY resource value before the desktop is
        // shown.
        int EMPTY = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        DataProvider activity = (DataProvider) getActivity();
        activity.setCurrentUserId(EMPTY);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // Replaces the container's content and records the step on the back stack under the same
        // tag, so back returns here.
        fragmentTransaction.replace(R.id.containerFrameLayout, desktopFragment, "DESKTOP_FRAGMENT");
        fragmentTransaction.addToBackStack("DESKTOP_FRAGMENT");
        fragmentTransaction.commit();
    }

    @Override
    public void onTaskFinish(JSONObject jsonObject) {

        // Result routing: the first matching case navigates and returns, so a reset-password
        // result never reaches the report checks, and the desktop is shown only when no other case
        // matched.
        final String RESULT = mContext.getResources().getString(R.string.JSON_RESULT);
        final String TEXT = "text";
        final String DICTIONARY = "dictionary";
        final int EMPTY = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);

        Integer result;
        if (JSONUtils.has(jsonObject, RESULT)) {
            // The result is cast to Integer; the comparison below unboxes it to an int before
            // comparing.
            result = (Integer)JSONUtils.get(jsonObject, RESULT);
            if (result == mContext.getResources().getInteger(R.integer.RESET_PASSWORD)) {
                // Reuses the reset-password fragment that the navigator already holds, or creates
                // a new one.
                Fragment fragment = ((BackStackNavigator) getActivity()).getFragment("RESET_PASSWORD_FRAGMENT");
                Fragment resetPasswordFragment;
                if (fragment == null) {
                    resetPasswordFragment = ResetPasswordFragment.newInstance(mContext);
                } else {
                    resetPasswordFragment = fragment;
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack
                fragmentTransaction.replace(R.id.containerFrameLayout, resetPasswordFragment, "RESET_PASSWORD_FRAGMENT");
                fragmentTransaction.addToBackStack("RESET_PASSWORD_FRAGMENT");
                fragmentTransaction.commit();

                ((BackStackNavigator) mContext).setBackStackBlocked(false);
                ((BackStackNavigator) mContext).setBackFragment("LOGIN_FRAGMENT");

                //display message
                DictionaryTextProvider dictinaries = new DictionaryTextProvider(mContext);
                // After the navigation is committed, back is unblocked and the back target is set
                // to the login screen, then the server's message is shown.
                DataProvider activity = (DataProvider) mContext;

                // The "text" and "dictionary" values select the message entry and the dictionary
                // table; both keys must be present in a reset-password result.
                int text = (int)JSONUtils.get(jsonObject, TEXT);
                int table = (int)JSONUtils.get(jsonObject, DICTIONARY);

                int language = activity.getCurrentLanguage();
                String sResultMessage = dictinaries.text(table, language, text, null);

                // The snackbar is anchored to this fragment's view, which is still available
                // because the replace transaction commits asynchronously.
                Snackbar snackbar = Snackbar.make(getView(), sResultMessage, Snackbar.LENGTH_LONG);
                TextView textView;
                // enlarge the snackbar text through its text view
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
                } else {
                    textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Large);
                }
                snackbar.show();
                return;
            }
        }
        // Report path: taken only when "reportIndex" is present and not null.
        if (JSONUtils.has(jsonObject, "reportIndex") && JSONUtils.get(jsonObject, "reportIndex") != null) {
            ((BackStackNavigator) mContext).setBackStackBlocked(false);
            Fragment fragment = ((BackStackNavigator) getActivity()).getFragment("REPORT");
            if (fragment == null) {
                // The report fragment found under the "REPORT" tag is reused, or a new one is
                // built from the login result.
                fragment = ReportFragment.newInstance(this, mContext, jsonObject);
            }
            JSONObject request = new JSONObject();
            try {
                // The request passes reportIndex as DetailRequest; an exception from put or
                // configuration is only printed, and the flow still goes on to the mReport check.
                request.put("DetailTarget", "select '<xml></xml>' \"Value\" ");
                request.put("DetailRequest", JSONUtils.get(jsonObject, "reportIndex"));
                ((FragemntDataProvider) fragment).configuration(request);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // After configuration, a null mReport means nothing was loaded. The flow then
            // reactivates the back fragment and shows an alert instead of navigating.
            if (((ReportFragment)fragment).mReport == null){//report not found
                DictionaryTextProvider dictinaries = new DictionaryTextProvider(mContext);
                DataProvider activity = (DataProvider) mContext;

                int language = activity.getCurrentLanguage();
                // The alert text is entry 27 of the system dictionary in the current language.
                String sNoReport = dictinaries.text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY),
                        language, 27, null);

                ((BackStackNavigator) mContext).activateBackFragment();

                // The Handler is tied to the current thread's looper, so the alert is shown after
                // DEFAULT_WAIT_SLEEP_TIME milliseconds on that thread.
                new Handler().postDelayed(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(this.getActivity().getTitle());
                    builder.setMessage(sNoReport);
                    builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                        // do nothing
                    });
                    builder.create().show();
                }, this.getResources().getInteger(R.integer.DEFAULT_WAIT_SLEEP_TIME));

                return;
            }

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.containerFrameLayout, fragment,  "REPORT");
            fragmentTransaction.addToBackStack("REPORT");

            fragmentTransaction.commit();
            return;
        }

        // periodReport returns a report id, or the INTEGER_EMPTY value when there is none; only a
        // real id leads to the report screen.
        int id = ReportFragment.periodReport(mContext);
        if (id != EMPTY) {
            ((BackStackNavigator) mContext).setBackStackBlocked(false);
            Fragment fragment = ((BackStackNavigator) getActivity()).getFragment("REPORT");
            if (fragment == null) {
                fragment = ReportFragment.newInstance(this, mContext, jsonObject);
            }
            JSONObject request = new JSONObject();
            try {
                // Unlike the reportIndex path, the request also names "DesktopTab" as NextTab, and
                // the fragment's mPostRequest is reset to EMPTY after configuration.
                request.put("DetailTarget", "select '<xml></xml>' \"Value\" ");
                request.put("DetailRequest", id);
                request.put("NextTab", "DesktopTab");
                ((FragemntDataProvider) fragment).configuration(request);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ((ReportFragment) fragment).mPostRequest = EMPTY;

            // A null mReport here is handled the same way as in the reportIndex path: back
            // fragment reactivated and a delayed alert shown.
            if (((ReportFragment)fragment).mReport == null){
                DictionaryTextProvider dictinaries = new DictionaryTextProvider(mContext);
                DataProvider activity = (DataProvider) mContext;

                int language = activity.getCurrentLanguage();
                String sNoReport = dictinaries.text(mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY),
                        language, 27, null);
                ((BackStackNavigator) mContext).activateBackFragment();
                new Handler().postDelayed(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(this.getActivity().getTitle());
                    builder.setMessage(sNoReport);
                    builder.setPositiveButton(android.R.string.ok, (dialog, id_) -> {
                        // do nothing
                    });
                    builder.create().show();
                }, this.getResources().getInteger(R.integer.DEFAULT_WAIT_SLEEP_TIME));
                return;
            }

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.containerFrameLayout, fragment,  "REPORT");
            fragmentTransaction.addToBackStack("REPORT");

            fragmentTransaction.commit();
            return;
        }

        // Fallback when no reset, report index or period report applies: unblock back and show the
        // desktop.
        onTaskFinish();
    }

    @Override
    public void onProgress(JSONObject values) {

        // activate back stack again
        ((BackStackNavigator)mContext).setBackStackBlocked(false);
        // The message-type and message keys, and the dialog type value, come from string resources
        // shared with LoginTask.publishError.
        String MESSAGE_TYPE = mContext.getResources().getString(R.string.MESSAGE_TYPE);
        String MESSAGE_TYPE_DIALOG = mContext.getResources().getString(R.string.MESSAGE_TYPE_DIALOG);
        String MESSAGE = mContext.getResources().getString(R.string.MESSAGE);

        try {
            // A missing message-type key makes getString throw a JSONException. The catch below
            // prints it, so no navigation happens, though back has already been unblocked.
            String messageType = values.getString(MESSAGE_TYPE);
            // Only dialog-type messages that carry a message open the error screen; any other
            // value is ignored.
            if (messageType.equalsIgnoreCase(MESSAGE_TYPE_DIALOG)) {
                if (values.has(MESSAGE)) {
                    String error = values.getString(MESSAGE);

                    // get the Back Stack (FragmentContainer) and check if fragment already exists on the Back Stack
                    // Create the error fragment and add it to the Back Stack
                    Fragment fragment = ((BackStackNavigator) getActivity()).getFragment("ERROR_FRAGMENT");
                    if (fragment == null) {
                        fragment = ErrorFragment.newInstance(mContext,error,"LOGIN_FRAGMENT");
                    }
                    ((ErrorFragment)fragment).backTag = "LOGIN_FRAGMENT";
                    ((ErrorFragment)fragment).mError = error;

                    // The back tag and error text were just set on the fragment, so a reused error
                    // fragment shows this error and returns to the login screen.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.containerFrameLayout, fragment, "ERROR_FRAGMENT");
                    fragmentTransaction.addToBackStack("ERROR_FRAGMENT");
                    fragmentTransaction.commit();

                }
            }
            return;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    //endregion
}
