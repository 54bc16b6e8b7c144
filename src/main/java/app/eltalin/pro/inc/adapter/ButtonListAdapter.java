/*
 * Shows a list of ButtonItem rows, each inflated from layout_button_with_description with a
 * thumbnail, title and subtitle, and reports taps to an EarnCoinFragment.OnItemClickListener.
 * RecyclerView calls onCreateViewHolder and onBindViewHolder, which forward to inflateViewHolder
 * and bindButton. Binding stores the item on the holder, fills its views and sets a click handler
 * that passes that item to the listener. The adapter reads the list it was handed by reference, so
 * getItemCount and binding see whatever that list holds at call time.
 */
package app.eltalin.pro.inc.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.fragments.EarnCoinFragment;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.model.ButtonItem;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class ButtonListAdapter extends RecyclerView.Adapter
{
    ArrayList<ButtonItem> items;
    EarnCoinFragment.OnItemClickListener listener;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder creates every holder this adapter receives,
        // whatever the view type.
        this.bindButton((ButtonViewHolder)holder, position);
    }

    public ButtonListAdapter(ArrayList<ButtonItem> items, EarnCoinFragment.OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public ButtonViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_button_with_description, parent, false);
        return new ButtonViewHolder(view);
    }

    public void bindButton(ButtonViewHolder holder, int position){
        // The holder's item is replaced on every bind, so a recycled row's click reports the item
        // it now shows.
        holder.item = items.get(position);
        holder.bind();

        final ButtonListAdapter _this = this;
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _this.onItemClick(holder, view);
            }
        });
    }

    /**
     * The view argument is not used; only the holder's current item goes to the listener.
     */
    private void onItemClick(ButtonViewHolder holder, View view){
        listener.click(holder.item);
    }

    @Override
    public int getItemCount(){
        return this.items.size();
    }

    class ButtonViewHolder extends RecyclerView.ViewHolder {

        public ButtonItem item;
        public View view;
        ImageView thumbnail;
        TextView title;
        TextView subtitle;

        public ButtonViewHolder(View view){
            super(view);
            this.view = view;
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }

        public void bind(){
            title.setText(item.getTitle());
            subtitle.setText(item.getSubtitle());

            RequestManager
                    .getInstance(view.getContext())
                    .getImageLoader()
                    .get(item.getImage(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley's ImageLoader first calls onResponse at once, with a null
                            // bitmap when the image is not cached, which blanks the thumbnail
                            // until the loaded bitmap arrives in a second call.
                            thumbnail.setImageBitmap(response.getBitmap());
                        }

                        // Errors are ignored, leaving the thumbnail as the immediate response set
                        // it.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
        }
    }
}
