/*
 * Shows quizzes in a RecyclerView, one card per Quiz. Each card has a title, an entry fee, a prize
 * that counts up, a live countdown to the quiz's end time and a thumbnail fetched through the
 * app's Volley image loader. onBindViewHolder hands off to bindItem, which stores the quiz on the
 * holder, calls bind to fill the card and start the countdown, wires the participate and ranking
 * buttons to the listener, and plays a scale-in animation. Each holder keeps its own
 * CountDownTimer and cancels it before starting a new one, so a recycled row counts down only for
 * the quiz bound last.
 */
package app.eltalin.pro.inc.adapter;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.gamezone.QuizFragment.OnQuizClickListener;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.layout.buttonWithTopIcon;
import app.eltalin.pro.inc.model.Quiz;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.concurrent.TimeUnit;

public class QuizRowAdapter extends RecyclerView.Adapter<QuizRowAdapter.QuizViewHolder> {

    /**
     * Held by reference, as passed to the constructor. getItemCount and bindItem read it directly,
     * so row positions follow this list's current order and size.
     */
    ArrayList<Quiz> items;
    /**
     * Receives participate and ranking taps from the click lambdas set in bindItem, so it must be
     * non-null before any button is tapped.
     */
    OnQuizClickListener listener;

    @NonNull
    @Override
    public QuizViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull QuizViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public class QuizViewHolder extends RecyclerView.ViewHolder {

        /**
         * The quiz currently shown by this row. bindItem sets it before calling bind, and bind,
         * the countdown, the prize animator and both click handlers all read it.
         */
        Quiz item;

        View itemView;
        TextView titleView;
        TextView entryFeeView;
        TextView prizeView;
        TextView liveTextView;
        ImageView thumbnailView;
        LinearLayout cardLayout;
        MaterialCardView participateButton;
        buttonWithTopIcon rankingButton;

        /**
         * Captions placed beside the countdown numbers. The day case puts a comma between its two
         * units instead of separatorText.
         */
        String dayLabel = "Day";
        String hourLabel = "Hour";
        String minuteLabel = "Minute";
        String secondLabel = "Second";
        String separatorText = ":";

        TextView timeFirstUnitView;
        TextView timeSecondUnitView;
        TextView timeFirstLabelView;
        TextView timeSecondLabelView;
        TextView timeSeparatorView;
        /**
         * Timer for the quiz bound now, kept on the holder so that the next bind can cancel it
         * before starting another.
         */
        CountDownTimer countdown;

        public QuizViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            thumbnailView = this.itemView.findViewById(R.id.thumbnail);
            titleView = this.itemView.findViewById(R.id.title);
            entryFeeView = this.itemView.findViewById(R.id.entreeFee);
            prizeView = this.itemView.findViewById(R.id.prize);
            liveTextView = this.itemView.findViewById(R.id.liveText);
            cardLayout = this.itemView.findViewById(R.id.quiz_card_layout);
            participateButton = this.itemView.findViewById(R.id.participateBtn);
            rankingButton = (buttonWithTopIcon) this.itemView.findViewById(R.id.rankingBtn);

            timeFirstUnitView = this.itemView.findViewById(R.id.timeLeftFirstUnit);
            timeSecondUnitView = this.itemView.findViewById(R.id.timeLeftSecondUnit);
            timeFirstLabelView = this.itemView.findViewById(R.id.timeLeftFirstLabel);
            timeSecondLabelView = this.itemView.findViewById(R.id.timeLeftSecondLabel);
            timeSeparatorView = this.itemView.findViewById(R.id.timeLeftSeparator);
        }

