/*
 * Shows Offer rows from offer_list_item with thumbnail, intro, title, action text and an optional
 * payout, and opens OfferActivity for the tapped offer. All binding happens in bindOffer on the
 * adapter side; the holder only finds its views and forwards setOnClickListener to its root. The
 * context given to the constructor is used both to load images and to start the activity, which
 * carries the offer as the offer extra.
 */
package app.eltalin.pro.inc.adapter;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.OfferActivity;
import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.model.Offer;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class OfferListAdapter extends RecyclerView.Adapter {

    List<Offer> offers;
    /**
     * Kept for the adapter's lifetime and used from click handlers, instead of taking a context
     * from the parent view.
     */
    private Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        this.bindOffer((OfferViewHolder)holder, position);
    }

    public OfferListAdapter(Context context, List<Offer> offers){
        this.offers = offers;
        this.context = context;
    }

    @Override
    public int getItemCount(){
        return this.offers.size();
    }

    /**
     * The click handler closes over the offer fetched here, so each bind replaces it and a
     * recycled row opens the offer it now shows.
     */
    public void bindOffer(final OfferViewHolder holder, int position){
        final Offer offer = this.offers.get(position);

        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent offerIntent = new Intent(context, OfferActivity.class);
                // Passing the object as an extra compiles only because Offer is Serializable or
                // Parcelable.
                offerIntent.putExtra("offer", offer);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK; with the flag set the call works for either kind of
                // context.
                offerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

                    // We need bitmap (even if it is empty)
                    Bitmap targetBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    // The bitmap matches the tapped row's size and is filled with one solid color,
                    // so the new screen grows out of a plain block covering the row.
                    targetBitmap.eraseColor( Color.parseColor("#308cf8") );

                    // The scale-up starts at offset 0,0, the row's top-left corner; the version
                    // check above limits it to Lollipop and later, and earlier versions start
                    // without options.
                    ActivityOptions options
                            = ActivityOptions.makeThumbnailScaleUpAnimation(view,
                                    targetBitmap, 0, 0);
                    Bundle bundle = options.toBundle();
                    context.startActivity(offerIntent, bundle);
                } else {
                    context.startActivity(offerIntent);
                }
            }
        });

        // The holder's earlier image request is cancelled, so its late response can't land on the
        // offer bound now.
        RequestManager.cancelImageRequest(holder.thumbnail);
        holder.thumbnail.setTag(RequestManager.getInstance(context).getImageLoader().get(offer.getThumbnail(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A null bitmap in Volley's immediate response blanks the thumbnail until the
                // loaded image arrives.
                holder.thumbnail.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }));

        holder.intro.setText(AppUtils.fromHtmlText(offer.getIntro()));
        holder.title.setText(AppUtils.fromHtmlText(offer.getTitle()));

        // Button text is set as is, unlike intro, title and payout, which go through
        // AppUtils.fromHtmlText.
        holder.actionButton.setText(offer.getButtonText());

        String payout = offer.getPayout();
        // An empty payout hides the field; a payout shows it again on a recycled holder.
        if(TextUtils.isEmpty(payout)){
            holder.payout.setVisibility(View.GONE);
        } else {
            holder.payout.setVisibility(View.VISIBLE);
            holder.payout.setText(AppUtils.fromHtmlText(offer.getPayout()));
        }
    }

    public OfferViewHolder inflateViewHolder(ViewGroup parent, int viewType){

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.offer_list_item, parent, false);
        return new OfferViewHolder(view);
    }

    /**
     * Static, so it holds no reference to the adapter; its private fields are still readable by
     * the adapter as the enclosing class.
     */
    public static class OfferViewHolder extends RecyclerView.ViewHolder {

        private View view;
        private ImageView thumbnail;
        private TextView title;
        private TextView payout;
        private TextView actionButton;
        private TextView intro;

        public OfferViewHolder(View view){
            super(view);

            this.view = view;
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
            payout = view.findViewById(R.id.payout);
            actionButton = view.findViewById(R.id.actionBtn);
            intro = view.findViewById(R.id.intro);
        }

        public void setOnClickListener(View.OnClickListener listener){
            this.view.setOnClickListener(listener);
        }
    }
}
