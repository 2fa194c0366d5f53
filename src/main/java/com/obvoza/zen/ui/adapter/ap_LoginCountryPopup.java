/*
 * Shows a JSON array of country objects in a RecyclerView. Each row shows the "code" field with a
 * leading plus sign next to the "name" field. A tap on a row passes the view, the whole array and
 * the row position to the registered listener. The data is supplied through SetList and read back
 * through GetItem.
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

public class ap_LoginCountryPopup extends RecyclerView.Adapter<ap_LoginCountryPopup.ViewHolder> implements View.OnClickListener {
    /**
     * Starts empty, so the count is zero before SetList.
     */
    private JSONArray _mList = new JSONArray();

    private Context _mContext;
    private OnItemClickListener _mOnItemClickListener;

    public ap_LoginCountryPopup(Context mContext, OnItemClickListener onItemClickListener) {
        _mContext = mContext;
        _mOnItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(_mContext);
        View view = layoutInflater.inflate(R.layout.x_login_country_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Positions past the end are skipped, so those rows keep the blank text set by the holder.
        if (_mList != null && _mList.length() > position) {
            try {
                JSONObject item = _mList.getJSONObject(position);

                if (holder.txtCountryCode != null) {
                    // For example, a code of "1" is shown as "+1". A missing key throws, the
                    // exception is caught, and the remaining fields of that row are left
                    // unchanged.
                    String code = item.getString("code");
                    holder.txtCountryCode.setText("+" + code);
                }

                if (holder.txtLanguage != null) {
                    String name = item.getString("name");
                    holder.txtLanguage.setText(name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (holder != null && holder.layoutItem != null) {
            // The position is fixed at bind time, and a tap with a null listener would throw.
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
            // Returns null for out-of-range positions, a null list, or an element that is not an
            // object.
            return _mList != null && _mList.length() > position ? _mList.getJSONObject(position) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the caller's array itself without notifying the adapter, so the caller must trigger a
     * refresh afterwards.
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
        LanguageTextView txtCountryCode;
        LanguageTextView txtLanguage;

        /**
         * Clears both labels so new rows are blank until they are bound.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            txtCountryCode = itemView.findViewById(R.id.login_text_country_code);
            txtCountryCode.setText("");
            txtLanguage = itemView.findViewById(R.id.login_text_country_language);
            txtLanguage.setText("");
            layoutItem = itemView.findViewById(R.id.login_layout_popup_item);
        }
    }
}
