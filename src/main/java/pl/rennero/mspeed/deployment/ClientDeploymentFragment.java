/*
 * Screen shown while client configuration is fetched from a server. After a delay it turns the
 * user's endpoint into a DescribeServer URL and starts ClientDeploymentTask, passing itself as the
 * listener. The task reports back through onProgress with JSON messages of two kinds. Dialog
 * messages replace this screen with the error fragment. Progress messages update the header, bar
 * and counters. onTaskFinish replaces it with the success fragment. endpoint, mAcceptHost and
 * endpointType are restored from the arguments bundle, and formatEndpoint rewrites endpoint in
 * place.
 */
package pl.rennero.mspeed.deployment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.error.ErrorFragment;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.interfaces.OnTaskCompleted;
import pl.rennero.mspeed.success.SuccessFragment;
import pl.rennero.mspeed.text.DictionaryTextProvider;

public class ClientDeploymentFragment extends Fragment implements OnTaskCompleted, FragmentTag {

	/**
	 * Returned by getFragmentTag.
	 */
	public static String FRAGMENT_TAG = "CLIENT_DEPLOYMENT_FRAGMENT";

	/**
	 * {x} is replaced with the scheme chosen by endpointType, {y} with the host part of the user's
	 * endpoint.
	 */
	private static final String SERVER_ENDPOINT = "{x}://{y}/mspeed.dll/datasnap/rest/TMobileMethods/";
	private static final String SERVER_METHOD = "DescribeServer";

	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";

	private Context mContext;
	private String endpoint;
	private endpointType endpointType;
	private boolean mAcceptHost;

	/**
	 * Sets the fields directly and also stores them in the arguments bundle, so onCreate can
	 * restore them when the fragment is recreated.
	 */
	public static ClientDeploymentFragment newInstance(boolean acceptHost,
													   String endpoint,
													   endpointType endpointType) {

		ClientDeploymentFragment fragment = new ClientDeploymentFragment();
		fragment.endpoint = endpoint;
		fragment.mAcceptHost = acceptHost;
		fragment.endpointType = endpointType;

		Bundle args = new Bundle();
		args.putString("endpoint", endpoint);
		args.putBoolean("acceptHost", acceptHost);
		args.putSerializable("endpointType", endpointType);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mContext = context;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments, the values assigned by newInstance stay as they are.
		Bundle args = getArguments();
		if (args != null) {
			endpoint = args.getString("endpoint");
			mAcceptHost = args.getBoolean("acceptHost");
			endpointType = (ClientDeploymentFragment.endpointType) args.getSerializable("endpointType");
		}
	}

	private String formatEndpoint(){
		if (!endpoint.contains(SERVER_METHOD)) {

			if (endpoint.contains(HTTP_PREFIX)) {
				endpoint = endpoint.replace(HTTP_PREFIX, "");
			}

			if (endpoint.contains(HTTPS_PREFIX)) {
				endpoint = endpoint.replace(HTTPS_PREFIX, "");
			}

			endpoint = SERVER_ENDPOINT.replace("{y}", endpoint);

			switch (this.endpointType) {
				case HTTP:
					endpoint = endpoint.replace("{x}://", HTTP_PREFIX);
					break;

				case HTTPS:
					endpoint = endpoint.replace("{x}://", HTTPS_PREFIX);
					break;
			}

			endpoint = endpoint.concat(SERVER_METHOD);
		}

		return endpoint;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_client_deployment, container, false);

		// Header text is entry -13 of the installation dictionary in the device's language.
		DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
		int languageId = textProvider.deviceLanguageId();
		String text = textProvider.text(mContext.getResources().getInteger(R.integer.INSTALLATION_DICTIONARY), languageId, -13, null);

		TextView header = layout.findViewById(R.id.clientDeploymentHeader);
		header.setText(text);

		// The timer thread only schedules the work. The task is created and executed on the UI
		// thread via runOnUiThread, as AsyncTask requires.
		Timer t = new Timer();

