/*
 * Shows a JSON array of language objects in a RecyclerView, with each row showing the "name"
 * field. A tap on a row passes the view, the whole array and the row position to the registered
 * listener. The data is supplied through SetList and read back through GetItem.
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

public class ap_LoginLanguagePopup extends RecyclerView.Adapter<ap_LoginLanguagePopup.ViewHolder> implements View.OnClickListener {
    /**
     * Starts empty, so no rows are shown before SetList.
     */
    private JSONArray _mList = new JSONArray();

    private Context _mContext;
    private OnItemClickListener _mOnItemClickListener;

    public ap_LoginLanguagePopup(Context mContext, OnItemClickListener onItemClickListener) {
        _mContext = mContext;
        _mOnItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(_mContext);
        View view = layoutInflater.inflate(R.layout.x_login_language_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Positions past the end are not bound, so those rows keep the label cleared by the
        // holder.
        if (_mList != null && _mList.length() > position) {
            try {
                JSONObject item = _mList.getJSONObject(position);

                if (holder.txtName != null) {
                    // A missing "name" key gives an empty label, so a recycled row does not keep
                    // its previous text.
                    String name = item.optString("name");
                    holder.txtName.setText(name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (holder != null && holder.layoutItem != null) {
            // The listener gets the position captured at bind time and must be set before any row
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
            // Returns null when the position is beyond the list, the list is null, or the element
            // is not an object.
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
        if (_mList != null && _mList.length() > 0)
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
        LanguageTextView txtName;

        /**
         * Clears the label so new rows start blank.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.login_text_lan_code);
            txtName.setText("");
            layoutItem = itemView.findViewById(R.id.login_layout_lan_popup_item);
        }
    }
}
