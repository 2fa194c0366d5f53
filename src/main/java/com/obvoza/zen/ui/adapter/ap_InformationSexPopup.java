/*
 * Shows a JSON array of objects in a RecyclerView, with each row showing the object's "name"
 * field. A tap on a row passes the view, the whole array and the row position to the registered
 * listener. The array is supplied through SetList and read through GetItem.
 */
package com.obvoza.zen.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.expansion.language.LanguageTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ap_InformationSexPopup extends RecyclerView.Adapter<ap_InformationSexPopup.ViewHolder> implements View.OnClickListener {
    /**
     * Starts empty, so the list has no rows before SetList is called.
     */
    private JSONArray _mList = new JSONArray();

    private Context _mContext;
    private OnItemClickListener _mOnItemClickListener;

    public ap_InformationSexPopup(Context mContext, OnItemClickListener onItemClickListener) {
        _mContext = mContext;
        _mOnItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(_mContext);
        View view = layoutInflater.inflate(R.layout.x_information_sex_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Skips binding for positions past the end, so such a row keeps whatever text it already
        // shows.
        if (_mList != null && _mList.length() > position) {
            try {
                JSONObject item = _mList.getJSONObject(position);

                if (holder.txtSex != null) {
                    // A missing "name" key throws and is caught, so a recycled row can keep its
                    // old label.
                    String name = item.getString("name");
                    holder.txtSex.setText(name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (holder != null && holder.layoutItem != null) {
            // The callback receives the position captured at bind time, and the listener must be
            // non-null when a row is tapped.
            holder.layoutItem.setOnClickListener(v -> _mOnItemClickListener.onItemClick(v, _mList, position));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return _mList == null ? 0 : _mList.length();
    }

    public JSONObject GetItem(int position) {
        try {
            // Returns null when the position is past the end, the list is null, or the element is
            // not an object.
            return _mList != null && _mList.length() > position ? _mList.getJSONObject(position) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds the caller's array by reference and does not notify the adapter, so the caller must
     * trigger a refresh.
     */
    public void SetList(JSONArray mList) {
        if (_mList.length() > 0)
            _mList = new JSONArray();

        _mList = mList;
    }

    @Override
    public void onClick(View v) {
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        _mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, JSONArray list, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layoutItem;
        LanguageTextView txtSex;

        /**
         * The label is cleared here, so new rows start blank.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            txtSex = itemView.findViewById(R.id.information_item_text_sex);
            txtSex.setText("");
            layoutItem = itemView.findViewById(R.id.information_sex_item);
        }
    }
}
