/*
 * Binds a list of Game objects to RecyclerView rows that show a title and a thumbnail. The adapter
 * keeps the list it is given, so later changes the owner makes to that list appear once the
 * adapter is notified. For each row, onBindViewHolder stores the game on the holder, calls bind
 * and sets a click handler that passes the holder's game to the listener. bind shows a bundled
 * console icon for console games. For every other game it loads the thumbnail URL through the
 * shared RequestManager image loader.
 */
package app.eltalin.pro.gamezone;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.gamezone.GameListFragment.OnGameClickListener;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.model.Game;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Game}.
 */
public class GameAdapter extends RecyclerView.Adapter<GameAdapter.GameViewHolder> {

    /**
     * This is the caller's list, not a copy, and it is indexed by adapter position.
     */
    private final List<Game> games;
    private final OnGameClickListener listener;

    public GameAdapter(List<Game> items, OnGameClickListener listener) {
        games = items;
        this.listener = listener;
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_gamelistitem, parent, false);
        return new GameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GameViewHolder holder, int position) {
        // game has to be set before bind, because bind reads it.
        holder.game = games.get(position);
        holder.bind();

        // The handler reads holder.game when the click happens, so it reports the game bound at
        // that moment, even after the holder has been reused.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Notify the click listener that a game has been selected.
                    listener.onGameClick(holder.game);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    /**
     * The holder is an inner class, so each holder keeps a reference to its adapter.
     */
    public class GameViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView titleView;
        public final ImageView thumbnailView;
        public Game game;

        public GameViewHolder(View view) {
            super(view);
            itemView = view;
            titleView = view.findViewById(R.id.title);
            thumbnailView = view.findViewById(R.id.thumbnail);
        }

        public void bind() {
            titleView.setText(game.getTitle());
            // The row's earlier image request is cancelled, so its late response can't land on
            // the game bound now.
            RequestManager.cancelImageRequest(thumbnailView);
            // The constant is on the left of equals, so a null type falls to the else branch and
            // loads a thumbnail.
            if (Game.TYPE_CONSOLE.equals(game.getType())) {
                Drawable drawable = AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_gaming_console);
                thumbnailView.setImageDrawable(drawable);
                Log.d("GAMING_LIST", game.getTitle());
            } else {
                Log.d("GAMING_LIST", game.getTitle() + game.getType());
                //load image from link
                thumbnailView.setTag(RequestManager.getInstance(itemView.getContext()).getImageLoader().get(game.getThumbnail(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader first calls this at once, with a null bitmap if the
                        // image is not cached. That null clears the recycled row's old image until
                        // the download calls back again.
                        thumbnailView.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed load is only logged. The row keeps whatever the image view
                        // already shows, which may be empty after the null first response.
                        Log.e("ImageError", "Unable to load thumbnail", error);
                    }
                }));
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }
}
