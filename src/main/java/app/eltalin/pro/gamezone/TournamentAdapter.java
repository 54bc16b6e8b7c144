/*
 * Binds Tournament objects to RecyclerView card rows. Each row shows a thumbnail, a title,
 * participation, start and action texts, a participation bar animated up from zero, and an action
 * card coloured by whether the action is disabled. The adapter keeps the list it is given. A row
 * click passes the holder's current tournament to the listener if there is one.
 */
package app.eltalin.pro.gamezone;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.gamezone.TournamentListFragment.OnTournamentClickListener;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.model.Tournament;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Tournament}.
 */
public class TournamentAdapter extends RecyclerView.Adapter<TournamentAdapter.TournamentViewHolder> {

    private final ArrayList<Tournament> tournaments;
    private final OnTournamentClickListener listener;

    public TournamentAdapter(ArrayList<Tournament> items, OnTournamentClickListener listener) {
        tournaments = items;
        this.listener = listener;
    }

    @Override
    public TournamentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_tournament, parent, false);
        return new TournamentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TournamentViewHolder holder, int position) {
        // tournament has to be set before bind, because bind reads every field from it.
        holder.tournament = tournaments.get(position);
        holder.bind();

        // The click reads holder.tournament at click time, so a reused holder reports its current
        // tournament.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Notify the click listener that a tournament has been selected.
                    listener.onTournamentClick(holder.tournament);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tournaments.size();
    }

    public class TournamentViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView titleView, participationText, startText, actionButtonText;
        public final ImageView thumbnailView;
        public final MaterialCardView actionButton;
        public final ProgressBar participationProgressBar;
        public Tournament tournament;

        public TournamentViewHolder(View view) {
            super(view);
            itemView = view;
            actionButton = view.findViewById(R.id.actionBtn);
            thumbnailView = view.findViewById(R.id.thumbnail);
            titleView = view.findViewById(R.id.title);
            participationText = view.findViewById(R.id.participationText);
            startText = view.findViewById(R.id.startText);
            actionButtonText = view.findViewById(R.id.actionBtnText);
            participationProgressBar = view.findViewById(R.id.participationProgressBar);
        }

        public void bind() {
            // The row's earlier image request is cancelled, so its late response can't land on
            // the tournament bound now.
            RequestManager.cancelImageRequest(thumbnailView);
            // The loader's container is stored as the tag of the view that cancelImageRequest
            // receives on the next bind.
            thumbnailView.setTag(RequestManager.getInstance(itemView.getContext()).getImageLoader().get(tournament.getThumbnail(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's first, immediate call can carry a null bitmap, which clears the
                    // reused row's previous thumbnail.
                    thumbnailView.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }));
            titleView.setText(tournament.getTitle());
            participationText.setText(tournament.getParticipationText());
            startText.setText(tournament.getStartText());
            actionButtonText.setText(tournament.getActionText());
            // Both counts arrive as strings and go through Integer.parseInt, so a null or
            // non-numeric value throws NumberFormatException during the bind.
            participationProgressBar.setMax(Integer.parseInt(tournament.getMaxParticipants()));
            // Over 1000 ms the bar climbs from 0 to the participant count. For example, 40
            // participants with a maximum of 100 ends at 40%. ProgressBar clamps values above the
            // maximum.
            ValueAnimator animator = ValueAnimator.ofInt(0, Integer.parseInt(tournament.getParticipants()));
            animator.setDuration(1000);
            animator.addUpdateListener(animation -> updateProgress(animation));
            animator.start();

            // A recycled holder gets the enabled colour back for an enabled tournament.
            if (tournament.isActionDisabled()) {
                actionButton.setCardBackgroundColor(itemView.getContext().getResources().getColor(R.color.colorMuted));
            } else {
                actionButton.setCardBackgroundColor(itemView.getContext().getResources().getColor(R.color.colorPrimary));
            }
        }

        private void updateProgress(ValueAnimator animation) {
            // The animated value is an Integer, so toString followed by parseInt gives back the
            // same int.
            participationProgressBar.setProgress(Integer.parseInt(animation.getAnimatedValue().toString()));
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }

}
