/*
 * Shows Offer boxes from layout_offer_box with a thumbnail, title and payout, and sets no click
 * handlers. Binding stores the offer on the holder, and the holder fills its own views. Before it
 * issues a new image request, it cancels the one the same ImageView started earlier.
 */
package app.eltalin.pro.inc.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.model.Offer;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class OfferBoxAdapter extends RecyclerView.Adapter
{
    /**
     * Held by reference and read on every bind and count, so it must stay in step with what the
     * RecyclerView was last told about its contents.
     */
    ArrayList<Offer> offers;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast is valid because inflateViewHolder creates every holder this adapter gets.
        this.bindOffer((OfferBoxViewHolder)holder, position);
    }

    public OfferBoxAdapter(ArrayList<Offer> offers) {
        this.offers = offers;
    }

    public OfferBoxViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_offer_box, parent, false);
        return new OfferBoxViewHolder(view);
    }

    public void bindOffer(OfferBoxViewHolder holder, int position){
        holder.offer = offers.get(position);
        holder.bind();
    }

    @Override
    public int getItemCount(){
        return this.offers.size();
    }

    class OfferBoxViewHolder extends RecyclerView.ViewHolder {

        Offer offer;
        View view;
        ImageView thumbnail;
        TextView title;
        TextView payout;

        public OfferBoxViewHolder(View view){
            super(view);
            this.view = view;
            thumbnail = this.view.findViewById(R.id.thumbnail);
            title = this.view.findViewById(R.id.title);
            payout = this.view.findViewById(R.id.payout);
        }

        /**
         * Title and payout are set from the offer, and cleared when it has none, so a recycled
         * holder shows nothing of the previous offer.
         */
        public void bind(){
            // Load icon image; the holder's earlier request is cancelled, so its late response
            // can't land on the offer bound now.
            RequestManager.cancelImageRequest(thumbnail);
            // The ImageContainer returned by get is stored as the thumbnail's tag, pairing the
            // view with its running request for the cancel call on the next bind.
            thumbnail.setTag(RequestManager.getInstance(this.view.getContext())
                    .getImageLoader()
                    .get(this.offer.getThumbnail(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // The first, immediate call may carry a null bitmap when the image is
                            // not cached, blanking the thumbnail until the real bitmap arrives.
                            OfferBoxViewHolder.this.thumbnail.setImageBitmap(response.getBitmap());
                        }

                        // A failed load leaves the thumbnail as the immediate response set it.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }));

            // Set title
            if(!TextUtils.isEmpty(this.offer.getTitle())){
                this.title.setText(AppUtils.fromHtmlText(this.offer.getTitle()));
            } else {
                this.title.setText("");
            }

            // Payout if available
            if(!TextUtils.isEmpty(this.offer.getPayout())){
                payout.setText(AppUtils.fromHtmlText(this.offer.getPayout()));
            } else {
                payout.setText("");
            }
        }
    }
}
