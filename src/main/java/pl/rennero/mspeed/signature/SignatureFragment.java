/*
 * Shows a signature capture screen with a signature pad, show/hide radio buttons, a recipient
 * field and save, clear and print buttons. The host activity supplies navigation, language and
 * data through mContext. configuration() stores the request ids. Each onStart then runs the
 * matching database command and binds the JSON in every returned column onto the views.
 * fragmentData() reads the views back into a JSON object, including the signature as a Base64
 * JPEG. configuration() has to run before onStart, otherwise the query uses the default ids of 0.
 */
package pl.rennero.mspeed.signature;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

public class SignatureFragment extends Fragment implements FragmentTag, FragemntDataProvider {

	/**
	 * Returned by getFragmentTag(), which lets the navigator find this fragment by tag.
	 */
	public static final String FRAGMENT_TAG = "POD_SIGNATURE";
	/**
	 * Set by configuration() and passed with mRequestType to configurationCommand in
	 * signatureData(View); stays 0 until configuration() supplies it.
	 */
	private int mRequest;
	private int mRequestType;

    /**
     * Only the context is stored on the new instance; the request ids are filled in later by
     * configuration().
     */
    public static SignatureFragment newInstance(Fragment fragment, Context context, JSONObject configuration) {
		SignatureFragment f = new SignatureFragment();
        f.mContext = context;
		return f;
	}