        /**
         * Counts down from now to item.getEndTime(), both taken as seconds since the epoch, and
         * updates the time views once a second.
         */
        private void startCountdown() {
            // Divided down to seconds to match the unit of getEndTime.
            long now = System.currentTimeMillis() / 1000;
            long countDiff = item.getEndTime() - now;

            // If the end time has already passed, the duration is zero or negative and the timer
            // finishes at once, hiding the row. The countdown of the quiz bound before stops, and
            // the row shows again for a quiz still running.
            if (countdown != null) {
                countdown.cancel();
            }
            itemView.setVisibility(View.VISIBLE);
            // The remaining seconds go back to milliseconds for the timer, with one tick every
            // 1000 ms.
            countdown = new CountDownTimer(countDiff * 1000, 1000) {

                public void onTick(long millisUntilFinished) {

                    // Splits the remaining time into units. For 90061000 ms, which is 90061 s:
                    // secs = 90061 % 60 = 1, mins = 1501 % 60 = 1, hrs = 25 % 24 = 1 and days = 1.
                    int secs = (int) (millisUntilFinished / 1000) % 60;
                    int mins = ((int) ((millisUntilFinished / (1000 * 60)) % 60));
                    int hrs = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
                    int days = (int) TimeUnit.DAYS.convert(millisUntilFinished, TimeUnit.MILLISECONDS);

                    // Show the two largest non-zero units of the remaining time
                    if (days > 0) {
                        timeFirstUnitView.setText("" + days);
                        timeFirstLabelView.setText(dayLabel);
                        timeSecondUnitView.setText("" + hrs);
                        timeSecondLabelView.setText(hourLabel);
                        timeSeparatorView.setText(",");
                    } else if (hrs > 0) {
                        timeFirstLabelView.setText(hourLabel);
                        timeFirstUnitView.setText("" + hrs);
                        timeSecondUnitView.setText("" + mins);
                        timeSecondLabelView.setText(minuteLabel);
                        timeSeparatorView.setText(separatorText);
                    } else if (mins > 0) {
                        timeFirstLabelView.setText(minuteLabel);
                        timeFirstUnitView.setText("" + mins);
                        timeSecondUnitView.setText("" + secs);
                        timeSecondLabelView.setText(secondLabel);
                        timeSeparatorView.setText(separatorText);
                    } else {
                        timeFirstLabelView.setText(secondLabel);
                        timeFirstUnitView.setText("" + secs);
                        timeSecondUnitView.setText("");
                        timeSecondLabelView.setText("");
                        timeSeparatorView.setText("");
                    }

                }

                public void onFinish() {
                    // The row stays hidden until a later bind of this holder runs startCountdown
                    // and makes it visible again.
                    itemView.setVisibility(View.GONE);
                }
            }.start();
        }


        /**
         * Fills the card from item, so it must run after item is set, as bindItem does.
         */
        public void bind() {
            titleView.setText(item.getTitle());
            entryFeeView.setText("" + item.getEntryFee());

            // Mutated, so each row's border colour is its own.
            LayerDrawable ld = (LayerDrawable) cardLayout.getContext().getResources().getDrawable(R.drawable.quiz_card_background).mutate();
            GradientDrawable background = (GradientDrawable) ld.findDrawableByLayerId(R.id.background);
            // A quiz the user has already entered, meaning an entry count above zero, hides the
            // participate button and uses orange for both the prize text and the card border. Any
            // other quiz shows the button and uses GradientPrimaryDark.
            if (!TextUtils.isEmpty(String.valueOf(item.getUserEntries())) && item.getUserEntries() > 0) {
                participateButton.setVisibility(View.GONE);
                prizeView.setTextColor(prizeView.getContext().getResources().getColor(R.color.colorOrange));
                // The border width is the buttonBorderWith dimension, already in pixels.
                background.setStroke((int) cardLayout.getContext().getResources().getDimension(R.dimen.buttonBorderWith), cardLayout.getResources().getColor(R.color.colorOrange));
            } else {
                prizeView.setTextColor(prizeView.getContext().getResources().getColor(R.color.GradientPrimaryDark));
                participateButton.setVisibility(View.VISIBLE);
                background.setStroke((int) cardLayout.getContext().getResources().getDimension(R.dimen.buttonBorderWith), cardLayout.getResources().getColor(R.color.GradientPrimaryDark));
            }

            // Set after the stroke is chosen so that the card shows this row's border colour.
            cardLayout.setBackground(ld);

            // Prize type 1 gets no icon because updatePrize formats it as currency. Any other type
            // gets the coin icon at the start of the prize text.
            if (item.getPrizeType() != 1)
                prizeView.setCompoundDrawablesRelativeWithIntrinsicBounds(prizeView.getContext().getResources().getDrawable(R.drawable.ic_coins), null, null, null);
            else
                prizeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);

