/*
 * Collects a control number, a login and a new password typed twice, then hands them to
 * ResetProgressFragment, which replaces this form on screen. The host activity must implement
 * DataProvider and BackStackNavigator: it supplies keyboard input types, the logo stream and the
 * current language, and it holds the fragment that the back action returns to. onCreateView builds
 * and translates the form, and onStart empties it. The button runs resetPassword, which checks the
 * fields in a fixed order and stops at the first problem with a delayed Snackbar; the progress
 * fragment is filled and opened only once every check passes.
 */
package pl.rennero.mspeed.password;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.text.DictionaryTextProvider;

public class ResetPasswordFragment extends Fragment implements FragmentTag {

    public static final String FRAGMENT_TAG = "RESET_PASSWORD_FRAGMENT";
    /**
     * Set by newInstance. It is null when the system recreates the fragment through its
     * no-argument constructor, and onCreate covers that case by falling back to getContext().
     */
    private Context mContext;
    /**
     * Back target that was current when this form was first built, kept so it can be restored
     * after resetPassword has made this fragment the back target.
     */
    private Fragment mBackFragment = null;

    public static ResetPasswordFragment newInstance(Context context){
        ResetPasswordFragment f = new ResetPasswordFragment();
        f.mContext = context;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(mContext == null){
            mContext = getContext();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View fragmentView = inflater.inflate(R.layout.fragment_reset_password,container,false);

        // Pan mode keeps the layout size and shifts the window so the focused field stays visible
        // above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ((EditText)fragmentView.findViewById(R.id.resetPasswordUsername)).setInputType(((DataProvider)getActivity()).getUserKeyboard());
        ((EditText)fragmentView.findViewById(R.id.resetPassword1)).setInputType(((DataProvider)getActivity()).getPasswordKeyboard());
        ((EditText)fragmentView.findViewById(R.id.resetPassword2)).setInputType(((DataProvider)getActivity()).getPasswordKeyboard());

        ((ImageView)fragmentView.findViewById(R.id.resetPasswordLogo)).setImageBitmap(BitmapFactory.decodeStream(((DataProvider)getActivity()).getResetPasswordLogo()));

        Button b = (Button)fragmentView.findViewById(R.id.resetPasswordButton);
        // The listener captures this inflated view, so resetPassword reads the fields of the same
        // view that owns the button.
        b.setOnClickListener(v -> {
            resetPassword(fragmentView);
        });

        translateInterface(fragmentView);

        // Only the first build captures the activity's back fragment. Later builds, such as
        // returning from the progress screen through the back stack, reuse the stored value and so
        // undo the setBackFragment(this) made in resetPassword.
        if(mBackFragment == null){
            mBackFragment = ((BackStackNavigator)getActivity()).getBackFragment();
        }

        ((BackStackNavigator)getActivity()).setBackFragment(mBackFragment);

        return fragmentView;
    }

    @Override
    public void onStart(){
        // Every start clears all four fields, including a return from the progress screen, so
        // earlier input, passwords included, is not shown again.
        super.onStart();

        ((EditText)getView().findViewById(R.id.resetPasswordControlNumber)).setText("");
        ((EditText)getView().findViewById(R.id.resetPasswordUsername)).setText("");
        ((EditText)getView().findViewById(R.id.resetPassword1)).setText("");
        ((EditText)getView().findViewById(R.id.resetPassword2)).setText("");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from the fragment's resources; landscape hides the logo and any
        // other orientation shows it.
        int orientation = this.getResources().getConfiguration().orientation;
        ((ImageView)getView().findViewById(R.id.resetPasswordLogo)).setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE?View.GONE:View.VISIBLE);
    }

    private void translateInterface(View view){
        // The hints and the button label are dictionary texts in the activity's current language,
        // and resetPassword reuses these hints to name a field in its messages.
        DictionaryTextProvider dtp = new DictionaryTextProvider(mContext);
        int language = ((DataProvider)getActivity()).getCurrentLanguage();
        int systemDictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);