		// Captured in locals so the anonymous TimerTask and the lambda can refer to them.
		Context context = mContext;
		OnTaskCompleted listener = this;
		TimerTask tt = new TimerTask(){
			@Override
			public void run() {
				Activity activity = getActivity();
				// If the fragment is detached before the delay ends, no task is started.
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> {
					// This runs on the UI thread, so it raises that thread's priority, not the
					// priority of the task's background work.
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

					new ClientDeploymentTask(new WeakReference<>(context),
							formatEndpoint(),
							mAcceptHost,
							listener).
							execute();
				});
			}
		};

		t.schedule(tt, getResources().getInteger(R.integer.DEFAULT_WAIT_SLEEP_TIME));

		return layout;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Called by the task only when the whole deployment succeeded. An existing SUCCESS_FRAGMENT is
	 * reused if the navigator has one. Either way its text is set to dictionary entry -14, it
	 * replaces the container and goes on the back stack. The back target is then cleared.
	 */
	@Override
	public void onTaskFinish() {
		Fragment mFragment = ((BackStackNavigator) getActivity()).getFragment("SUCCESS_FRAGMENT");
		DictionaryTextProvider textProvider = new DictionaryTextProvider(mContext);
		String text = textProvider.text(getResources().getInteger(R.integer.INSTALLATION_DICTIONARY), textProvider.deviceLanguageId(), -14, null);

		if (mFragment == null) {
			mFragment = SuccessFragment.newInstance(mContext, text, "");
		}
		((SuccessFragment) mFragment).success = text;

		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.containerFrameLayout, mFragment, "SUCCESS_FRAGMENT");
		fragmentTransaction.addToBackStack("SUCCESS_FRAGMENT");
		fragmentTransaction.commit();

		((BackStackNavigator) getActivity()).setBackFragment((Fragment) null);

	}

	@Override
	public void onTaskFinish(JSONObject jo) {

	}

	/**
	 * Receives every message the task publishes, on the UI thread. The message-type value chooses
	 * between the error path and the progress path. Types are compared ignoring case, and other
	 * types are ignored.
	 */
	@Override
	public void onProgress(JSONObject jo) {
		String keyMessageType = mContext.getResources().getString(R.string.MESSAGE_TYPE);
		String keyMessageTypeDialog = mContext.getResources().getString(R.string.MESSAGE_TYPE_DIALOG);
		String keyMessageTypeProgress = mContext.getResources().getString(R.string.MESSAGE_TYPE_PROGRESS);
		String keyTextMessage = mContext.getResources().getString(R.string.MESSAGE);
		String keyProgress = mContext.getResources().getString(R.string.PROGRESS);
		String keyProgressMax = mContext.getResources().getString(R.string.PROGRESS_MAX);
		String keyProgressDeterminated = mContext.getResources().getString(R.string.PROGRESS_DETERMINATED);
		String keyProgressIndeterminated = mContext.getResources().getString(R.string.PROGRESS_INDETERMINATED);

		ProgressBar frontProgressBar = getView().findViewById(R.id.clientdeploymentProgressBar);
		TextView header = getView().findViewById(R.id.clientDeploymentHeader);
		TextView percentText = getView().findViewById(R.id.clientDeploymentPercentProgress);
		TextView totalText = getView().findViewById(R.id.clientDeploymentTotalProgrress);

		try {
			String messageType = jo.getString(keyMessageType);

			if (messageType.equalsIgnoreCase(keyMessageTypeDialog)) {
				if (jo.has(keyTextMessage)) {
					String errorMessage = jo.getString(keyTextMessage);

					// An existing ERROR_FRAGMENT is reused. Its message and back tag are
					// overwritten, so going back leads to the endpoint configuration screen.
					Fragment mFragment = ((BackStackNavigator) getActivity()).getFragment("ERROR_FRAGMENT");

					if (mFragment == null) {
						mFragment = ErrorFragment.newInstance(mContext, errorMessage, "ENDPOINT_CONFIGURATION_FRAGMENT");
					}
					((ErrorFragment) mFragment).mError = errorMessage;
					((ErrorFragment) mFragment).backTag = "ENDPOINT_CONFIGURATION_FRAGMENT";

					FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
					fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					fragmentTransaction.replace(R.id.containerFrameLayout, mFragment, "ERROR_FRAGMENT");
					fragmentTransaction.addToBackStack("ERROR_FRAGMENT");
					fragmentTransaction.commit();
				}
			} else if (messageType.equalsIgnoreCase(keyMessageTypeProgress)) {
				// Only keys present in the message change the view. Missing keys leave the bar's
				// earlier state in place.
				if (jo.has(keyTextMessage)) {
					header.setText(jo.getString(keyTextMessage));
				}

				if (jo.has(keyProgressIndeterminated)) {
					frontProgressBar.setIndeterminate(jo.getBoolean(keyProgressIndeterminated));
					frontProgressBar.invalidate();
				}

				// If a message carries both flags, this one is applied last and wins.
				if (jo.has(keyProgressDeterminated)) {
					frontProgressBar.setIndeterminate(!jo.getBoolean(keyProgressDeterminated));
				}

				if (jo.has(keyProgressMax)) {
					frontProgressBar.setMax(jo.getInt(keyProgressMax));
				}

				if (jo.has(keyProgress)) {
					frontProgressBar.setProgress(jo.getInt(keyProgress));
				}

				// Example: progress 250 with max 1000 gives 25000 / 1000 = 25, shown as "25%" and
				// "250/1000". Integer division truncates, and a max of 0 shows 0%.
				int progressValuePercent = (int) (frontProgressBar.getMax() > 0 ? (frontProgressBar.getProgress() * 100) / frontProgressBar.getMax() : 0.0F);
				percentText.setText(String.format("%s%%", progressValuePercent));
				totalText.setText(String.format("%s/%s", frontProgressBar.getProgress(), frontProgressBar.getMax()));

				// The bar is made visible on the first progress message if it was hidden.
				if (frontProgressBar.getVisibility() == View.GONE) {
					frontProgressBar.setVisibility(View.VISIBLE);
				}
			}
		} catch (JSONException e) {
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

	/**
	 * Chooses the scheme formatEndpoint applies. It is stored in the bundle as a Serializable.
	 */
	public enum endpointType {
		HTTP, HTTPS
	}
}
