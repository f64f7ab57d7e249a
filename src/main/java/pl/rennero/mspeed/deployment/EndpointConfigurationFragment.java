/*
 * Lets the user type a server address and choose HTTP or HTTPS, then starts
 * ClientDeploymentFragment with that address. On connect, the address is trimmed, a typed scheme
 * overrides the switch, and trailing slashes are removed, unless it already contains
 * DescribeServer. An empty result shows a delayed snackbar and focuses the field instead. Before
 * navigating, the screen sets itself as the back fragment, so the deployment can return here.
 */
package pl.rennero.mspeed.deployment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.DataUtils;

/**
 * The server address typed by hand when there is no configuration file; the deployment then runs as
 * it does from a configuration file (ClientDeploymentFragment).
 */
public class EndpointConfigurationFragment extends Fragment implements FragmentTag {

	public static final String FRAGMENT_TAG = "ENDPOINT_CONFIGURATION_FRAGMENT";

	/**
	 * An address containing this text is passed on without removing the scheme or slashes.
	 */
	private static final String SERVER_METHOD = "DescribeServer";
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";

	private Context mContext;

	public EndpointConfigurationFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Used both to build the view and in the click handler.
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_endpoint_configuration, container, false);

		DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
		int languageId = ((DataProvider) mContext).getCurrentLanguage();
		// Screen texts use negative ids of the installation dictionary; the empty-address warning
		// uses the system dictionary.
		int dictionaryId = mContext.getResources().getInteger(R.integer.INSTALLATION_DICTIONARY);

		TextView header = layout.findViewById(R.id.endpointConfigurationHeader);
		header.setText(textProvider.text(dictionaryId, languageId, -11, null));

		EditText server = layout.findViewById(R.id.endpointConfigurationServer);
		server.setHint(textProvider.text(dictionaryId, languageId, -12, null));

		CompoundButton https = layout.findViewById(R.id.endpointConfigurationHttps);
		https.setText(textProvider.text(dictionaryId, languageId, -15, null));

		Button connect = layout.findViewById(R.id.endpointConfigurationConnect);
		connect.setText(textProvider.text(dictionaryId, languageId, -16, null));
		connect.setOnClickListener(this::activateDeployment);

		return layout;
	}

	private void activateDeployment(View v) {
		View layout = getView();

		// A click that arrives after the view is gone does nothing.
		if (layout == null) {
			return;
		}

		try {
			DataUtils.hideSoftKeyboard(mContext, v);

			EditText server = layout.findViewById(R.id.endpointConfigurationServer);
			CompoundButton https = layout.findViewById(R.id.endpointConfigurationHttps);

			String endpoint = server.getText().toString().trim();
			// The switch only sets the default; a scheme typed in the address replaces it below.
			ClientDeploymentFragment.endpointType endpointType = https.isChecked() ?
					ClientDeploymentFragment.endpointType.HTTPS : ClientDeploymentFragment.endpointType.HTTP;

			// ClientDeploymentFragment.formatEndpoint() builds {http|https}://<server>/mspeed.dll/...
			// from the bare server unless the address already names DescribeServer; a typed scheme wins
			if (!endpoint.contains(SERVER_METHOD)) {
				String lowerEndpoint = endpoint.toLowerCase(Locale.ROOT);

				if (lowerEndpoint.startsWith(HTTPS_PREFIX)) {
					endpointType = ClientDeploymentFragment.endpointType.HTTPS;
					endpoint = endpoint.substring(HTTPS_PREFIX.length());
				} else if (lowerEndpoint.startsWith(HTTP_PREFIX)) {
					endpointType = ClientDeploymentFragment.endpointType.HTTP;
					endpoint = endpoint.substring(HTTP_PREFIX.length());
				}

				// Every trailing slash goes, so "srv.local//" becomes "srv.local".
				while (endpoint.endsWith("/")) {
					endpoint = endpoint.substring(0, endpoint.length() - 1);
				}
			}

			if (endpoint.isEmpty()) {
				DictionaryTextProvider dictionaryTextProvider = new DictionaryTextProvider(mContext);
				int dictionaryId = mContext.getResources().getInteger(R.integer.SYSTEM_DICTIONARY);
				int lang = ((DataProvider) getActivity()).getCurrentLanguage();
				int mEnterData = 26;
				String text = dictionaryTextProvider.text(dictionaryId, lang, mEnterData, null);
				if (server.getHint() != null) {
					// The warning is the dictionary text followed by " - " and the field hint.
					text = text.concat(" - ").concat(server.getHint().toString());
				}
				String finalText = text;
				// Shown after DEFAULT_SLEEP_TIME; the view is fetched again at that moment, and
				// nothing is shown if it has been destroyed.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					View view = getView();
					if (view == null) {
						return;
					}
					Snackbar snackbar = Snackbar.make(view, finalText, Snackbar.LENGTH_LONG);
					TextView snackTv = snackbar.getView().findViewById(pl.rennero.mspeed.R.id.snackbar_text);
					// From API 23 the one-argument setTextAppearance exists; older versions need
					// the context form.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						snackTv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
					} else {
						snackTv.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Large);
					}
					snackbar.show();
				}, mContext.getResources().getInteger(R.integer.DEFAULT_SLEEP_TIME));
				server.requestFocus();
				return;
			}

			ClientDeploymentFragment clientDeploymentFragment = ClientDeploymentFragment.newInstance(true, endpoint, endpointType);
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

			// Slide animations only when the host's animation setting is on.
			if (((DataProvider) mContext).getSystemAnimations()) {
				fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}

			fragmentTransaction.replace(R.id.containerFrameLayout, clientDeploymentFragment, ClientDeploymentFragment.FRAGMENT_TAG);
			// Added to the back stack so that back returns to this screen.
			fragmentTransaction.addToBackStack(ClientDeploymentFragment.FRAGMENT_TAG);
			fragmentTransaction.commit();

			// ErrorFragment of the deployment comes back here (back tag ENDPOINT_CONFIGURATION_FRAGMENT)
			((BackStackNavigator) getActivity()).setBackFragment(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getFragmentTag() {
		return FRAGMENT_TAG;
	}

	@Override
	public String getFragmentDetail() {
		return "";
	}
}
