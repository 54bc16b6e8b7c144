/*
 * Renders one quiz or poll answer as a card whose progress bar fills with the answer's vote count.
 * The XML constructors read the quiz_answer attributes, then initViews inflates the layout and
 * replays each field through its setter; the code-only constructor replays the defaults. The
 * selected, correct and incorrect setters each build a fresh progress drawable and install it, so
 * whichever runs last decides the colors. initViews calls them in that order, and callers need the
 * same order for a correct or wrong highlight to survive. setTotal sets the bar's maximum, and
 * setVoted fills the bar with a short count-up, but only while the card is selected.
 */
package app.eltalin.pro.inc.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;

import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;

public class quiz_answer extends MaterialCardView {

    ProgressBar progressBar;
    Context context;
    String text;
    /**
     * The selection is kept in this field rather than in the View's own selected state, because
     * isSelected and setSelected are overridden to use it.
     */
    boolean selected;
    boolean correct;
    private boolean incorrect;
    int total;
    int voted;

    TextView textView;
    TextView countView;

    public quiz_answer(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public quiz_answer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
    }

    public quiz_answer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // Null or empty text leaves the previous text in place. Other text is parsed as HTML by
        // AppUtils.fromHtmlText.
        if (!TextUtils.isEmpty(text)){
            textView.setText(AppUtils.fromHtmlText(text));
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        // A fresh, mutated LayerDrawable is loaded on each call, so other cards keep their look.
        // Edits take effect only through setProgressDrawable below.
        LayerDrawable progressBarDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.progress_bar_quiz_answer).mutate();
        GradientDrawable backgroundDrawable = (GradientDrawable) progressBarDrawable.findDrawableByLayerId(android.R.id.background);
        Drawable progressDrawable = progressBarDrawable.findDrawableByLayerId(android.R.id.progress);

        // An unselected card hides the count, centers the text and uses a darker border. A
        // selected card shows the count beside start-aligned text. Both cases tint the progress
        // layer the same muted color.
        if(!selected) {
            countView.setVisibility(GONE);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            backgroundDrawable.setColor(getResources().getColor(R.color.colorWhite));
            backgroundDrawable.setStroke((int) getResources().getDimension(R.dimen.dp1), getResources().getColor(R.color.GradientPrimaryDark));
            progressDrawable.setColorFilter(getResources().getColor(R.color.colorMutedSemiLight), PorterDuff.Mode.SRC_IN);

        } else {
            backgroundDrawable.setColor(getResources().getColor(R.color.colorWhite));
            backgroundDrawable.setStroke((int) getResources().getDimension(R.dimen.dp1), getResources().getColor(R.color.colorMutedSemiLight));
            progressDrawable.setColorFilter(getResources().getColor(R.color.colorMutedSemiLight), PorterDuff.Mode.SRC_IN);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            countView.setVisibility(VISIBLE);
        }

        // Installing this drawable and resetting the text colors undoes any earlier setCorrect or
        // setIncorrect look, so those setters must be called after this one.
        progressBar.setProgressDrawable(progressBarDrawable);
        textView.setTextColor(getResources().getColor(R.color.colorMutedDark));
        countView.setTextColor(getResources().getColor(R.color.colorMutedDark));
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
        // Passing false only records the flag. The look set by an earlier call stays until another
        // setter replaces the drawable.
        if(correct) {
            LayerDrawable progressBarDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.progress_bar_quiz_answer).mutate();
            GradientDrawable backgroundDrawable = (GradientDrawable) progressBarDrawable.findDrawableByLayerId(android.R.id.background);
            backgroundDrawable.setColor(getResources().getColor(R.color.colorSuccessLight));
            backgroundDrawable.setStroke((int) getResources().getDimension(R.dimen.dp1), getResources().getColor(R.color.colorSuccessLight));
            progressBarDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(getResources().getColor(R.color.colorSuccess), PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(progressBarDrawable);
            textView.setTextColor(getResources().getColor(R.color.colorWhite));
            countView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    public void setIncorrect(boolean incorrect) {
        this.incorrect = incorrect;
        // Takes the same steps as setCorrect but with error colors. When both flags are true,
        // initViews calls this setter last, so the wrong-answer look wins.
        if(incorrect) {
            LayerDrawable progressBarDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.progress_bar_quiz_answer).mutate();
            GradientDrawable backgroundDrawable = (GradientDrawable) progressBarDrawable.findDrawableByLayerId(android.R.id.background);
            backgroundDrawable.setColor(getResources().getColor(R.color.colorHeart));
            backgroundDrawable.setStroke((int) getResources().getDimension(R.dimen.dp1), getResources().getColor(R.color.colorHeart));
            progressBarDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(getResources().getColor(R.color.colorError), PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(progressBarDrawable);
            textView.setTextColor(getResources().getColor(R.color.colorWhite));
            countView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
        // Set the maximum before calling setVoted, because ProgressBar clamps progress to its
        // range. With a maximum of 0, which the default total gives, any vote count shows an empty
        // bar.
        progressBar.setMax(total);
    }

    public int getVoted() {
        return voted;
    }

    public void setVoted(int voted) {
        this.voted = voted;
        countView.setText(String.valueOf(voted));
        // An unselected card only stores the count, whose view is hidden, and the bar keeps its
        // previous progress. A selected card jumps to the final value, then animates from 0 to
        // voted in 300 ms. For example, voted 10 with total 40 ends a quarter full.
        if(selected){
            progressBar.setProgress(voted);
            ValueAnimator countAnimator = ValueAnimator.ofInt(0, voted);
            countAnimator.addUpdateListener(animation -> animateCount(animation));
            countAnimator.setDuration(300);
            countAnimator.start();
        }
    }

    private void animateCount(final ValueAnimator valueAnimator) {
        countView.setText(NumberFormat.getInstance().format(valueAnimator.getAnimatedValue()));
        // The animated value is an Integer because the animator was built with ofInt, so the cast
        // is exact.
        progressBar.setProgress((int)valueAnimator.getAnimatedValue());
    }

    void initViews() {
        inflate(context, R.layout.layout_quiz_answer_selected, this);
        progressBar = findViewById(R.id.progressBar);
        textView = findViewById(R.id.text);
        countView = findViewById(R.id.count);

        // The views exist by now, so each setter can write to them. selected comes before correct
        // and incorrect so that their colors are not overwritten, and total comes before voted so
        // that progress is clamped to the right maximum.
        setText(text);
        setSelected(selected);
        setCorrect(correct);
        setIncorrect(incorrect);
        setTotal(total);
        setVoted(voted);
    }

    void readAttributes(AttributeSet attrs) {
        // The defaults are text null, nothing selected or marked, and total and voted 0. recycle
        // in finally releases the array even if a read fails.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.quiz_answer);

        try {
            text = a.getString(R.styleable.quiz_answer_text);
            selected = a.getBoolean(R.styleable.quiz_answer_selected, false);
            correct = a.getBoolean(R.styleable.quiz_answer_correct, false);
            incorrect = a.getBoolean(R.styleable.quiz_answer_incorrect, false);
            total = a.getInteger(R.styleable.quiz_answer_total, 0);
            voted = a.getInteger(R.styleable.quiz_answer_voted, 0);

        } finally {
            a.recycle();
        }

        initViews();
    }

}
