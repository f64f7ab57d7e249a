/*
 * Login screen fragment that builds language and mobile-operator pickers, pre-fills the user name,
 * translates its labels and hands the entered credentials to LoginProgressFragment, or opens
 * ResetPasswordFragment. Both pickers are single-choice dialogs created in onCreateView and opened
 * when a read-only field gains focus; their choices are written back to the host activity through
 * DataProvider. The host must implement DataProvider and BackStackNavigator and be an
 * AppCompatActivity, since mContext and getActivity() are cast to these. onStart fixes the screen
 * orientation, clears the password and moves focus on each start, including a return from the back
 * stack.
 */
package pl.rennero.mspeed.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.interfaces.OnTaskCompleted;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.password.ResetPasswordFragment;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.DataUtils;

public class LoginFragment extends Fragment implements FragmentTag, FragemntDataProvider, OnTaskCompleted{

	public static final String FRAGMENT_TAG = "LOGIN_FRAGMENT";
	private Context mContext;
	/**
	 * Both dialogs are rebuilt on every onCreateView and opened by the focus listeners of the
	 * language and operator fields.
	 */
	private AlertDialog mLanguageDialog = null;
	private AlertDialog mOperatorDialog = null;

	/**
	 * The context is kept only in this field, which does not survive recreation by the system, so
	 * onCreate falls back to the activity when it is null.
	 */
	public static LoginFragment newInstance(Context context) {
		LoginFragment fragment = new LoginFragment();
		fragment.mContext = context;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mContext == null) {
			mContext = getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		((BackStackNavigator) mContext).setCurrentFragment(this);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// INTEGER_EMPTY serves as the "nothing selected" index for the pickers and as the lower
		// bound for showing a selected name.
		final String ok = mContext.getResources().getString(android.R.string.ok);
		CharSequence[] selectLanguages;
		int selectedLanguage = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
		// Keys are the display names and values the language ids; the two arrays are used as
		// parallel lists, relying on keySet and values of the same map giving entries in matching
		// order.
		selectLanguages = ((DataProvider) getActivity()).getLanguage().keySet().toArray(new CharSequence[0]);
		Object[] language = ((DataProvider) getActivity()).getLanguage().values().toArray();
		// Linear search for the position of the current language id, e.g. values [1, 2, 3] with
		// current language 2 gives selectedLanguage 1.
		for (int i = 0; i < language.length; i++) {
			if (language[i].equals(((DataProvider) getActivity()).getCurrentLanguage())) {
				selectedLanguage = i;
				break;
			}
		}
		String selectedLanguageName = "";
		// The name is shown only when the search found a position above the INTEGER_EMPTY value;
		// otherwise the field starts blank.
		if (selectedLanguage > mContext.getResources().getInteger(R.integer.INTEGER_EMPTY)) {
			selectedLanguageName = selectLanguages[selectedLanguage].toString();
		}
		AlertDialog.Builder languageBuilder = new AlertDialog.Builder(mContext);
		languageBuilder.setTitle(getActivity().getTitle());
		// the chosen position is kept on the list view until the dialog is confirmed
		languageBuilder.setSingleChoiceItems(selectLanguages, selectedLanguage, (dialog, which) -> ((AlertDialog) dialog).getListView().setTag(which));
		// A null tag means the user confirmed without touching the list, so nothing is changed;
		// moving focus to the password takes it off the picker field, so the next focus on that
		// field fires its listener and reopens the dialog.
		languageBuilder.setPositiveButton(ok, (dialog, which) -> {
			ListView lw = ((AlertDialog) dialog).getListView();
			if (lw.getTag() != null) {
				setLanguage((int) lw.getTag());
			}
			((AppCompatActivity) mContext).runOnUiThread(() -> {
				getView().findViewById(R.id.password).requestFocus();
				dialog.dismiss();
			});
			
		});
		// Shared by both dialogs so that cancelling also moves focus away from the picker field.
		DialogInterface.OnCancelListener onCancelListener = dialog -> ((AppCompatActivity) mContext).runOnUiThread(() -> getView().findViewById(R.id.password).requestFocus());
		languageBuilder.setOnCancelListener(onCancelListener);
		mLanguageDialog = languageBuilder.create();
		
		EditText language1 = view.findViewById(R.id.language);
		// With TYPE_NULL the field takes no typed input and acts only as a trigger for the dialog
		// through its focus listener.
		language1.setInputType(InputType.TYPE_NULL);
		language1.setText(selectedLanguageName);
		language1.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				mLanguageDialog.show();
			}
		});
		// Operator picker follows the same parallel-array pattern as the language picker, matched
		// against getMobileOperatorId.
		CharSequence[] selectOperators;
		int selectedOperator = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
		selectOperators = ((DataProvider) getActivity()).getMobileOperator().keySet().toArray(new CharSequence[0]);
		Object[] operator = ((DataProvider) getActivity()).getMobileOperator().values().toArray();
		for (int i = 0; i < operator.length; i++) {
			if (operator[i].equals(((DataProvider) getActivity()).getMobileOperatorId())) {
				selectedOperator = i;
				break;
			}
		}
		String selectedOperatorName = "";
		if (selectedOperator > mContext.getResources().getInteger(R.integer.INTEGER_EMPTY)) {
			selectedOperatorName = selectOperators[selectedOperator].toString();
		}
		AlertDialog.Builder operatorBuilder = new AlertDialog.Builder(mContext);
		operatorBuilder.setTitle(getActivity().getTitle());
		operatorBuilder.setSingleChoiceItems(selectOperators, selectedOperator, (dialog, which) -> ((AlertDialog) dialog).getListView().setTag(which));
		operatorBuilder.setPositiveButton(ok, (dialog, which) -> {
			ListView lw = ((AlertDialog) dialog).getListView();
			// On confirm the operator id at the chosen position is stored and its name written
			// straight into the field, without going through a helper as the language does.
			if (lw.getTag() != null) {
				((DataProvider) getActivity()).setMobileOperatorId((int) operator[(int) lw.getTag()]);
				((EditText) getView().findViewById(R.id.operator)).setText(selectOperators[(int) lw.getTag()]);
			}
			((AppCompatActivity) mContext).runOnUiThread(() -> {
				getView().findViewById(R.id.password).requestFocus();
				dialog.dismiss();
			});
		});
		operatorBuilder.setOnCancelListener(onCancelListener);
		mOperatorDialog = operatorBuilder.create();
		
		EditText operator1 = view.findViewById(R.id.operator);
		operator1.setInputType(InputType.TYPE_NULL);
		operator1.setText(selectedOperatorName);
		operator1.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				mOperatorDialog.show();
			}
		});
		
		String currentUser = ((DataProvider) getActivity()).getCurrentUser();
		// Only an empty user from the activity triggers the file fallback; a null value does not
		// match "" and skips it.
		if ("".equalsIgnoreCase(currentUser)) {
			// fall back to the user remembered in the settings file
			try {
				// The settings file is read from the public Documents directory, which mkdir
				// creates (one level) if it does not exist.
				File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
				if (!storageDir.exists()) {
					storageDir.mkdir();
				}

				File settings = new File (storageDir, "settings.json");

				// A missing file throws here and is caught below, leaving the user field empty;
				// try-with-resources closes the stream that readBuffer reads.
				try (InputStream is = new FileInputStream(settings)) {
					String jsonString = readBuffer(is);
					JSONObject settingsObject = new JSONObject(jsonString);
					if (JSONUtils.has(settingsObject, "currentUser")) {
						Object obj = JSONUtils.get(settingsObject, "currentUser");
						// Only a string value is accepted; any other type under currentUser is
						// ignored.
						if (obj instanceof String) {
							currentUser = (String)obj;
						} 
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		EditText user = view.findViewById(R.id.user);
		user.setInputType(((DataProvider) getActivity()).getUserKeyboard());
		user.setText(currentUser);
		EditText password = view.findViewById(R.id.password);
		password.setInputType(((DataProvider) getActivity()).getPasswordKeyboard());
		ImageView imagePortrait = view.findViewById(R.id.logo);
		// BitmapFactory.decodeStream returns null for data it cannot decode, in which case the
		// logo view is left without an image.
		Bitmap portrait = BitmapFactory.decodeStream(((DataProvider) getActivity()).getLogo());
		imagePortrait.setImageBitmap(portrait);

		Button login = view.findViewById(R.id.login);
		login.setOnClickListener(v -> login(v));

		TextView resetPassword = view.findViewById(R.id.resetPassword);
		resetPassword.setOnClickListener(v -> resetPassword(v));
		
		// Same landscape rule as onConfigurationChanged, applied when the view is first built.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			imagePortrait.setVisibility(View.GONE);
		} else {
			imagePortrait.setVisibility(View.VISIBLE);
		}
		
		translateInterface(view);
		
		return view;
	}
	
	@Override
	public String getFragmentTag() {
		return FRAGMENT_TAG;
	}
	
	@Override
	public String getFragmentDetail() {
		// No detail text is reported for this fragment.
		return "";
	}
	
	@Override
	public JSONObject fragmentData(JSONObject data) {

		// Data passes through unchanged; configuration, refreshFragment and the OnTaskCompleted
		// callbacks below are empty.
		return data;
	}

	@Override
	public void configuration(JSONObject config) {

	}

	@Override
	public void refreshFragment(boolean forceRefresh, View fragmentView) {
	}
	
	@Override
	public void onTaskFinish() {
	}
	
	@Override
	public void onTaskFinish(JSONObject config) {
	}

	@Override
	public void onProgress(JSONObject progress) {		
	}

	/**
	 * Tablets are locked to landscape and other devices to portrait; a failure here, such as a
	 * host that is not a DataProvider, is logged and start-up continues.
	 */
	@Override
	public void onStart() {
		super.onStart();
		try {
			int or = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			if (((DataProvider) mContext).getTablet()) {
				or = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} 
			getActivity().setRequestedOrientation(or);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on every start, so returning from the progress or reset screen clears the password
		// again.
		mOnFragmentStart(getView());
	}
	
	/**
	 * Called only when the activity handles configuration changes itself; otherwise the view is
	 * rebuilt and onCreateView applies the same rule.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
		ImageView imagePortrait = getView().findViewById(R.id.logo);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			imagePortrait.setVisibility(View.GONE);
		} else {
			imagePortrait.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Focus goes to the user field when it is empty, otherwise to the password, so the first empty
	 * field is ready for input.
	 */
	private void mOnFragmentStart(View fragmentView) {
		EditText user = fragmentView.findViewById(R.id.user);
		EditText password = fragmentView.findViewById(R.id.password);
		password.setText("");
		if ("".equalsIgnoreCase(user.getText().toString())) {
			user.requestFocus();			
		} else {
			password.requestFocus();
		}
	}

	/**
	 * Each label comes from the system dictionary in the current language: chapter 2 for the user
	 * hint, 3 for the password hint, 4 for the login button and 6 for the reset-password hint; it
	 * is called again by setLanguage so labels follow a language change.
	 */
	private void translateInterface(View v) {
		DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);
		int lang = ((DataProvider) getActivity()).getCurrentLanguage();
		int dictionaryId = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
		int chapterId = 2;
		String text = dictionaryTextProvider.text(dictionaryId, lang, chapterId, null);
		EditText user = v.findViewById(R.id.user);
		user.setHint(text);
		chapterId = 3;
		text = dictionaryTextProvider.text(dictionaryId, lang, chapterId, null);
		EditText password = v.findViewById(R.id.password);
		password.setHint(text);
		chapterId = 4;
		text = dictionaryTextProvider.text(dictionaryId, lang, chapterId, null);
		Button login = v.findViewById(R.id.login);
		login.setText(text);
		chapterId = 6;
		text = dictionaryTextProvider.text(dictionaryId, lang, chapterId, null);
		TextView resetPassword = v.findViewById(R.id.resetPassword);
		resetPassword.setHint(text);
	}
	
	/**
	 * The argument is a list position, not a language id; e.g. position 1 with values [1, 2, 3]
	 * stores language 2 and shows the name at key position 1.
	 */
	private void setLanguage(int languageId) {
		CharSequence[] selectLanguages;
		selectLanguages = ((DataProvider) getActivity()).getLanguage().keySet().toArray(new CharSequence[0]);
		Object[] language = ((DataProvider) getActivity()).getLanguage().values().toArray();
		// The lists are rebuilt from getLanguage here, so the position only matches if the map
		// still lists entries in the order the dialog was built with.
		int lang = (int) language[languageId];
		((DataProvider) getActivity()).setCurrentLanguage(lang);
		translateInterface(getView());
		String l = selectLanguages[languageId].toString();
		EditText language1 = getView().findViewById(R.id.language);
		language1.setText(l);
	}

	/**
	 * Validates the user, then the password; the first empty one gets a message of dictionary
	 * chapter 26 joined to that field's hint with " - ", and focus returns to it.
	 */
	public void login(View v){
		try {
			DataUtils.hideSoftKeyboard(mContext, v);
			DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);
			int dictionaryId = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
			int lang = ((DataProvider) getActivity()).getCurrentLanguage();
			EditText user = getView().findViewById(R.id.user);
			String text = "";
			if (user.getText().toString().isEmpty() || user.getText().toString().equals("")) {
				int mEnterData = 26;
				text = dictionaryTextProvider.text(dictionaryId, lang, mEnterData, null);
				text = text.concat(" - ").concat(user.getHint().toString());
				Snackbar snackbar = Snackbar.make(getView(), text, Snackbar.LENGTH_LONG);
				TextView snackTv = snackbar.getView().findViewById(pl.rennero.mspeed.R.id.snackbar_text);
				// API 23 and above use the single-argument setTextAppearance; older versions need
				// the overload taking a context.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					snackTv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
				} else {
					snackTv.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Large);
				}
				snackbar.show();
				user.requestFocus();
				return;
			}
			EditText password = getView().findViewById(R.id.password);
			if (password.getText().toString().isEmpty() || password.getText().toString().equals("")) {
				int mEnterData = 26;
				text = dictionaryTextProvider.text(dictionaryId, lang, mEnterData, null);
				text = text.concat(" - ").concat(password.getHint().toString());
				String finalText = text;
				// The password message is shown after DEFAULT_SLEEP_TIME through a Handler on the
				// calling thread's looper, here the UI thread, while focus moves back to the
				// password at once.
				new Handler().postDelayed(() -> {
					Snackbar snackbar = Snackbar.make(getView(), finalText, Snackbar.LENGTH_LONG);
					TextView snackTv = snackbar.getView().findViewById(pl.rennero.mspeed.R.id.snackbar_text);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						snackTv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
					} else {
						snackTv.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Large);
					}
					snackbar.show();
				},getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
				password.requestFocus();
				return;
			}
			String User = user.getText().toString();
			String Password = password.getText().toString();
			((BackStackNavigator) getActivity()).setBackFragment(this);
			// An existing progress fragment held by the navigator is reused, otherwise a new one
			// is made; either way it receives the current credentials.
			Fragment loginProgressFragment = ((BackStackNavigator) getActivity()).getFragment("LOGIN_PROGRESS_FRAGMENT");
			if (loginProgressFragment == null) {
				loginProgressFragment = LoginProgressFragment.newInstance(mContext);
			}
			((LoginProgressFragment) loginProgressFragment).setUsername(User);
			((LoginProgressFragment) loginProgressFragment).setPassword(Password);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			// Replacing the container and adding the transaction to the back stack under the same
			// tag means Back restores this fragment, whose onStart then clears the password.
			transaction.replace(R.id.containerFrameLayout, loginProgressFragment, "LOGIN_PROGRESS_FRAGMENT");
			transaction.addToBackStack("LOGIN_PROGRESS_FRAGMENT");
			transaction.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the reset screen with the same back-stack pattern as login but with no field checks;
	 * here the navigator's current fragment is also set explicitly after committing.
	 */
	public void resetPassword(View v){
		((BackStackNavigator) getActivity()).setBackFragment(this);
		Fragment resetPassword = ((BackStackNavigator) getActivity()).getFragment("RESET_PASSWORD_FRAGMENT");
		if (resetPassword == null) {
			resetPassword = ResetPasswordFragment.newInstance(mContext);
		}
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		transaction.replace(R.id.containerFrameLayout, resetPassword, "RESET_PASSWORD_FRAGMENT");
		transaction.addToBackStack("RESET_PASSWORD_FRAGMENT");
		transaction.commit();
		((BackStackNavigator) getActivity()).setCurrentFragment(resetPassword);
	}
	
	/**
	 * Lines are joined without separators, which suits JSON since line breaks there are only
	 * whitespace; an IOException mid-read returns the text read so far, which the caller's JSON
	 * parsing then rejects.
	 */
	private String readBuffer(InputStream is) {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}

}