        String login = dtp.text(systemDictionary, language,2,null);
        ((EditText)view.findViewById(R.id.resetPasswordUsername)).setHint(login);
        String controlNumber = dtp.text(systemDictionary, language,-979,null);
        ((EditText)view.findViewById(R.id.resetPasswordControlNumber)).setHint(controlNumber);
        String restPassword = dtp.text(systemDictionary, language,8,null);
        ((Button)view.findViewById(R.id.resetPasswordButton)).setText(restPassword);
        String newPassword = dtp.text(systemDictionary, language,24,null);
        ((EditText)view.findViewById(R.id.resetPassword1)).setHint(newPassword);
        String confirmNewPassword = dtp.text(systemDictionary, language,25,null);
        ((EditText)view.findViewById(R.id.resetPassword2)).setHint(confirmNewPassword);
    }

    /**
     * Checks run in screen order: control number, login, new password, confirmation. The first
     * empty field ends the method; its message is a shared dictionary text, then " - ", then that
     * field's hint, and focus moves to the field.
     */
    public void resetPassword(View v){
        DictionaryTextProvider dtp = new DictionaryTextProvider(mContext);
        int systemDictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
        int language = ((DataProvider)getActivity()).getCurrentLanguage();
        EditText text;

        text = (EditText)v.findViewById(R.id.resetPasswordControlNumber);
        // Text made only of spaces counts as filled, since nothing is trimmed here.
        if(text.getText().toString().isEmpty() || text.getText().toString().equals("")){
            String message = dtp.text(systemDictionary, language,26,null).concat(" - ").concat(text.getHint().toString());
            // The Snackbar appears after DEFAULT_SLEEP_TIME milliseconds and calls getView() when
            // it runs, not when it is posted.
            new Handler().postDelayed(()->{
                final Snackbar snackbar = Snackbar.make(getView(),message, Snackbar.LENGTH_LONG);
                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                // setTextAppearance(int) exists from API 23 on; older devices need the form that
                // takes a Context.
                if(Build.VERSION.SDK_INT >= 23){
                    tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
                }else{
                    tv.setTextAppearance(mContext,android.R.style.TextAppearance_DeviceDefault_Large);
                }
                snackbar.show();
            }, getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
            text.requestFocus();
            return;
        }

        text = (EditText)v.findViewById(R.id.resetPasswordUsername);
        if(text.getText().toString().isEmpty() || text.getText().toString().equals("")){
            String message = dtp.text(systemDictionary, language,26,null).concat(" - ").concat(text.getHint().toString());
            new Handler().postDelayed(()->{
                final Snackbar snackbar = Snackbar.make(getView(),message, Snackbar.LENGTH_LONG);
                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                if(Build.VERSION.SDK_INT >= 23){
                    tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
                }else{
                    tv.setTextAppearance(mContext,android.R.style.TextAppearance_DeviceDefault_Large);
                }
                snackbar.show();
            }, getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
            text.requestFocus();
            return;
        }

        text = (EditText)v.findViewById(R.id.resetPassword1);
        if(text.getText().toString().isEmpty() || text.getText().toString().equals("")){
            String message = dtp.text(systemDictionary, language,26,null).concat(" - ").concat(text.getHint().toString());
            new Handler().postDelayed(()->{
                final Snackbar snackbar = Snackbar.make(getView(),message, Snackbar.LENGTH_LONG);
                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                if(Build.VERSION.SDK_INT >= 23){
                    tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
                }else{
                    tv.setTextAppearance(mContext,android.R.style.TextAppearance_DeviceDefault_Large);
                }
                snackbar.show();
            }, getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
            text.requestFocus();
            return;
        }

        text = (EditText)v.findViewById(R.id.resetPassword2);
        // Confirmation is checked last, and text still refers to this field after the block, which
        // the mismatch message below depends on.
        if(text.getText().toString().isEmpty() || text.getText().toString().equals("")){
            String message = dtp.text(systemDictionary, language,26,null).concat(" - ").concat(text.getHint().toString());
            new Handler().postDelayed(()->{
                final Snackbar snackbar = Snackbar.make(getView(),message, Snackbar.LENGTH_LONG);
                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                if(Build.VERSION.SDK_INT >= 23){
                    tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
                }else{
                    tv.setTextAppearance(mContext,android.R.style.TextAppearance_DeviceDefault_Large);
                }
                snackbar.show();
            }, getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
            text.requestFocus();
            return;
        }

        String controlNumber = ((EditText)v.findViewById(R.id.resetPasswordControlNumber)).getText().toString();
        String login = ((EditText)v.findViewById(R.id.resetPasswordUsername)).getText().toString();
        String password1 = ((EditText)v.findViewById(R.id.resetPassword1)).getText().toString();
        String password2 = ((EditText)v.findViewById(R.id.resetPassword2)).getText().toString();

        // Passwords differ: point the user at the confirmation field
        if(!password1.contentEquals(password2)){
            // Reached on any difference found by contentEquals, case included, so "Abc1" against
            // "abc1" lands here and names the confirmation field.
            String message = dtp.text(systemDictionary, language,26,null).concat(" - ").concat(text.getHint().toString());
            new Handler().postDelayed(()->{
                final Snackbar snackbar = Snackbar.make(getView(),message, Snackbar.LENGTH_LONG);
                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                if(Build.VERSION.SDK_INT >= 23){
                    tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
                }else{
                    tv.setTextAppearance(mContext,android.R.style.TextAppearance_DeviceDefault_Large);
                }
                snackbar.show();
            }, getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
            text.requestFocus();
            return;
        }

        // A progress fragment the navigator already holds under this tag is reused and refilled;
        // only if none exists is a new one made.
        Fragment progressFragment = ((BackStackNavigator)getActivity()).getFragment("RESET_PROGRESS_FRAGMENT");
        if(progressFragment == null){
            progressFragment = ResetProgressFragment.newInstance(mContext);
        }

        ((ResetProgressFragment)progressFragment).setControlNumber(controlNumber);
        ((ResetProgressFragment)progressFragment).setUsername(login);
        ((ResetProgressFragment)progressFragment).setPassword1(password1);
        ((ResetProgressFragment)progressFragment).setPassword2(password2);


        // replace removes this form from the container, and addToBackStack lets Back restore it,
        // which rebuilds its view and runs onStart again.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        ft.replace(R.id.containerFrameLayout,progressFragment,"RESET_PROGRESS_FRAGMENT");
        ft.addToBackStack("RESET_PROGRESS_FRAGMENT");
        // Once this commits, the fragment is set as the navigator's back target for the progress
        // screen.
        ft.commit();

        ((BackStackNavigator)getActivity()).setBackFragment((Fragment)this);

    }

    @Override
    public String getFragmentTag() {
        // Constant tag that identifies this screen to FragmentTag users.
        return FRAGMENT_TAG;
    }

    @Override
    public String getFragmentDetail() {
        // This screen has no extra detail, so callers get an empty string rather than null.
        return "";
    }
}
