/*
 * Shows a list of pallet rows read from a configured database command and, when the save button is
 * pressed, writes every row back in one transaction. The configuration method supplies the request
 * id, request type and back fragment. onCreateView builds the list and posts refreshFragment,
 * which reads the rows through returnOfPalletsRecyclerViewItems. That reader also sets the toolbar
 * title, the back fragment and the save button's bindings from cursor columns. The per-instance
 * Guid is substituted into each saved row and published through fragmentData, so other screens can
 * refer to the saved batch.
 */
package pl.rennero.mspeed.pallets;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.database.helper.ParameterFinder;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;
import pl.rennero.mspeed.utils.DataUtils;

public class ReturnOfPalletsFragment extends Fragment implements FragmentTag
        , FragemntDataProvider
        , ReturnOfPalletsRecyclerViewAdapter.ItemListener {

    public static final String FRAGMENT_TAG = "RETURN_OF_PALLETS";

    /**
     * Context used for resources and the database, and cast to BackStackNavigator and
     * DataProvider; set by newInstance, or taken from the activity in onCreate.
     */
    private Context mContext;
    /**
     * Held across view re-creation so the same back target is pushed to the activity each time the
     * view is built.
     */
    private Fragment mBackFragment = null;
    /**
     * Request id and type passed to configurationCommand; they stay 0 until configuration supplies
     * a DetailRequest.
     */
    private int mRequest;
    private int mRequestType;
    /**
     * Generated once per fragment instance, so every row saved by this instance carries the same
     * value.
     */
    private final String mGuid = UUID.randomUUID().toString();
    private RecyclerView mReturnOfPalletsRecyclerView;

    public ReturnOfPalletsFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the context on the new fragment so calls made before onCreate can already cast it to
     * the activity interfaces.
     */
    public static ReturnOfPalletsFragment newInstance(Fragment backFragment, Context context, JSONObject fragmentParameters) {
        ReturnOfPalletsFragment fragment = new ReturnOfPalletsFragment();
        fragment.mContext = context;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment re-created by the system through the empty constructor has no context yet, so
        // the hosting activity is used.
        if (mContext == null) mContext = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_return_of_pallets, container, false);

        // set current fragment
        ((BackStackNavigator) this.mContext).setCurrentFragment(this);

        // The first view creation captures the activity's current back fragment; later ones reuse
        // the stored one instead of whatever the activity holds then.
        if (this.mBackFragment == null) {
            this.mBackFragment = ((BackStackNavigator) this.getActivity()).getBackFragment();
        }

        // restore the back fragment
        ((BackStackNavigator) this.getActivity()).setBackFragment(mBackFragment);

        this.mReturnOfPalletsRecyclerView = root.findViewById(R.id.returnOfPalletsRecyclerView);

        // utwórz nowy adapter recyclerView
        ReturnOfPalletsRecyclerViewAdapter adapter = new ReturnOfPalletsRecyclerViewAdapter(this.mContext, new ArrayList<>(), this);
        // Stable ids let RecyclerView keep item views matched to rows across the full
        // notifyDataSetChanged in refreshFragment.
        adapter.setHasStableIds(true);
        this.mReturnOfPalletsRecyclerView.setAdapter(adapter);

        // inicjalizacja elementu typu recycler view
        GridLayoutManager mgridLayoutManager = new GridLayoutManager(this.mContext, 1, RecyclerView.VERTICAL, false);
        this.mReturnOfPalletsRecyclerView.setLayoutManager(mgridLayoutManager);

        Button saveButton = root.findViewById(R.id.returnOfPalletsSave);

        // BindUtils.bind sets two tags on this button: the plain tag holds the Integer passed to
        // buttonClick, and the tag keyed by the button id holds the save SQL. A failed save stops
        // the click before buttonClick runs.
        saveButton.setOnClickListener(v -> {

            // the button is configured by the rows: an order without pallets leaves it without a tag
            if (v.getTag() == null || !saveReturnOfPallets((String) v.getTag(v.getId())))
                return;

            DataUtils.buttonClick(
                    this.mContext,
                    this.getView(),
                    (Integer) v.getTag());
        });

        // getView() is still null while onCreateView runs, so the refresh is posted to run after
        // the view is returned; otherwise the row reader would return an empty list.
        root.post(() -> {

            refreshFragment(true, null);
        });

        return root;
    }

    private boolean saveReturnOfPallets(String sql) {
        try {
            // An empty statement counts as success, so the click continues to buttonClick without
            // writing anything.
            if ("".equalsIgnoreCase(sql) == true) {
                return true;
            }

            // Activity-wide parameters are filled in first; the per-row placeholders :Box, :Amount
            // and :Guid are replaced inside the loop on a fresh copy each time, since the result
            // of replace is never assigned back.
            sql = ParameterFinder.replaceParameters(sql, ((DataProvider) this.mContext).getData());

            RecyclerView.Adapter adapter = this.mReturnOfPalletsRecyclerView.getAdapter();
            Objects.requireNonNull(adapter);
            ArrayList<ReturnOfPalletsDataModel> values = ((ReturnOfPalletsRecyclerViewAdapter) adapter).mValues;

            SQLiteDatabase db = DatabaseHelper.self(this.mContext).getWritableDatabase();

            try {
                db.beginTransaction();

                for (int i = 0; i < values.size(); i++) {
                    ReturnOfPalletsDataModel value = values.get(i);

                    // The box is quoted with single quotes doubled, so a box O'K becomes 'O''K'.
                    // The amount is inserted as a bare number.
                    db.execSQL(sql
                            .replace(":Box", "'".concat(value.getBox().replace("'", "''")).concat("'"))
                            .replace(":Amount", String.valueOf(value.getAmount()))
                            .replace(":Guid", this.mGuid));
                }

                // An exception from any row skips this line, so endTransaction rolls back all rows
                // and the outer catch returns false.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public JSONObject fragmentData(JSONObject fragmentData) {

        try {
            // The Guid is added to the caller's object; a failed put is only logged, and the
            // object is returned either way.
            fragmentData.put("Guid", this.mGuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragmentData;
    }

    @Override
    public void refreshFragment(boolean refresh, View view) {

        try {
            // Without a refresh request or an adapter, the list is left unchanged. Rows are always
            // read from this fragment's own view.
            if (!refresh || this.mReturnOfPalletsRecyclerView.getAdapter() == null) {
                return;
            }

            // Rows are read before the adapter is cleared, so the list is replaced in a single
            // step.
            ArrayList<ReturnOfPalletsDataModel> temp = this.returnOfPalletsRecyclerViewItems(this.getView());

            ((ReturnOfPalletsRecyclerViewAdapter) this.mReturnOfPalletsRecyclerView.getAdapter()).clear();
            ((ReturnOfPalletsRecyclerViewAdapter) this.mReturnOfPalletsRecyclerView.getAdapter()).addAll(temp);

            this.mReturnOfPalletsRecyclerView.getAdapter().notifyDataSetChanged();

        } catch (Exception e) {
            Log.e("refreshFragment", toString().concat(" > ").concat(e.toString()));
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the view is null. An exception partway through returns the rows
     * read up to that point.
     */
    private ArrayList<ReturnOfPalletsDataModel> returnOfPalletsRecyclerViewItems(View view) {
        if (view == null) {
            return new ArrayList<>();
        }

        ArrayList<ReturnOfPalletsDataModel> result = new ArrayList<>();

        try {
            // A column index greater than the INTEGER_EMPTY resource value means the column exists
            // in the cursor.
            int emptyValue = this.mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
            int activeDictionaryId = ((DataProvider) this.mContext).getCurrentLanguage();
            int dictionaryId = this.mContext.getResources().getInteger(R.integer.USER_DICTIONARY);

            // etykieta do usunięcia pozycji
            String deleteLabel = new DictionaryTextProvider(this.mContext)
                    .text(dictionaryId,
                            activeDictionaryId,
                            71,
                            null);

            // The command text is chosen by the request id and type set in configuration.
            String command = DatabaseHelper.self(this.mContext)
                    .configurationCommand(this.mContext,
                            this.mRequest,
                            this.mRequestType);

            // read data
            SQLiteDatabase db = DatabaseHelper.self(this.mContext).getWritableDatabase();

            JSONObject data = ((DataProvider) this.mContext).getData();

            try (Cursor cursor = DatabaseHelper.self(this.mContext)
                    .open(this.mContext, command, db, data)) {

                // With no rows, the toolbar title and the save button keep their previous state.
                if (cursor.moveToFirst() == false) {
                    return result;
                }

                while (cursor.isAfterLast() == false) {

                    // The back fragment, title and save bindings are applied for every row that
                    // has these columns, so the last such row decides them.
                    int previousColumnIndex = DatabaseHelper.getColumnIndex(cursor, "PreviousTab");
                    if (previousColumnIndex > emptyValue) {
                        String previousTab = cursor.getString(previousColumnIndex);

                        Fragment backFragment = ((BackStackNavigator) this.mContext)
                                .getFragment("", previousTab);

                        ((BackStackNavigator) this.mContext)
                                .setBackFragment(backFragment);
                    }

                    int labelColumnIndex = DatabaseHelper.getColumnIndex(cursor, "ROPLabel");
                    if (labelColumnIndex > emptyValue) {
                        ((TextView) view.findViewById(R.id.returnOfPalletsToolbarTitle)).setText(cursor.getString(labelColumnIndex));
                    }

                    int saveColumnIndex = DatabaseHelper.getColumnIndex(cursor, "Save");
                    if (saveColumnIndex > emptyValue) {
                        Button saveBtn = view.findViewById(R.id.returnOfPalletsSave);

                        // The Save column holds JSON; binding it sets the button tags that the
                        // click listener in onCreateView reads.
                        JSONObject pallets = new JSONObject(cursor.getString(saveColumnIndex));

                        BindUtils.bind(this.mContext, saveBtn, view, pallets);
                    }

                    // Each row becomes a model filled from the cursor and given the same
                    // dictionary delete label.
                    ReturnOfPalletsDataModel model = new ReturnOfPalletsDataModel(this.mContext);
                    model.fromCursor(cursor);
                    model.setDeleteLabel(deleteLabel);
                    result.add(model);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void configuration(JSONObject configuration) {
        // A null configuration leaves the request and the back fragment untouched.
        if (configuration == null) {
            return;
        }

        if (JSONUtils.has(configuration, "DetailRequest") == true) {
            // A DetailRequest always pairs the request id with the detail configuration type.
            this.mRequest = (int) JSONUtils.get(configuration, "DetailRequest");
            this.mRequestType = this.mContext.getResources().getInteger(R.integer.DETAIL_CONFIGURATION_TYPE);

        }

        if (JSONUtils.has(configuration, "PreviousTab") == true) {
            String previousTab = (String) JSONUtils.get(configuration, "PreviousTab");

            // The back fragment is looked up by the tab name given in PreviousTab.
            Fragment backFragment = ((BackStackNavigator) this.mContext).getFragment("", previousTab);

            ((BackStackNavigator) this.mContext).setBackFragment(backFragment);
        }
    }

    @Override
    public String getFragmentDetail() {
        return "PALTab";
    }

    @Override
    public void onClick(ReturnOfPalletsDataModel item) {

    }

    @Override
    public String getFragmentTag() {
        return ReturnOfPalletsFragment.FRAGMENT_TAG;
    }
}
