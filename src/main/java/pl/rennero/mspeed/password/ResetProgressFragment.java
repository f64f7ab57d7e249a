/*
 * Shows a waiting screen while a password reset runs and reacts to its outcome. The caller sets
 * the username, passwords and control number through the setters. onCreateView blocks back
 * navigation and, after a configured delay, starts a ResetPasswordTask with this fragment as
 * listener. onTaskFinish returns to the login screen with a confirmation snackbar, and onProgress
 * shows the reported message in an error fragment; both re-enable back navigation. The host
 * activity must implement BackStackNavigator and DataProvider.
 */
package pl.rennero.mspeed.password;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.error.ErrorFragment;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.interfaces.OnTaskCompleted;
import pl.rennero.mspeed.text.DictionaryTextProvider;

/**
 * Reset progress fragment
 */
public class ResetProgressFragment extends Fragment implements FragmentTag, OnTaskCompleted {

    public static final String FRAGMENT_TAG = "RESET_PROGRESS_FRAGMENT";

    private Context mContext;
    private String mControlNumber;
    private String mPassword1;
    private String mPassword2;
    private String mUsername;

    /**
     * The context stored here is replaced by the one passed to onAttach once the fragment is
     * attached.
     */
    public static ResetProgressFragment newInstance(Context context) {
        ResetProgressFragment fragment = new ResetProgressFragment();

        fragment.mContext = context;
        return fragment;
    }

    /**
     * The setter values are read only when the timer fires, so they must be set before that delay
     * elapses.
     */
    public void setControlNumber(String controlNumber) {
        mControlNumber = controlNumber;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword1(String password1) {
        mPassword1 = password1;
    }

    public void setPassword2(String password2) {
        mPassword2 = password2;
    }

    @Override
    public String getFragmentDetail() {
        return "";
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_progress, container, false);

        // The header text is entry 6 of the system dictionary in the current language.
        DictionaryTextProvider provider = new DictionaryTextProvider(mContext);
        int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        int language = ((DataProvider) getActivity()).getCurrentLanguage();
        String text = provider.text(dictionary, language, 6, null);

        TextView header = view.findViewById(R.id.resetHeader);

        header.setText(text);
        ((BackStackNavigator) mContext).setBackStackBlocked(true);

        // Back navigation stays blocked until onTaskFinish or onProgress runs. The listener is
        // captured here because inside the anonymous TimerTask, this would refer to the timer
        // task.
        OnTaskCompleted _this = this;
        // The Timer thread waits DEFAULT_WAIT_SLEEP_TIME, then hands off to the UI thread, because
        // AsyncTask.execute must be called there. If the fragment has been detached by then, no
        // reset is started.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Activity hostActivity = getActivity();
                if (hostActivity == null) {
                    return;
                }
                hostActivity.runOnUiThread(() -> {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    new ResetPasswordTask(new WeakReference<>(mContext), mUsername, mPassword1, mPassword2, mControlNumber, _this).execute();
                });
            }
        }, getResources().getInteger(R.integer.DEFAULT_WAIT_SLEEP_TIME));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called only on success. It unblocks back navigation, switches to LOGIN_FRAGMENT and shows
     * dictionary entry 30 as a long snackbar on this fragment's view.
     */
    @Override
    public void onTaskFinish() {
        ((BackStackNavigator) mContext).setBackStackBlocked(false);
        ((BackStackNavigator) getActivity()).setBackFragment("LOGIN_FRAGMENT");
        ((BackStackNavigator) getActivity()).activateBackFragment();

        DictionaryTextProvider provider = new DictionaryTextProvider(mContext);
        int dictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        int language = ((DataProvider) getActivity()).getCurrentLanguage();
        String text = provider.text(dictionary, language, 30, null);

        Snackbar snackbar = Snackbar.make(getView(), text, Snackbar.LENGTH_LONG);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);

        // Compatibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // TextView.setTextAppearance(int) exists from API 23; older devices use the deprecated
            // overload that also takes a context.
            tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
        } else {
            tv.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Large);
        }

        snackbar.show();
    }

    /**
     * Expects the message shape built by ResetPasswordTask. Anything else, such as a missing type
     * key, throws and is only printed.
     */
    @Override
    public void onProgress(JSONObject result) {
        ((BackStackNavigator) mContext).setBackStackBlocked(false);

        String mTag = mContext.getResources().getString(R.string.MESSAGE_TYPE);
        String mMessageType = mContext.getResources().getString(R.string.MESSAGE_TYPE_DIALOG);
        String mMessageText = mContext.getResources().getString(R.string.MESSAGE);

        try {
            if (result.getString(mTag).equalsIgnoreCase(mMessageType) && result.has(mMessageText)) {

                String message = result.getString(mMessageText);
                // An existing ERROR_FRAGMENT is reused with the new message rather than creating
                // another. Of the two backTag assignments the later one stands, so going back from
                // the error screen targets RESET_PASSWORD_FRAGMENT.
                Fragment fragment = ((BackStackNavigator) getActivity()).getFragment("ERROR_FRAGMENT");
                if (fragment == null)
                    fragment = ErrorFragment.newInstance(mContext, message, "LOGIN_FRAGMENT");
                ((ErrorFragment) fragment).backTag = "LOGIN_FRAGMENT";
                ((ErrorFragment) fragment).mError = message;
                ((ErrorFragment) fragment).backTag = "RESET_PASSWORD_FRAGMENT";

                // Replaces the main container with a slide animation and pushes it on the back
                // stack, so back leaves the error screen.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                fragmentTransaction.replace(R.id.containerFrameLayout, fragment, "ERROR_FRAGMENT");
                fragmentTransaction.addToBackStack("ERROR_FRAGMENT");
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-op: ResetPasswordTask only calls the parameterless onTaskFinish and onProgress.
     */
    @Override
    public void onTaskFinish(JSONObject result) {
    }
}
