/*
 * Shows a progress screen whose header is the host activity's title, a space string resource and a
 * fixed literal suffix. After TASK_SLEEP_TIME milliseconds it calls initialize(true) on the
 * hosting ContainerActivity, on the main thread.
 */
package pl.rennero.mspeed.progress;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.rennero.mspeed.ContainerActivity;
import pl.rennero.mspeed.R;

public class ProgressFragment extends Fragment {
    private Context mContext;

    public ProgressFragment() {
    }

    public ProgressFragment(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system rebuilds the fragment with the empty constructor, mContext is null here.
        // onCreate runs before onCreateView, so this fallback sets it before the delayed call is
        // scheduled.
        if (mContext == null) mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_progress, container, false);

        String title = getActivity().getTitle() + getString(R.string.space) + "2023.04.26.1604";

        TextView tw = v.findViewById(R.id.progressHeader);
        tw.setText(title);

        final Handler handler = new Handler(Looper.getMainLooper());
        // The cast runs only when the delayed task fires, and it throws then if the context is not
        // a ContainerActivity.
        handler.postDelayed(() -> ((ContainerActivity) mContext).initialize(true), mContext.getResources().getInteger(R.integer.TASK_SLEEP_TIME));

        return v;
    }
}
