/*
 * RecyclerView adapter that draws one row per ActiveZoneDay and passes taps on a row to the
 * ActiveZoneFragment click listener. Each bind fades the points area in, animates the point count
 * up from zero, colours the row by the day's status code and animates the status bar to a width of
 * 70 pixels. The day list is held by reference, so the owner must notify the adapter after
 * changing it.
 */
package app.eltalin.pro.activezone;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {

    /**
     * The same listener is handed to every holder on each bind.
     */
    private ActiveZoneFragment.ActiveZoneClickListener listener;
    /**
     * Held by reference, not copied, so the caller's later changes show up after a notify call.
     */
    ArrayList<ActiveZoneDay> days;

    public DayAdapter(ArrayList<ActiveZoneDay> days, ActiveZoneFragment.ActiveZoneClickListener listener) {
        this.listener = listener;
        this.days = days;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //get the inflater
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        //return the view holder
        View v = inflater.inflate(
                R.layout.day_active,
                parent,
                false);
        return new DayViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        // day must be set before bind, because bind and the click handler both read it.
        holder.day = days.get(position);
        holder.bind(listener);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    //the view holder class
    public class DayViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        public ActiveZoneDay day;
        private TextView pointsText;
        private TextView dayText;
        private View statusView;
        LinearLayout pointContainer;

        public DayViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            pointContainer = this.rootView.findViewById(R.id.pointContainer);
            dayText = this.rootView.findViewById(R.id.day);
            statusView = this.rootView.findViewById(R.id.statusColor);
            pointsText = this.rootView.findViewById(R.id.points);
        }

        private void dispatchClick(ActiveZoneFragment.ActiveZoneClickListener listener, View view) {
            // The click reads day at click time, so a recycled holder reports the day it is
            // currently bound to.
            listener.onDayClicked(day);
        }

        public void bind(ActiveZoneFragment.ActiveZoneClickListener listener) {
            rootView.setOnClickListener(view -> dispatchClick(listener, view));

            // The fade restarts on every bind, including rebinds while scrolling.
            // setListener(null) clears any listener left on this view by an earlier animation.
            pointContainer.setAlpha(0f);
            pointContainer.animate().alpha(1f).setDuration(500).setListener(null);

            ValueAnimator valueAnimator = new ValueAnimator();
            // The displayed number is animated from 0 up to the day's points over 500 ms, with
            // each step formatted by updatePointsText.
            valueAnimator.setObjectValues(0, day.getPoints());
            valueAnimator.addUpdateListener(this::updatePointsText);
            valueAnimator.setDuration(500);
            valueAnimator.start();

            // A status other than 1, 2 or 3 keeps 0, which as an ARGB colour is fully transparent,
            // so the text, tint and bar vanish.
            int color = 0;

            // status: 1 = completed, 2 = pending, 3 = uncompleted
            switch (day.getStatus()) {
                case 1:
                    color = rootView.getContext().getResources().getColor(R.color.colorSuccess);
                    break;
                case 2:
                    color = rootView.getContext().getResources().getColor(R.color.colorMuted);
                    break;
                case 3:
                    color = rootView.getContext().getResources().getColor(R.color.colorError);
            }

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(20);
            shape.setColor(color);

            dayText.setText(day.getText());
            dayText.setTextColor(color);


            // setBackgroundTintList exists only from API 21; older devices keep the container's
            // untinted background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pointContainer.setBackgroundTintList(ColorStateList.valueOf(color));
            }

            statusView.setBackground(shape);

            // The start width is the last measured width. It is 0 on a first bind before layout,
            // so the bar grows from 0 to 70 pixels, while a recycled holder already at 70 animates
            // from 70 to 70.
            int measureWidth = statusView.getMeasuredWidth();

            ValueAnimator animator = ValueAnimator.ofInt(measureWidth, 70);
            animator.addUpdateListener((ValueAnimator animation1) -> updateStatusWidth(animation1));
            animator.setDuration(300);
            animator.start();
        }

        private void updatePointsText(ValueAnimator valueAnimator) {
            // Formatting uses the default locale, so 1500 shows as "1,500" in an English (US)
            // locale.
            String text = NumberFormat.getInstance().format(valueAnimator.getAnimatedValue());
            pointsText.setText(text);
        }

        private void updateStatusWidth(ValueAnimator valueAnimator) {
            // The cast holds because the animator was built with ofInt; width is taken in pixels.
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = statusView.getLayoutParams();
            layoutParams.width = val;
            statusView.setLayoutParams(layoutParams);
        }
    }


    /**
     * Plain data for one row. status follows the codes in bind, and a default of 0 draws the row
     * transparent.
     */
    public static class ActiveZoneDay {
        private String text;
        private int status;
        private int points;

        public int getPoints() {
            return points;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

}
