/*
 * Turns a list of ShareOption items into list rows that show each option's label. getView inflates
 * share_option_item only when no recycled row is passed in, sets the medium font once, and stores
 * the ViewHolder as the row's tag. Recycled rows reuse that holder and only get their label text
 * replaced.
 */
package io.caldelia.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.caldelia.Model.ShareOption;
import io.caldelia.R;

import java.util.List;

public class ShareOptionsAdapter extends ArrayAdapter<ShareOption> {

    public class ViewHolder {
        @BindView(R.id.shareLabel) TextView label;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public ShareOptionsAdapter(Context context, List<ShareOption> options) {
        // The resource id 0 is never inflated, because getView inflates its own layout.
        super(context, 0, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareOption option = getItem(position);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.share_option_item, parent, false);
            holder = new ViewHolder(convertView);

            // The typeface is set only on newly inflated rows; recycled rows keep it.
            holder.label.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    getContext().getString(R.string.FuturaStdCondensedMedium)));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.label.setText(option.label);

        return convertView;
    }
}
