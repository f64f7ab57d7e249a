/*
 * Runs client deployment off the UI thread using ClientDeploymentHelper. It fetches endpoint data
 * for the given URL, saves it, and reads the saved endpoint back. It then opens that endpoint's
 * stream, measures its length for the progress maximum, and rewinds it. Next it parses a JSON
 * object whose structure array holds entries with a version and a command, writing each entry as
 * deployment configuration. Every status goes to the listener through publishProgress as a JSON
 * message: progress type for steps, dialog type for errors. onPostExecute calls onTaskFinish only
 * when no error was recorded.
 */
package pl.rennero.mspeed.deployment;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.OnTaskCompleted;

public class ClientDeploymentTask extends AsyncTask<Void, JSONObject, Void> {

	private final WeakReference<Context> mContext;
	private final String mEndpoint;
	private final boolean mAcceptHost;
	private String mLastError = "";
	/**
	 * True only when doInBackground reaches its end with mLastError still empty. It is read on the
	 * UI thread in onPostExecute.
	 */
	private boolean mResult;
	private final OnTaskCompleted mTaskCompleted;

	public ClientDeploymentTask (WeakReference<Context> context,
										 String endpoint,
										 boolean acceptHost,
										 OnTaskCompleted taskCompleted) {

		mContext = context;
		mEndpoint = endpoint;
		mAcceptHost = acceptHost;
		mTaskCompleted = taskCompleted;
	}

