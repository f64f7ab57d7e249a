/*
 * Shows a success screen with an OK icon decoded from a raw resource, a message and an OK button
 * that closes the hosting activity. newInstance sets the message and back tag directly on the
 * instance. onSaveInstanceState and onCreate carry both values across recreation, so the message
 * is back in place before onCreateView puts it on screen.
 */
package pl.rennero.mspeed.success;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;

import pl.rennero.mspeed.R;

public class SuccessFragment extends Fragment {
    public static final String FRAGMENT_TAG = "SUCCESS_FRAGMENT";
    public String backTag;
    /**
     * Success text
     */
    public String success;
    private Context mContext;

    /**
     * Fields are set on the instance rather than through an arguments Bundle, so after recreation
     * only success and backTag come back (through the saved state), while mContext stays null.
     */
    public static SuccessFragment newInstance(Context context, String successText, String backTag) {
        SuccessFragment fragment = new SuccessFragment();
        fragment.mContext = context;
        fragment.success = successText;
        fragment.backTag = backTag;
        return fragment;
    }

    public SuccessFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null only when the fragment is being recreated; the keys must
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            success = savedInstanceState.getString("success");
            backTag = savedInstanceState.getString("backTag");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("success", success);
        outState.putString("backTag", backTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_success, container, false);

        // This local shadows the success field, which is why the message below is read through
        // this.success.
        ImageView success = view.findViewById(R.id.successImage);
        InputStream okIcon = getResources().openRawResource(R.raw.ok_icon);
        // The icon is decoded again on every view creation.
        Bitmap bitmapOkIcon = BitmapFactory.decodeStream(okIcon);
        success.setImageBitmap(bitmapOkIcon);

        TextView message = view.findViewById(R.id.successMessage);
        message.setText(this.success);

        Button ok = view.findViewById(R.id.successOK);
        // OK finishes the whole hosting activity rather than returning to another fragment.
        ok.setOnClickListener(successView -> getActivity().finish());

        return view;
    }
}
