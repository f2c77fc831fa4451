/*
 * Turns a list of Genre items into list rows that show a title and an image. getView inflates
 * genre_item only when no recycled row is passed in, binds a ViewHolder to it and stores the
 * holder as the row's tag, so later calls reuse the holder without looking the views up again.
 * Each call then sets the title and picks the image according to the pro-user flag in AppSettings.
 */
package io.caldelia.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import io.caldelia.Model.Genre;
import io.caldelia.R;
import io.caldelia.Util.AppSettings;

import java.util.List;

public class GenreAdapter extends ArrayAdapter<Genre> {

    static class ViewHolder {
        @BindView(R.id.trackImage) ImageView trackImage;
        @BindView(R.id.genreTitle) TextView genreTitle;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public GenreAdapter(Context context, List<Genre> genres) {
        // The layout resource id 0 is never inflated, because getView below inflates genre_item
        // itself.
        super(context, 0, genres);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Genre genre = getItem(position);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.genre_item, parent, false);
            holder = new ViewHolder(convertView);

            // The font is set only when a row is first created; recycled rows keep this typeface,
            // so rebinding does not load it again.
            holder.genreTitle.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    getContext().getString(R.string.FuturaStdCondensedLight)));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.genreTitle.setText(genre.genreTitle);

        // Non-pro users get the genre artwork loaded through Glide, with the placeholder shown
        // while it loads. Pro users get only the placeholder icon. Load errors on the first path
        // are printed and the row keeps its title.
        if (!AppSettings.getInstance().isProUser()) {
            try {
                Glide.with(getContext())
                        .load(genre.artworkUrl)
                        .placeholder(R.drawable.placeholder_icon)
                        .centerCrop()
                        .into(holder.trackImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Glide.with(getContext())
                    .load(R.drawable.placeholder_icon)
                    .into(holder.trackImage);
        }

        return convertView;
    }
}