    /**
     * Cast to BackStackNavigator and DataProvider throughout, so the object held here must
     * implement both interfaces.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the framework recreates the fragment through its no-argument constructor,
        // newInstance is skipped, so the activity becomes the context.
        if (mContext == null) {
            mContext = getActivity();
        }
    }
   
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_signature, container, false);
		// Panning keeps the layout size fixed when the keyboard opens for the recipient field,
		// instead of resizing the window.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		BackStackNavigator menager = (BackStackNavigator)mContext;
		menager.setCurrentFragment(this);

		RadioButton signatureOn = contentView.findViewById(R.id.signatureOn);
		// Each change of checked state clears the pad, so switching between show and hide discards
		// any strokes; the pad is visible while this button is checked.
		signatureOn.setOnCheckedChangeListener((buttonView, isChecked) -> {
			SignaturePad signature = contentView.findViewById(R.id.signature);
			signature.clear();
			signature.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		});
		RadioButton signatureOff = contentView.findViewById(R.id.signatureOff);
		// Mirrors the listener above: the pad is hidden while this button is checked, so both
		// listeners set the same visibility for one selection.
		signatureOff.setOnCheckedChangeListener((buttonView, isChecked) -> {
			SignaturePad signature = contentView.findViewById(R.id.signature);
			signature.clear();
			signature.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		});
		
        SignaturePad pad = contentView.findViewById(R.id.signature);
		pad.clear();
        
		// Button and radio labels are looked up by dictionary, language and numeric key; rows
		// bound later in onStart can replace these texts.
		int language = ((DataProvider)mContext).getCurrentLanguage ();
		int dictionary = mContext.getResources().getInteger(R.integer.USER_DICTIONARY);
		DictionaryTextProvider translator = new DictionaryTextProvider(mContext);
		
		Button savePodButton = contentView.findViewById(R.id.signatureSave);
		savePodButton.setText(translator.text (dictionary, language, 56, null));
		// Hides the keyboard first so it does not stay over the next screen, then dispatches by
		// the button's tag, which must hold an Integer for the cast to succeed.
		savePodButton.setOnClickListener(v -> {
            View content = getView();
            if (content != null) {
                DataUtils.hideSoftKeyboard(mContext, content);
			}
            DataUtils.buttonClick(mContext, content, (Integer)v.getTag());
		});
		signatureOn.setText(translator.text (dictionary, language, 85, null));
		signatureOff.setText(translator.text (dictionary, language, 86, null));

		int sysdictionary = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
		Button clearPodButton = contentView.findViewById(R.id.signatureClear);
		clearPodButton.setText(translator.text (sysdictionary, language, -967, null));
		// Looks the pad up through getView() at click time rather than capturing the pad from
		// onCreateView.
		clearPodButton.setOnClickListener(v -> {
            SignaturePad pad1 = getView().findViewById(R.id.signature);
            pad1.clear();
		});
		
		Button printButton = contentView.findViewById(R.id.printButton);
		printButton.setText(translator.text (sysdictionary, language, -783, null));
		printButton.setOnClickListener(v -> {
            View content = getView();
            if (content != null) {
                DataUtils.hideSoftKeyboard(mContext, content);
                }
            DataUtils.buttonClick(mContext, content, (Integer)v.getTag());
        });

		TextView description = contentView.findViewById(R.id.signatureInformation);
		description.setText(translator.text (sysdictionary, language, -871, null));
        return contentView ;
	}	
	
	/**
	 * Builds the query text from mRequest and mRequestType, runs it against the writable database
	 * with the activity's current data, and binds every row in order. A later row rebinds the same
	 * views, so the last row wins. Any exception is printed and swallowed, leaving the defaults
	 * from onCreateView on screen.
	 */
	private void signatureData(View contentView) {
        try {
			TextView header = contentView.findViewById(R.id.signatureHeader);
			// Cleared on every load because fragmentData() reads this header into PODItem;
			// otherwise text from an earlier start could remain when no row binds it.
			header.setText("");
            String configuration = DatabaseHelper.self(mContext).configurationCommand(mContext, mRequest, mRequestType);
            SQLiteDatabase database = DatabaseHelper.self(mContext).getWritableDatabase();
            JSONObject dataSource = ((DataProvider)mContext).getData();
            // try-with-resources closes the cursor even when a row fails to bind.
            try (Cursor cursor = DatabaseHelper.self(mContext).simpleOpen(mContext, configuration, database, dataSource)) {
                // moveToFirst returns false for an empty result, so nothing is bound and the views
                // keep their defaults.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
						signatureData(contentView, cursor);
						cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
    }
    
	/**
	 * Each named column is optional. It is bound only when its index is greater than the
	 * INTEGER_EMPTY resource value. Its text is parsed as JSON and passed to BindUtils.bind with
	 * the target view. One malformed JSON value throws, and the catch then skips every later
	 * column of this row.
	 */
	private void signatureData(View contentView, Cursor cursor) {
		int emptyIndex = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
        try {
			int index = DatabaseHelper.getColumnIndex(cursor, "SignatureExtendedInformation");
	        if (index > emptyIndex) {
	        	TextView headerView = contentView.findViewById(R.id.signatureExtendedInformation);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, headerView, contentView, json);
	    	}
			index = DatabaseHelper.getColumnIndex(cursor, "PODItem");
	        if (index > emptyIndex) {
	        	TextView headerView = contentView.findViewById(R.id.signatureHeader);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, headerView, contentView, json);
	    	}
			// The label is bound into the recipient field and then moved into its hint and
			// cleared, so it shows as placeholder text.
			index = DatabaseHelper.getColumnIndex(cursor, "PODNameLabel");
	        if (index > emptyIndex) {
	        	EditText recipientHeader = contentView.findViewById(R.id.signatureRecipient);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, recipientHeader, contentView, json);
	        	recipientHeader.setHint(recipientHeader.getText());
	        	recipientHeader.setText("");
	        	recipientHeader.requestFocus();
	    	}
			// Bound after PODNameLabel on purpose: in the reverse order, the label step would move
			// the bound name into the hint and clear it.
			index = DatabaseHelper.getColumnIndex(cursor, "PODName");
	        if (index > emptyIndex) {
	        	EditText recipientName = contentView.findViewById(R.id.signatureRecipient);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, recipientName, contentView, json);
	        	recipientName.requestFocus();
	    	}
			index = DatabaseHelper.getColumnIndex(cursor, "HeaderDivider");
	        if (index > emptyIndex) {
	        	View divider = contentView.findViewById(R.id.headerDivider);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, divider, contentView, json);
	    	}
			index = DatabaseHelper.getColumnIndex(cursor, "ReceipientDivider");
	        if (index > emptyIndex) {
	        	View divider = contentView.findViewById(R.id.receipientDivider);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, divider, contentView, json);
	    	}
			index = DatabaseHelper.getColumnIndex(cursor, "signatureDescription");
	        if (index > emptyIndex) {
	        	TextView header = contentView.findViewById(R.id.signatureDescription);
				// Set before binding so a long description scrolls inside its TextView instead of
				// being cut off.
				header.setMovementMethod(new ScrollingMovementMethod());
				JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, header, contentView, json);
	    	}
			index = DatabaseHelper.getColumnIndex(cursor, "signatureInformation");
	        if (index > emptyIndex) {
	        	TextView information = contentView.findViewById(R.id.signatureInformation);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, information, contentView, json);
	    	}

			index = DatabaseHelper.getColumnIndex(cursor, "PODConfirmLabel");
	        if (index > emptyIndex) {
	        	Button signatureSave = contentView.findViewById(R.id.signatureSave);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, signatureSave, contentView, json);
	    	}
			index = DatabaseHelper.getColumnIndex(cursor, "PODPrintLabel");
	        if (index > emptyIndex) {
	        	Button printButton = contentView.findViewById(R.id.printButton);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, printButton, contentView, json);
	    	}
			index = DatabaseHelper.getColumnIndex(cursor, "ClearSignature");
	        if (index > emptyIndex) {
	        	Button clearSignature = contentView.findViewById(R.id.signatureClear);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, clearSignature, contentView, json);
	    	}
			index = DatabaseHelper.getColumnIndex(cursor, "PODShowSignature");
	        if (index > emptyIndex) {
	        	RadioButton showSignature = contentView.findViewById(R.id.signatureOn);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, showSignature, contentView, json);
	    	}
			index = DatabaseHelper.getColumnIndex(cursor, "PODHideSignature");
	        if (index > emptyIndex) {
	        	RadioButton hideSignature = contentView.findViewById(R.id.signatureOff);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, hideSignature, contentView, json);
	    	}
			index = DatabaseHelper.getColumnIndex(cursor, "PODSignature");
	        if (index > emptyIndex) {
	        	SignaturePad pad = contentView.findViewById(R.id.signature);
	        	JSONObject json = new JSONObject(cursor.getString(index));
	        	BindUtils.bind(mContext, pad, contentView, json);
			}

			// Same effect as the PreviousTab key in configuration(): the named fragment becomes
			// the back-navigation target.
			index = DatabaseHelper.getColumnIndex(cursor, "PreviousTab");
			if (index > emptyIndex){
				String fragmentTag = cursor.getString(index);
				BackStackNavigator backNavigator = (BackStackNavigator)mContext;
				Fragment nextFragment = backNavigator.getFragment("", fragmentTag);
				backNavigator.setBackFragment(nextFragment);
			}
        } catch (Exception ex) {
			ex.printStackTrace();
        }
	}

    /**
     * Runs on every start, after onCreateView, so database bindings override the dictionary labels
     * set there.
     */
    @Override
    public void onStart() {
        super.onStart();
        View contentView = getView();
		signatureData(contentView);
    }
	
    /**
     * Writes into the caller's object and returns that same object. Radio states are stored as 1
     * or 0, and hints only when present. If an exception occurs, it is printed and whatever was
     * put before it stays in data.
     */
    @Override
	public JSONObject fragmentData(JSONObject data) {
    	
		try {
			TextView headerView = getView().findViewById(R.id.signatureHeader);
			if (headerView.getText() != null) {
				data.put("PODItem", headerView.getText().toString());
			}
			
			EditText recipientName = getView().findViewById(R.id.signatureRecipient);
			if (recipientName.getText() != null) {
				data.put("PODName", recipientName.getText().toString());
			}
	
			RadioButton signatureOn = getView().findViewById(R.id.signatureOn);
			data.put("PODShowSignature", signatureOn.isChecked() ? 1 : 0);
			if (signatureOn.getHint() != null) {
				data.put("PODShowSignatureHint", signatureOn.getHint().toString());
			}

			RadioButton signatureOff = getView().findViewById(R.id.signatureOff);
			data.put("PODHideSignature", signatureOff.isChecked() ? 1 : 0);
			if (signatureOff.getHint() != null) {
				data.put("PODHideSignatureHint", signatureOff.getHint().toString());
			}

			SignaturePad pad = getView().findViewById(R.id.signature);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				// An empty pad is never compressed, so the stream stays empty and PODSignature
				// becomes an empty string.
				if (!pad.isEmpty()) {
					pad.getSignatureBitmap().compress(Bitmap.CompressFormat.JPEG, 100, stream);
				}
				// NO_WRAP keeps the Base64 text on one line with no inserted newlines.
				String image = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
				data.put("PODSignature", pad.isEmpty() ? "" : image);
			} finally {
				// Closing in finally releases the stream even when compress or put throws.
				stream.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
    }

	/**
	 * Whenever configuration is non-null, mRequestType is set to DETAIL_CONFIGURATION_TYPE.
	 * mRequest comes from MobileRequestType and then DetailRequest, so DetailRequest wins when
	 * both are present: {MobileRequestType: 3, DetailRequest: 7} gives mRequest 7. A value that is
	 * not an Integer makes the cast throw. The exception is printed, mRequestType is already set,
	 * and mRequest keeps its earlier value.
	 */
	@Override
	public void configuration(JSONObject configuration) {
		try {
            if (configuration != null) {
                if (JSONUtils.has(configuration, "PreviousTab")) {
                    String tag = (String) JSONUtils.get(configuration, "PreviousTab");
                    BackStackNavigator backNavigator = (BackStackNavigator) mContext;
                    Fragment nextFragment = backNavigator.getFragment("", tag);
                    backNavigator.setBackFragment(nextFragment);
                }
                mRequestType = mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);

                if (JSONUtils.has(configuration, "MobileRequestType")) {
                    mRequest = (Integer) JSONUtils.get(configuration, "MobileRequestType");
                }
                if (JSONUtils.has(configuration, "DetailRequest")) {
                    mRequest = (Integer) JSONUtils.get(configuration, "DetailRequest");
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fixed detail name reported to callers of FragemntDataProvider; it does not depend on
	 * configuration.
	 */
	@Override
	public String getFragmentDetail() {
		return "PODTab";
	}

	@Override
	public String getFragmentTag() {
        return FRAGMENT_TAG;
	}

	@Override
	public void refreshFragment(boolean refresh, View contentView) {

	}
}