	/**
	 * Expects the reader to sit on the structure array. Version and command keys are matched
	 * ignoring case, and other keys are skipped. For each element it publishes progress, pauses,
	 * then writes the entry. The first failure publishes the error and stops processing the
	 * remaining elements.
	 */
	private void structure(JsonReader jsonReader) {
		Context context = mContext.get();
		String keyDatabaseVersion = context.getResources().getString(R.string.JSON_DATABASE_VERSION);
		String keyDatabaseDatabase = context.getResources().getString(R.string.JSON_COMMAND);
		String keyMessageType = context.getString(R.string.MESSAGE_TYPE);
		String keyMessageTypeProgress = context.getResources().getString(R.string.MESSAGE_TYPE_PROGRESS);
		String keyProgress = context.getResources().getString(R.string.PROGRESS);
		String keyProgressDeterminated = context.getResources().getString(R.string.PROGRESS_DETERMINATED);
		int taskSleepTime = context.getResources().getInteger(R.integer.TASK_SLEEP_TIME);

		try {
			jsonReader.beginArray();

			try {
				while(jsonReader.hasNext()) {
					jsonReader.beginObject();

					// Defaults used when an element lacks one of the keys.
					int databaseVersion = 0;
					String databaseCommand = "";

					try {
						while(jsonReader.hasNext()) {
							String nextName = jsonReader.nextName();

							if( nextName.equalsIgnoreCase(keyDatabaseVersion) ) {
								databaseVersion = jsonReader.nextInt();
							} else if (nextName.equalsIgnoreCase(keyDatabaseDatabase)) {
								databaseCommand = jsonReader.nextString();
							} else {
								jsonReader.skipValue();
							}
						}

						JSONObject progressValue = new JSONObject();
						try {
							progressValue.put(keyMessageType, keyMessageTypeProgress);
							progressValue.put(keyProgressDeterminated, true);
							// The element's version number is sent as the progress value, measured
							// against the maximum set earlier from the stream length.
							progressValue.put(keyProgress, databaseVersion);

							publishProgress(progressValue);

							// Pause so each step stays visible in the UI.
							Thread.sleep(taskSleepTime);
						} catch (Exception e) {
							mLastError = e.toString();
							e.printStackTrace();

							publishError();
							break;
						}

						ClientDeploymentHelper clientDeploymentHelper = new ClientDeploymentHelper(context);
						// The helper returns false on failure and leaves the reason in its own
						// mLastError.
						if(!clientDeploymentHelper.writeDeploymentConfiguration(databaseCommand, databaseVersion)){
							mLastError = clientDeploymentHelper.mLastError;
							publishError();
							break;
						}
					} finally {
						jsonReader.endObject();
					}
				}
			} finally {
				jsonReader.endArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		// Cleared first so that any early return leaves the run marked as failed.
		mResult = false;

		try {
			Context context = mContext.get();
			String keyMessageType = context.getString(R.string.MESSAGE_TYPE);
			String keyMessageTypeProgress = context.getResources().getString(R.string.MESSAGE_TYPE_PROGRESS);
			String keyProgress = context.getResources().getString(R.string.PROGRESS);
			String keyProgressMax = context.getResources().getString(R.string.PROGRESS_MAX);
			String keyProgressDeterminated = context.getResources().getString(R.string.PROGRESS_DETERMINATED);
			int taskSleepTime = context.getResources().getInteger(R.integer.TASK_SLEEP_TIME);

			ClientDeploymentHelper clientDeploymentHelper = new ClientDeploymentHelper(context);

			// The helper reports failure through mLastError rather than a return value, so it is
			// checked after each call.
			JSONObject endpoint = clientDeploymentHelper.endpointData(mEndpoint, mAcceptHost);

			if (!clientDeploymentHelper.mLastError.isEmpty()) {
				mLastError = clientDeploymentHelper.mLastError;
				publishError();
				return null;
			}

			if(!clientDeploymentHelper.writeEndpointConfiguration(endpoint)) {
				mLastError = clientDeploymentHelper.mLastError;
				publishError();
				return null;
			}

			// Reads back the endpoint saved under the CONFIGURATION_ENDPOINT id.
			endpoint = clientDeploymentHelper.endpoint(context.getResources().getInteger(R.integer.CONFIGURATION_ENDPOINT));

			if (!clientDeploymentHelper.mLastError.isEmpty()) {
				mLastError = clientDeploymentHelper.mLastError;
				publishError();
				return null;
			}

			String keyDatabaseStructure = context.getResources().getString(R.string.JSON_STRUCTURE);

			try (InputStream endpointInputStream = clientDeploymentHelper.endpointInputStream(endpoint, mAcceptHost)) {
				if (clientDeploymentHelper.mLastError.isEmpty()) {
					JSONObject progressValue = new JSONObject();
					progressValue.put(keyMessageType, keyMessageTypeProgress);
					progressValue.put(keyProgressDeterminated, true);
					progressValue.put(keyProgress, 0);
					// length reads through the stream, so reset rewinds it before parsing. If the
					// stream cannot be reset, the IOException reaches the outer catch and is
					// published as an error.
					progressValue.put(keyProgressMax, clientDeploymentHelper.length(endpointInputStream));

					publishProgress(progressValue);

					Thread.sleep(taskSleepTime);

					endpointInputStream.reset();
				} else {
					mLastError = clientDeploymentHelper.mLastError;
					publishError();
					return null;
				}

				// Closing the reader and the stream is handled by try-with-resources, even when
				// parsing throws.
				try(JsonReader jsonReader = new JsonReader(new InputStreamReader(endpointInputStream))) {
					jsonReader.beginObject();
					try {
						// only the first entry of the object is examined
						if (jsonReader.hasNext()) {
							String nextName = jsonReader.nextName();

							if (nextName.equalsIgnoreCase(keyDatabaseStructure)) {
								structure(jsonReader);
							}
						}
					} finally {
						jsonReader.endObject();
					}
				}
			}

			mResult = mLastError.isEmpty();
		}catch (Exception e) {
			mLastError = e.toString();
			publishError();
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void res) {
		super.onPostExecute(res);

		// Nothing is called on failure, because the error was already delivered through onProgress
		// as a dialog message.
		if (mResult) {
			mTaskCompleted.onTaskFinish();
		}
	}

	@Override
	protected void onProgressUpdate(JSONObject... values) {
		// Only the first value is forwarded; every publishProgress call here passes exactly one
		// object.
		mTaskCompleted.onProgress(values[0]);
	}

	/**
	 * Does nothing when no error text is recorded. Otherwise it wraps the text in a dialog-type
	 * message so the fragment shows the error screen. It is called from the background thread,
	 * where publishProgress is allowed.
	 */
	public void publishError(){
		if (mLastError.isEmpty()) {
			return;
		}

		Context context = mContext.get();
		String keyMessageType = context.getString(R.string.MESSAGE_TYPE);
		String keyMessageTypeDialog = context.getResources().getString(R.string.MESSAGE_TYPE_DIALOG);
		String keyTextMessage = context.getResources().getString(R.string.MESSAGE);

		JSONObject result = new JSONObject();
		try {
			result.put(keyMessageType, keyMessageTypeDialog);
			result.put(keyTextMessage, mLastError);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		publishProgress(result);
	}
}
