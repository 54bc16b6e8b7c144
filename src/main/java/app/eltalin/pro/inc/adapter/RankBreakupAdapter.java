/*
 * Lists a prize breakup, one row per RankBreakup showing its rank and payout text after
 * AppUtils.fromHtmlText. A coin icon is added before the payout unless the prize type is 1.
 * onBindViewHolder routes through bindItem, which stores the entry on the holder before bind reads
 * it.
 */
package app.eltalin.pro.inc.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.model.RankBreakup;

import java.util.ArrayList;

public class RankBreakupAdapter extends RecyclerView.Adapter<RankBreakupAdapter.RankViewHolder> {

    /**
     * Held by reference as passed in. Its size is the row count, and bindItem reads it by
     * position.
     */
    private ArrayList<RankBreakup> rankItems;

    @NonNull
    @Override
    public RankViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RankViewHolder holder, int position) {
        bindItem(holder, position);
    }

    class RankViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set by bindItem just before bind and read only by bind.
         */
        RankBreakup item;

        View itemView;
        TextView rankView;
        TextView payoutView;

        public RankViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            rankView = this.itemView.findViewById(R.id.rank);
            payoutView = this.itemView.findViewById(R.id.payout);
        }

        public void bind() {

            // Both texts and the icon are set on every bind, so a recycled row never shows the
            // previous entry's values.
            rankView.setText(AppUtils.fromHtmlText(item.getRank()));
            payoutView.setText(AppUtils.fromHtmlText(item.getPayout()));

            // Any prize type other than 1 gets the coin icon before the payout, and type 1 none.
            // This is the same rule the quiz rows use for their coin icon.
            if (item.getPrizeType() != 1)
                payoutView.setCompoundDrawablesRelativeWithIntrinsicBounds(itemView.getContext().getResources().getDrawable(R.drawable.ic_coins), null, null, null);
            else
                payoutView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    public RankBreakupAdapter(ArrayList<RankBreakup> rankItems) {
        this.rankItems = rankItems;
    }

    public RankViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, because the RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_rank_breakup, parent, false);

        return new RankViewHolder(view);
    }

    public void bindItem(RankViewHolder holder, int position) {
        holder.item = rankItems.get(position);

        holder.bind();
    }

    @Override
    public int getItemCount() {
        return rankItems.size();
    }


}
