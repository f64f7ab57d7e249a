/*
 * Shows an error message rendered from HTML, with an icon that is hidden in landscape, and an OK
 * button. The button either returns to the fragment named by backTag or finishes the hosting
 * activity. The message and back tag are set by newInstance and, after the fragment is re-created,
 * restored from the saved state under the keys "error" and "backTag". The context is not restored.
 * When backTag is non-empty, the hosting activity must implement BackStackNavigator, or the casts
 * in the click handler throw ClassCastException.
 */
package pl.rennero.mspeed.error;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.FragmentTag;

public class ErrorFragment extends Fragment implements FragmentTag {

    public static final String FRAGMENT_TAG = "ERROR_FRAGMENT";
    private Context mContext;
    public String mError;
    public String backTag;

    /**
     * Values are written straight into fields rather than an arguments bundle, so only mError and
     * backTag survive re-creation, through onSaveInstanceState.
     */
    public static ErrorFragment newInstance(Context context, String error, String tag) {
        ErrorFragment f = new ErrorFragment();
        f.mContext = context;
        f.mError = error;
        f.backTag = tag;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment is being re-created, so the two strings saved below
        // are read back under the same keys.
        if (savedInstanceState != null) {
            mError = savedInstanceState.getString("error");
            backTag = savedInstanceState.getString("backTag");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("error", mError);
        outState.putString("backTag", backTag);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);
        ImageView logo = (ImageView) view.findViewById(R.id.errorImage);
        // The raw icon resource is decoded into a fresh bitmap every time the view is created.
        logo.setImageBitmap(BitmapFactory.decodeStream(getResources().openRawResource(R.raw.error_icon)));
        Spanned spanned;
        // The overload that takes FROM_HTML_MODE_COMPACT exists only from API 24, so older
        // versions fall back to the single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            spanned = Html.fromHtml(mError, Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = Html.fromHtml(mError);
        }

        TextView t = (TextView)view.findViewById(R.id.errorMessage);
        t.setText(spanned);

        Button button = (Button)view.findViewById(R.id.errorOK);
        button.setOnClickListener((v) -> {
            boolean completed = false;
            // An empty tag means there is no back target, and the click goes straight to finishing
            // the activity.
            if(!backTag.isEmpty()) {
                ((BackStackNavigator)getActivity()).setBackFragment(backTag);
                // The navigator may fail to resolve the tag. The interface's default
                // getBackFragment returns null, so an implementer that does not override it always
                // falls through to finish().
                if(((BackStackNavigator)getActivity()).getBackFragment() != null) {
                    ((BackStackNavigator)getActivity()).activateBackFragment();
                    completed = true;
                }
            }

            if(!completed) {
                getActivity().finish();
            }
        });

        // The same landscape rule is repeated in onConfigurationChanged, which Android calls only
        // when the activity handles configuration changes itself instead of being re-created.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logo.setVisibility(View.GONE);
        } else {
            logo.setVisibility(View.VISIBLE);
        }
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The orientation is read from the current resources rather than from newConfig.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((ImageView)getView().findViewById(R.id.errorImage)).setVisibility(View.GONE);
        } else {
            ((ImageView)getView().findViewById(R.id.errorImage)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    /**
     * Every error screen reports the same empty detail, so screens are distinguished only by
     * FRAGMENT_TAG.
     */
    @Override
    public String getFragmentDetail() {
        return "";
    }
}