            // Counts from 0 up to the prize amount over one second, and each animation frame
            // rewrites the prize text through updatePrize. For a prize of 500, the text climbs
            // from 0 to 500.
            ValueAnimator animator = ValueAnimator.ofInt(0, item.getPrizeAmount());
            animator.addUpdateListener(updatedAnimator -> updatePrize(animator, updatedAnimator));

            animator.setDuration(1000);
            animator.start();

            startCountdown();

            // The thumbnail is requested only when a URL is present. The row's earlier request is
            // cancelled, so its late response can't land on the quiz bound now.
            RequestManager.cancelImageRequest(thumbnailView);
            if (!TextUtils.isEmpty(item.getThumbnailUrl())) {

                // The container returned by the request is kept as the view's tag, and the cancel
                // call above is given this view on the next bind. An error response does nothing,
                // so the view keeps whatever image it already had.
                thumbnailView.setTag(RequestManager.getInstance(itemView.getContext()).getImageLoader().get(item.getThumbnailUrl(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        thumbnailView.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }));
            }
            // Only a live quiz updates this text. It shows the player count when there is at least
            // one player, and the plain live prompt otherwise.
            if (item.isLive()) {
                if (item.getPlayerCount() > 0)
                    liveTextView.setText(liveTextView.getContext().getResources().getString(R.string.prompt_player_playing, item.getPlayerCount()));
                else
                    liveTextView.setText(liveTextView.getContext().getResources().getString(R.string.prompt_live));
            }

        }

        /**
         * The listener is registered on animator, so both parameters refer to the same animator
         * and give the same animated value. Type 1 is formatted as INR with no fraction digits,
         * and other types use the default locale's number format, for example 12500 as "12,500" in
         * a locale that groups by thousands.
         */
        private void updatePrize(ValueAnimator animator, ValueAnimator updatedAnimator) {

            // Prize type 1 is shown as a rupee amount, any other type as coins
            if (item.getPrizeType() == 1) {
                // A new formatter is built for each frame, using the device's default locale.
                NumberFormat format = NumberFormat.getCurrencyInstance();
                format.setMaximumFractionDigits(0);
                format.setCurrency(Currency.getInstance("INR"));

                prizeView.setText(format.format(updatedAnimator.getAnimatedValue()));
            } else
                prizeView.setText(NumberFormat.getInstance().format(animator.getAnimatedValue()));
        }
    }

    public QuizRowAdapter(ArrayList<Quiz> items, OnQuizClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public QuizViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView without attaching it; the RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_list_item, parent, false);

        return new QuizViewHolder(view);
    }

    /**
     * The order matters here: item has to be set before bind reads it. The click listeners are
     * replaced on each bind, so a recycled row never keeps the handlers from its earlier quiz.
     */
    public void bindItem(QuizViewHolder holder, int position) {
        holder.item = items.get(position);

        holder.bind();

        // Each lambda captures the holder, not the quiz, and reads holder.item when tapped, so it
        // acts on the quiz the row shows at that moment.
        holder.participateButton.setOnClickListener(view -> onParticipateClick(holder, view));
        holder.rankingButton.setOnClickListener(view -> onRankingClick(holder, view));

        playScaleAnimation(holder.itemView);
    }

    private void onParticipateClick(QuizViewHolder holder, View view) {
        // The row view goes to the listener together with the quiz.
        listener.onQuizLaunch(holder.item, holder.itemView);
    }

    private void onRankingClick(QuizViewHolder holder, View view) {
        listener.onQuizSelected(holder.item);
    }

    /**
     * Grows the row from zero to full size about its own centre over 500 ms. It runs on every
     * bind, including when a recycled row is bound again.
     */
    private void playScaleAnimation(View view) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnimation.setDuration(500);
        view.startAnimation(scaleAnimation);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
