package pl.rennero.mspeed.report;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import pl.rennero.mspeed.R;
import pl.rennero.mspeed.database.helper.DatabaseHelper;
import pl.rennero.mspeed.interfaces.BackStackNavigator;
import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.interfaces.FragemntDataProvider;
import pl.rennero.mspeed.interfaces.FragmentTag;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.list.RecyclerViewAdapter;
import pl.rennero.mspeed.list.RecyclerViewItemDataModel;
import pl.rennero.mspeed.text.DictionaryTextProvider;
import pl.rennero.mspeed.utils.BindUtils;

public class ReportFragment extends Fragment implements FragmentTag, FragemntDataProvider, RecyclerViewAdapter.ItemListener
{
	private Context mContext;
	private String mDetail = "";
	private int mOnDemandReport;
	public ReportDataModel mReport;
	public int mPostRequest;
	private Boolean mMenuRaport;

	private scannerDataWedgeReceiver scannerDataWedgeReceiver = null;
	private scannerGenericReceiver scannerGenericReceiver = null;
	private enum photoMode
	{CAMERA, GALLERY}

	private TextView prepareQuestionToolbar(ConstraintLayout parent, ReportDataModel.reportQuestionDataModel question)
	{
		ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = BindUtils.dpToPx(mContext, 15);
		layoutParams.topMargin = BindUtils.dpToPx(mContext, 8);
		layoutParams.rightMargin = BindUtils.dpToPx(mContext, 15);

		layoutParams.topToTop = parent.getId();
		layoutParams.leftToLeft = parent.getId();
		layoutParams.rightToRight = parent.getId();

		TextView label = new TextView(mContext);
		label.setLayoutParams(layoutParams);
		label.setId(ViewCompat.generateViewId());
		label.setTag(question);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			label.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
		else label.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);

