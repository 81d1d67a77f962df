/*
 * Shows ItemRadio rows with logo, name and category, and links each row to three actions. The star
 * toggles the station in the favorites database, a row tap hands the whole list to MainActivity
 * for playback and records the station in recents, and the overflow icon forwards to a listener
 * set by the host. Every position reads from arrayList, which addItem grows in place; data and
 * recents only hold database query results. The row-tap handler casts the Context to MainActivity,
 * so the adapter must be created with that activity as its context.
 */
package com.mitabex.radiotuner.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.models.ItemRadio;
import com.mitabex.radiotuner.utils.Constant;
import com.mitabex.radiotuner.utils.DatabaseHandler;
import com.mitabex.radiotuner.utils.RecentsDatabaseHandler;
import com.balysv.materialripple.MaterialRippleLayout;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class AdapterRadio extends RecyclerView.Adapter<AdapterRadio.MyViewHolder> {

    /**
     * Overwritten with the favorites lookup on each star tap; its contents are replaced, never
     * merged.
     */
    private ArrayList<ItemRadio> data;
    /**
     * Backing list for every position. It is the caller's list, shared by reference and mutated by
     * addItem.
     */
    private final ArrayList<ItemRadio> arrayList;
    private ArrayList<ItemRadio> recents;
    final DatabaseHandler databaseHandler;
    final MainActivity mainActivity;
    final RecentsDatabaseHandler recentsDatabaseHandler;
    /**
     * The only view type returned, so all rows share one layout and holders can be recycled across
     * any positions.
     */
    private static final int DATA_VIEW_TYPE = 0;
    private final Context context;
    private OnItemClickListener onItemOverflowClickListener;

    public AdapterRadio(Context context, ArrayList<ItemRadio> arrayList) {
        this.arrayList = arrayList;
        mainActivity = new MainActivity();
        this.context = context;
        databaseHandler = new DatabaseHandler(context);
        recentsDatabaseHandler = new RecentsDatabaseHandler(context);
    }



    /**
     * Appends to the shared list and redraws everything. An empty batch is ignored so no redraw
     * happens, and a null argument throws NullPointerException at size().
     */
    public void addItem(ArrayList<ItemRadio> data){
        if (data.size() != 0) {
            arrayList.addAll(data);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lsv_item_radio, parent, false);
        return new MyViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        final ItemRadio itemRadioAll = arrayList.get(position);
        holder.textView_radio.setText(itemRadioAll.getRadio_name());
        holder.textView_freq.setText(itemRadioAll.getCategory_name());
        // Rebuilt on every bind; it gives 8dp rounded corners, not a circle.
        Transformation transformation = new RoundedTransformationBuilder()
            .cornerRadiusDp( 8)
            .oval(false)
            .build();
        // The extension check picks between loading the URL and loading the bundled logo. For
        // example, a URL ending in logo.png maps to image/png, so it is loaded; a URL with no
        // known image extension always shows radio_logo.
        if (isImageFile(itemRadioAll.getRadio_image())) {
            // NO_CACHE skips the disk-cache lookup, so the image is fetched again. The placeholder
            // shows while loading, and radio_logo replaces it if the load fails.
            Picasso.get().load(itemRadioAll.getRadio_image()).networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_artwork).resizeDimen(R.dimen.img_row_radio, R.dimen.img_row_radio)
                    .centerCrop().transform(transformation).error(R.drawable.radio_logo)
                    .priority(Picasso.Priority.HIGH)
                    .into(holder.imageView);
        } else {
            Picasso.get().load(R.drawable.radio_logo).networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_artwork).resizeDimen(R.dimen.img_row_radio, R.dimen.img_row_radio)
                    .centerCrop().transform(transformation).priority(Picasso.Priority.HIGH)
                    .into(holder.imageView);
        }

        // The star state is read from the database at bind time, so a recycled row shows the state
        // of the station now bound to it.
        if (databaseHandler.checkFav(itemRadioAll.getRadio_id())){
            holder.img_favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled_two));
        }else {
            holder.img_favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_two));
        }

        holder.img_favorite.setOnClickListener(view -> {
            // The database is queried again at tap time instead of trusting the icon. An empty
            // result adds the station, and any row found removes it.
            data = databaseHandler.getFavRow(itemRadioAll.getRadio_id());
            // Both operands test for emptiness, so this branch runs only when no favorite row
            // exists for this id.
            if (data.size() == 0 | data.isEmpty()) {
                databaseHandler.AddtoFavorite(new ItemRadio(itemRadioAll.getRadio_id(), itemRadioAll.getRadio_name(), itemRadioAll.getRadio_image(), itemRadioAll.getRadio_url(), itemRadioAll.getCategory_name()));
                Toast.makeText(context, R.string.favorite_added, Toast.LENGTH_SHORT).show();
                holder.img_favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled_two));
            } else {
                databaseHandler.RemoveFav(new ItemRadio(itemRadioAll.getRadio_id()));
                Toast.makeText(context, R.string.favorite_removed, Toast.LENGTH_SHORT).show();
                holder.img_favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_two));
            }
        });

        // The player is shown first, then Constant.item_radio is replaced with this adapter's rows
        // in the same order before clickPlay receives the position. The station goes into recents
        // only when no recents row has its id, so repeat plays add no duplicates.
        holder.rl_home.setOnClickListener(v -> {
            ((MainActivity) context).displayradioplayer();
            Constant.item_radio.clear();
            Constant.item_radio.addAll(arrayList);
                ((MainActivity) context).clickPlay(position, true);
                String radio_id = itemRadioAll.getRadio_id();
                recents = recentsDatabaseHandler.getRecentsRow(radio_id);
                if (recents.size() == 0 | recents.isEmpty()) {
                    recentsDatabaseHandler.AddtoRecents(new ItemRadio(itemRadioAll.getRadio_id(), itemRadioAll.getRadio_name(), itemRadioAll.getRadio_image(), itemRadioAll.getRadio_url(), itemRadioAll.getCategory_name()));
                }
        });

        // The null check lets the adapter run without a host listener; overflow taps then do
        // nothing.
        holder.img_overflow.setOnClickListener(view -> {
            if (onItemOverflowClickListener != null) {
                onItemOverflowClickListener.onItemClick(view, itemRadioAll, position);
            }
        });
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView_radio;
        public final TextView textView_freq;
        public final ImageView imageView;
        public final ImageView img_favorite;
        public final MaterialRippleLayout rl_home;
        public final ImageView img_overflow;

        private MyViewHolder(View itemView) {
            super(itemView);

            rl_home = itemView.findViewById(R.id.ripple);
            textView_radio =  itemView.findViewById(R.id.row_label);
            textView_freq =  itemView.findViewById(R.id.row_category);
            imageView =  itemView.findViewById(R.id.row_logo);
            img_favorite = itemView.findViewById(R.id.star);
            img_overflow = itemView.findViewById(R.id.overflow);
         }
    }

    /**
     * Guesses the type only from the URL's extension through MimeTypeMap, without any network
     * request. For example, a path ending in .png gives png, then image/png, then true; an
     * extension with no known mapping gives null and false.
     */
    public static boolean isImageFile(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null && mimeType.startsWith("image/");
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return DATA_VIEW_TYPE;
    }

    public void setOnItemOverflowClickListener(OnItemClickListener onItemOverflowClickListener) {
        this.onItemOverflowClickListener = onItemOverflowClickListener;
    }

    /**
     * Receives the tapped view (usable as a popup anchor), the bound item and its position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, ItemRadio obj, int position);
    }

}
