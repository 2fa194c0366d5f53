/*
 * Shows a JSON array of country objects in a RecyclerView. Each row shows the "name" field and the
 * "code" field with a leading plus sign. A tap on a row passes the view, the whole array and the
 * row position to the listener given at construction or replaced later. The list is shown only
 * after SetList has been called.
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

public class ap_InformationCountryPopup extends RecyclerView.Adapter<ap_InformationCountryPopup.ViewHolder> implements View.OnClickListener {
    /**
     * Starts empty, so the adapter shows zero rows until SetList is called.
     */
    private JSONArray _mList = new JSONArray();

    private Context _mContext;
    private OnItemClickListener _mOnItemClickListener;

    public ap_InformationCountryPopup(Context mContext, OnItemClickListener onItemClickListener) {
        _mContext = mContext;
        _mOnItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(_mContext);
        View view = layoutInflater.inflate(R.layout.x_information_country_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Guards against positions past the end of the list, and a row with an unbound position
        // keeps the blank text set by its holder.
        if (_mList != null && _mList.length() > position) {
            try {
                JSONObject item = _mList.getJSONObject(position);

                if (holder.txtCountry != null) {
                    // getString throws if the key is missing. The exception is caught, so a
                    // recycled row can keep text from its previous binding.
                    String name = item.getString("name");
                    holder.txtCountry.setText(name);
                }

                if (holder.txtNumber != null) {
                    String code = item.getString("code");
                    // For example, a code of "886" is displayed as "+886".
                    holder.txtNumber.setText("+" + code);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (holder != null && holder.layoutItem != null) {
            // The position is captured at bind time, and the listener must not be null when a row
            // is tapped.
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
            // Returns null for a position past the end, a null list, or an element that is not a
            // JSON object.
            return _mList != null && _mList.length() > position ? _mList.getJSONObject(position) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps the caller's array by reference and sends no change notification, so the caller must
     * refresh the adapter.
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
        LanguageTextView txtCountry;
        LanguageTextView txtNumber;


        /**
         * Clears both labels so a freshly created row starts blank before its first bind.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            txtCountry = itemView.findViewById(R.id.information_item_text_country);
            txtCountry.setText("");
            txtNumber = itemView.findViewById(R.id.information_item_text_number);
            txtNumber.setText("");
            layoutItem = itemView.findViewById(R.id.information_country_item);
        }
    }
}