		int questionTextId = question.getTextId();
		int dictionaryId = question.getDictionaryId();
		int languageId = ((DataProvider) mContext).getCurrentLanguage();
		String label_text = question.getText();
		if ("".equalsIgnoreCase(label_text))
			label.setText(new DictionaryTextProvider(mContext).text(dictionaryId, languageId, questionTextId, null));
		else label.setText(label_text);
		parent.addView(label);
		return label;
	}

	private ConstraintLayout prepareReportCardLayout(CardView card, ReportDataModel.reportQuestionDataModel question)
	{
		ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

		layoutParams.topToTop = card.getId();
		layoutParams.bottomToBottom = card.getId();
		layoutParams.leftToLeft = card.getId();
		layoutParams.rightToRight = card.getId();

		ConstraintLayout cardLayout = new ConstraintLayout(mContext);
		cardLayout.setLayoutParams(layoutParams);
		cardLayout.setTag(question);
		cardLayout.setId(ViewCompat.generateViewId());
		cardLayout.setPadding(0, 0, 0, BindUtils.dpToPx(mContext, 20));
		card.addView(cardLayout);
		return cardLayout;
	}

	private CardView prepareReportCard(LinearLayout container, ReportDataModel.reportQuestionDataModel question)
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = BindUtils.dpToPx(mContext, 10);
		layoutParams.topMargin = BindUtils.dpToPx(mContext, 10);
		layoutParams.rightMargin = BindUtils.dpToPx(mContext, 10);
		layoutParams.bottomMargin = BindUtils.dpToPx(mContext, 10);

		ReportAnswerModel answer = new pl.rennero.mspeed.report.ReportAnswerModel(mContext, question);

		CardView card = new CardView(mContext);
		card.setLayoutParams(layoutParams);
		card.setTag(question);
		card.setTag(R.id.report_answer_tag, answer);
		card.setId(ViewCompat.generateViewId());
		card.setCardBackgroundColor(Color.WHITE);
		container.addView(card);
		return card;
	}

	@Override
	public void refreshFragment(boolean force, View view)
	{
		int emptyInt = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
		if (view == null) view = getView();
		if (force && view != null)
		{
				clearContent(false);
				renderReportQuestions(emptyInt, (LinearLayout) view.findViewById(R.id.reportContainer), mReport, false, false);
		}
	}

	@Override
	public void configuration(JSONObject configuration)
	{
		try
		{
			int emptyInt = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
			mMenuRaport = false;
			mPostRequest = emptyInt;
			mReport = null;
			clearContent(true);
			String dataFragment = mContext.getResources().getString(R.string.JSON_DATA_FRAGMENT);
			if (JSONUtils.has(((DataProvider) mContext).getData(), dataFragment))
			{
				String dataJSON = ((DataProvider) mContext).getData().getString(dataFragment);
				JSONObject jsonObject = new JSONObject(dataJSON);
				if (JSONUtils.has(jsonObject, "MenuReport"))
					mMenuRaport = (Boolean) JSONUtils.get(jsonObject, "MenuReport");
			}
			if (JSONUtils.has(configuration, "Detail"))
			{


				mDetail = detailData((String) JSONUtils.get(configuration, "Detail"));
				mReport = reportData(((DataProvider) mContext).getDetail6());
			}
			else if (JSONUtils.has(configuration, "DetailConfiguration"))
			{
				mDetail = detailData((String) JSONUtils.get(configuration, "DetailConfiguration"));
				int reportRequestId = emptyInt;
				if (JSONUtils.has(configuration, "DetailRequest"))
				{
					reportRequestId = (int) JSONUtils.get(configuration, "DetailRequest");
				}
				else if (JSONUtils.has(configuration, "NextTabTag"))
				{
					reportRequestId = (int) JSONUtils.get(configuration, "NextTabTag");
				}
				mReport = reportData(reportRequestId);
			}
			else
			{
				if (JSONUtils.has(configuration, "DetailTarget"))
				{
					mDetail = detailData((String) JSONUtils.get(configuration, "DetailTarget"));

					if (!"".equalsIgnoreCase(mDetail))
						mReport = reportData((int) JSONUtils.get(configuration, "DetailRequest"));
				}
				if (JSONUtils.has(configuration, "PopupDetailTarget"))
				{
					mDetail = detailData((String) JSONUtils.get(configuration, "PopupDetailTarget"));
					if (!"".equalsIgnoreCase(mDetail)) mReport = reportData((int) JSONUtils.get(configuration, "PopupDetailRequest"));
				}
			}
			if (mReport != null && !"".equalsIgnoreCase(mReport.getAttribute()))
			{
				JSONObject attribute = new JSONObject(mReport.getAttribute());
				if (JSONUtils.has(attribute, "blockBackstack"))
				{
					boolean canGoBack = (boolean) JSONUtils.get(attribute, "blockBackstack");
					((BackStackNavigator) mContext).setBackStackBlocked(canGoBack);
				}
			}
			if (JSONUtils.has(configuration, "OnDemandReport"))
			{
				mOnDemandReport = (int) JSONUtils.get(configuration, "OnDemandReport");
			}
			if (JSONUtils.has(configuration, "blockBackstack"))
			{
				Object canGoBack = JSONUtils.get(configuration, "blockBackstack");
				if (canGoBack instanceof Integer)
					if (((int) canGoBack) == 1)
							((BackStackNavigator) mContext).setBackStackBlocked(true);
				if (canGoBack instanceof Boolean)
					((BackStackNavigator) mContext).setBackStackBlocked((boolean) canGoBack);
			}
			if (JSONUtils.has(configuration, "ReportData"))
			{
				reportData((JSONArray) JSONUtils.get(configuration, "ReportData"));
			}
			if (JSONUtils.has(configuration, "NextTabTag") && mReport == null)
			{

				mDetail = detailData((String) JSONUtils.get(configuration, "DetailConfiguration"));
				mReport = reportData((int) JSONUtils.get(configuration, "NextTabTag"));
			}
			if (JSONUtils.has(configuration, "PostRequest"))
			{
				mPostRequest = (int) JSONUtils.get(configuration, "PostRequest");

			}
			if (JSONUtils.has(configuration, "PopupDetailRequest"))
			{
				mDetail = (String) JSONUtils.get(configuration, "PopupDetailTarget");
				mReport = reportData((int) JSONUtils.get(configuration, "PopupDetailRequest"));
			}
			if (JSONUtils.has(configuration, "PreviousTab"))
			{
				String previousTabTag = (String) JSONUtils.get(configuration, "PreviousTab");
				Fragment previousTab = ((BackStackNavigator) mContext).getFragment("", previousTabTag);
				((BackStackNavigator) mContext).setBackFragment(previousTab);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private String detailData(String tag)
	{
		try
		{
			if (tag == null || "".equalsIgnoreCase(tag)) return "";
			int emptyInt = mContext.getResources().getInteger(R.integer.INTEGER_EMPTY);
			JSONObject jsonDetai6 = ((DataProvider) mContext).getData();
			SQLiteDatabase db = DatabaseHelper.self(mContext).getWritableDatabase();
			Cursor detail6 = DatabaseHelper.self(mContext).simpleOpen(mContext, tag, db, jsonDetai6);
			if (detail6 == null)
			{
				if (detail6 != null) detail6.close();
				return tag;
			}
			else
				try
				{
					if (detail6.moveToFirst())
					{
						int value = DatabaseHelper.getColumnIndex(detail6, "Value");
						if (value > emptyInt)
						{
							return detail6.getString(value);
						}
					}
					return "";
				}
				finally
				{
					if (detail6 != null) detail6.close();
				}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	private ReportDataModel reportData(int request)
	{
		return new ReportDataModel(mContext, request);
	}

	private void reportData(JSONArray reportData)
	{
		try
		{
			for (int i = 0; i < reportData.length(); i++)
			{
				JSONObject item = null;
				if (reportData.get(i) instanceof String)
					item = new JSONObject((String) reportData.get(i));
				else item = (JSONObject) reportData.get(i);
				mReport.getQuestions().add(new ReportDataModel.reportQuestionDataModel().fromJSON(item));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(RecyclerViewItemDataModel item)
	{
		try
		{

			Intent view = new Intent();
			view.setAction(Intent.ACTION_VIEW);
			view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			File file = new File(item.getImageUri());
			Uri barcode = FileProvider.getUriForFile(mContext, mContext.getPackageName(), file);
			String ext = MimeTypeMap.getFileExtensionFromUrl(barcode.toString());
			view.setDataAndType(barcode, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
			mContext.startActivity(view);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onButtonClick(RecyclerView recyclerView, RecyclerViewItemDataModel item)
	{
		try
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				File file = new File(item.getImageUri());
				if (file.exists()) file.delete();
				((RecyclerViewAdapter) adapter).mValues.remove(item);
				adapter.notifyDataSetChanged();
				int newHeight = adapter.getItemCount()* BindUtils.dpToPx(mContext, 60);
				recyclerView.getLayoutParams().height = newHeight;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

		}
	}

	public class MinMaxFilter implements InputFilter
	{
		private float mMinValue;
		private float mMaxValue;
		private boolean mMinSet = false;
		private boolean mMaxSet = false;
		private boolean mAllowSeparator = true;

		public void setMinValue(float minValue)
		{
			mMinValue = minValue;
			mMinSet = true;
		}

		public void setMaxValue(float maxValue)
		{
			mMaxValue = maxValue;
			mMaxSet = true;
		}

		public void setAllowSeparator(boolean allowSeparator)
		{
			mAllowSeparator = allowSeparator;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			try
			{
				if (!mAllowSeparator && ",".equalsIgnoreCase(source.toString()))
					return "";
				if (!mAllowSeparator && ".".equalsIgnoreCase(source.toString()))
					return "";
				if (" ".equalsIgnoreCase(source.toString()))
					return "";
				String output = dest.toString().replace(",", ".") + source.toString().replace(",", ".");
				if (dest.toString().replace(",", ".").contains(".") && ".".equalsIgnoreCase(source.toString().replace(",", ".")))
					return "";
				if ("+".equalsIgnoreCase(source.toString()))
					return "";
				if ("".equalsIgnoreCase(dest.toString()) && ",".equalsIgnoreCase(source.toString()))
					return "";
				if ("".equalsIgnoreCase(dest.toString()) && ".".equalsIgnoreCase(source.toString()))
					return "";
				if (!"".equalsIgnoreCase(dest.toString()) && "-".equalsIgnoreCase(source.toString()))
					return "";
				float input = NumberUtils.toFloat(output);
				if ((!mMinSet || input >= mMinValue) && (!mMaxSet || input <= mMaxValue))
					return null;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return "";
		}
	}

	private class scannerDataWedgeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String data = null;
				data = intent.getStringExtra("com.symbol.datawedge.data_string");
				// Fall back to the older DataWedge extra name
				if (data == null) data = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
				EditText listBarcodeEdit = (EditText) getView().findViewById(R.id.listBarcodeEdit);
				if (listBarcodeEdit.getVisibility() == View.VISIBLE)
				{
					listBarcodeEdit.setText(data.trim());
					listBarcodeEdit.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
				}
			}
			catch (Exception e)
			{
				android.util.Log.e("DataWedgeReceiver", this.toString() + " > " + e.toString());
				e.printStackTrace();
			}
		}

	}

	private class scannerGenericReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String data = intent.getStringExtra("barcode_string");
				if ("".equalsIgnoreCase(data)) return;
				View focus = getView().findFocus();
				if (focus instanceof EditText)
				{
					((EditText) focus).setText(data.trim());
					focus.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
				}
			}
			catch (Exception e)
			{
				android.util.Log.e("scannerGenericReceiver", this.toString() + " > " + e.toString());
				e.printStackTrace();
			}
		}

	}

	@Override
	public JSONObject fragmentData(JSONObject intent)
	{
		return intent;
	}

	@Override
	public String getFragmentDetail()
	{
		return "ReportTab";
	}

	@Override
	public String getFragmentTag()
	{
		return "REPORT";
	}

}
