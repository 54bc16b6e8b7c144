/*
 * Shows the answers of a quiz question as quiz_answer views built in code rather than inflated,
 * each stretched to the parent's width. Binding pushes the shared total into the view, then the
 * answer's text, selection, correct and incorrect flags and pick count. A tap reports the row
 * position to a QuizPlayActivity.AnswerListener. Unselected answers fade in with the same
 * staggered scheme as the leaderboard, which is switched off once the list is scrolled.
 */
package app.eltalin.pro.inc.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.QuizPlayActivity;
import app.eltalin.pro.inc.layout.quiz_answer;
import app.eltalin.pro.inc.model.AnswerModel;

import java.util.ArrayList;

public class QuizAnswerAdapter extends RecyclerView.Adapter {
   
    ArrayList<AnswerModel> answers;
    QuizPlayActivity.AnswerListener listener;
    /**
     * Shared by every row; setTotal changes only rows bound afterwards, since existing views
     * received the old value in bindAnswer.
     */
    private int total;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        this.bindAnswer((QuizAnswerViewHolder)holder, position);
    }

    public QuizAnswerAdapter(ArrayList<AnswerModel> answers, QuizPlayActivity.AnswerListener listener, int total) {
        this.listener = listener;
        this.answers = answers;
        this.total = total;
    }

    public void setTotal(int total){
        this.total = total;
    }

    public QuizAnswerViewHolder inflateViewHolder(ViewGroup parent, int viewType){

        quiz_answer answer = new quiz_answer(parent.getContext());
        answer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return new QuizAnswerViewHolder(answer);
    }

    /**
     * position is captured at bind time, so the listener receives the index this row had when it
     * was last bound.
     */
    public void bindAnswer(QuizAnswerViewHolder holder, final int position){
        holder.answer = answers.get(position);
        holder.view.setTotal(this.total);
        holder.bind();

        final QuizAnswerAdapter _this = this;
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _this.onAnswerClick(position, view);
            }
        });
        
        // Selected answers skip the fade, so rebinding a row after it is picked does not make it
        // drop to transparent and fade back in.
        if(!holder.answer.isSelected()){
            animateItem(holder.view, position);
        }
    }
   
    private void onAnswerClick(int pos, View view){
        listener.onAnswerSelected(pos);
    }

    @Override
    public int getItemCount(){
        return this.answers.size();
    }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Cleared by any scroll state change and never set back, so later binds use the
                // fixed 250 ms delay.
                animationEnabled = false;
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        super.onAttachedToRecyclerView(recyclerView);
    }
   
    private long animationDuration = 500L;
    private boolean animationEnabled = true; 
  
    private void animateItem(View view, int position){
        
        // As in the leaderboard: with animation on, position 1 waits 2*500/3 = 333 ms; with it
        // off, position becomes -1, then 0, and the delay is 500/2 = 250 ms.
        position = (animationEnabled) ? position : -1;
        boolean isNotAnimated = position == -1;

        position += 1;

        view.setAlpha(0);
        AnimatorSet animatorSet = new AnimatorSet();
       
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(view, "alpha", 0, 0.5f, 1f);
        ObjectAnimator.ofFloat(view, "alpha", 0).start();
       
        animator3.setStartDelay(
                (isNotAnimated) ? animationDuration / 2 : (position * animationDuration) / 3);
        // The fade length is a literal 500 here, equal to animationDuration but not tied to it.
        animator3.setDuration(500);

        animatorSet.play(animator3);

        animator3.start();
    }

    public class QuizAnswerViewHolder extends RecyclerView.ViewHolder {

        AnswerModel answer;
        quiz_answer view;

        public QuizAnswerViewHolder(View view){
            super(view);
            this.view = (quiz_answer)view;
        }

        public void bind(){
            this.view.setText(this.answer.getText());
            this.view.setSelected(this.answer.isSelected());
            this.view.setCorrect(this.answer.isCorrect());
            this.view.setIncorrect(this.answer.isIncorrect());
            this.view.setVoted(this.answer.getPicks());
        }
    }
}
