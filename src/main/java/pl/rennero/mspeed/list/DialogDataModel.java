/*
 * Holds a dialog title and the JSON it came from. fromJSONObject takes the title from a dictionary
 * lookup when a "Dictionary" key is present, or otherwise from the plain "Text" string. The
 * setters replace null with an empty title or an empty object. The context must implement
 * DataProvider, because it is cast to read the current language.
 */
package pl.rennero.mspeed.list;

import android.content.Context;

import org.json.JSONObject;

import pl.rennero.mspeed.interfaces.DataProvider;
import pl.rennero.mspeed.json.utils.JSONUtils;
import pl.rennero.mspeed.text.DictionaryTextProvider;

public class DialogDataModel {
    private final Context mContext;
    private String mTitle = "";
    private JSONObject mData = new JSONObject();

    public DialogDataModel(Context context) {
        mContext = context;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title == null ? "" : title;
    }

    public JSONObject getData() {
        return this.mData;
    }


    public void setData(JSONObject data) {
        this.mData = data == null ? new JSONObject() : data;
    }

    public void fromJSONObject(JSONObject jsonObject) {
        int lang = ((DataProvider) mContext).getCurrentLanguage();

        if(JSONUtils.has(jsonObject, "Dictionary")) {
            // On this path both "Text" and "Dictionary" must hold Integers. For example,
            // {"Dictionary":3,"Text":12} looks up text 12 of dictionary 3 in the current language.
            int text = ((Integer) JSONUtils.get(jsonObject, "Text")).intValue();
            int dictionary = ((Integer) JSONUtils.get(jsonObject, "Dictionary")).intValue();
            String textString = new DictionaryTextProvider(mContext).text(dictionary, lang, text, null);
            setTitle(textString);
            setData(jsonObject);
        }

        // If neither key is present, the title and data keep their previous values.
        if(!JSONUtils.has(jsonObject, "Dictionary")) {
            if(JSONUtils.has(jsonObject, "Text")) {
                setTitle((String)JSONUtils.get(jsonObject, "Text"));
                setData(jsonObject);
            }
        }
    }
}
