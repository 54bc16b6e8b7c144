/*
 * Lists LeaderboardUser rows from quiz_leaderboard_user, showing rank, name, username and a points
 * count that ticks up from zero, and hands a tapped user to a
 * LeaderboardFragment.OnItemClickListener. Each bind also fades the row in. Rows bound before the
 * list is first scrolled get a delay that grows with their position, giving a staggered entrance.
 * A scroll listener added when the adapter attaches switches that stagger off for good, after
 * which every bound row fades in after a fixed half-duration delay.
 */
package app.eltalin.pro.inc.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.quiz.LeaderboardFragment;
import app.eltalin.pro.inc.model.LeaderboardUser;

import java.text.NumberFormat;
import java.util.ArrayList;

public class LeaderboardAdapter extends RecyclerView.Adapter
{
    ArrayList<LeaderboardUser> users;
    LeaderboardFragment.OnItemClickListener listener;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        this.bindItem((LeaderboardViewHolder)holder, position);
    }

    public LeaderboardAdapter(ArrayList<LeaderboardUser> users, LeaderboardFragment.OnItemClickListener listener) {
        this.users = users;
        this.listener = listener;
    }

    public LeaderboardViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.quiz_leaderboard_user, parent, false);
        return new LeaderboardViewHolder(view);
    }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Any change of scroll state, including the first drag, clears animationEnabled; nothing
        // sets it back to true, so the stagger only applies to the initial fill.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                animationEnabled = false;
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        super.onAttachedToRecyclerView(recyclerView);
    }
    
    /**
     * Each bind sets a fresh click handler that reads holder.user at tap time, so a recycled row
     * reports the user it now shows.
     */
    public void bindItem(LeaderboardViewHolder holder, int position) {
        holder.user = users.get(position);
        final LeaderboardAdapter _this = this;
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _this.onItemClick(holder, view);
            }
        });

        holder.bind();

        animateItem(holder.view, position);
    }
   
    private void onItemClick(LeaderboardViewHolder holder, View view){
        listener.onItemClick(holder.user);
    }
   
    /**
     * Length in milliseconds of one fade, also the base for the stagger delays.
     */
    private long animationDuration = 500L;
    private boolean animationEnabled = true; 
  
    private void animateItem(View view, int position){
        
        // Disabled animation maps position to -1, which the +1 below turns into 0, so
        // isNotAnimated marks that case. With animation on, position 0 waits 1*500/3 = 166 ms and
        // position 2 waits 3*500/3 = 500 ms; with it off the delay is 500/2 = 250 ms.
        position = (animationEnabled) ? position : -1;
        boolean isNotAnimated = position == -1;

        position += 1;

        // The row starts fully transparent so it stays hidden during the start delay.
        view.setAlpha(0);
        AnimatorSet animatorSet = new AnimatorSet();
       
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(view, "alpha", 0, 0.5f, 1f);
        ObjectAnimator.ofFloat(view, "alpha", 0).start();
       
        animator3.setStartDelay(
                (isNotAnimated) ? animationDuration / 2 : (position * animationDuration) / 3);
        animator3.setDuration(animationDuration);

        animatorSet.play(animator3);

        animator3.start();
    }

    @Override
    public int getItemCount(){
        return this.users.size();
    }

    class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        LeaderboardUser user;
        View view;
        TextView position;
        TextView name;
        TextView username;
        TextView points;

        public LeaderboardViewHolder(View view){
            super(view);
            this.view = view;
            position = this.view.findViewById(R.id.position);
            name = this.view.findViewById(R.id.name);
            username = this.view.findViewById(R.id.username);
            points = this.view.findViewById(R.id.point);
        }

        public void bind(){
            position.setText(String.valueOf(user.getRank()));
            name.setText(user.getName());
            username.setText(user.getUsername());

            // Points animate as integers from 0 to the user's total over 300 ms, and each frame
            // goes through updatePoints.
            ValueAnimator animator = ValueAnimator.ofInt(0, user.getPoints());
            final LeaderboardViewHolder _this = this;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    _this.updatePoints(valueAnimator);
                }
            });
            animator.setDuration(300);
            animator.start();
        }

        private void updatePoints(ValueAnimator animation){
            // NumberFormat.getInstance formats with the default locale's digit grouping, e.g.
            // 12345 as 12,345 in an English locale.
            points.setText(NumberFormat.getInstance().format(animation.getAnimatedValue()));
        }
    }
}
