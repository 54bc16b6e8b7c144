/*
 * Shows Pill chips from layout_pill, each with text, an icon and a rounded background tinted with
 * the pill's color. The list field is public and read directly by getItemCount and bindPill, so
 * code holding the adapter can change it in place. Rows have no click handling.
 */
package app.eltalin.pro.inc.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.model.Pill;

import java.util.ArrayList;

public class PillAdapter extends RecyclerView.Adapter
{
    public ArrayList<Pill> pills;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        this.bindPill((PillViewHolder)holder, position);
    }

    public PillAdapter(ArrayList<Pill> pills) {
        this.pills = pills;
    }

    public PillViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_pill, parent, false);
        return new PillViewHolder(view);
    }

    public void bindPill(PillViewHolder holder, int position){
        holder.pill = pills.get(position);
        holder.bind();
    }

    @Override
    public int getItemCount(){
        return this.pills.size();
    }

    public class PillViewHolder extends RecyclerView.ViewHolder {

        Pill pill;
        LinearLayout container;
        ImageView icon;
        TextView text;

        public PillViewHolder(View view){
            super(view);
            // The layout's root must be a LinearLayout; any other root makes this cast throw
            // ClassCastException when a holder is created.
            this.container = (LinearLayout) view;
            this.icon = view.findViewById(R.id.icon);
            this.text = view.findViewById(R.id.text);

        }

        public void bind(){
            this.text.setText(this.pill.getText());
            this.icon.setImageDrawable(this.pill.getIcon());

            // Tint the rounded background with the pill's color
            Drawable bg = AppCompatResources.getDrawable(container.getContext(), R.drawable.rounded_shape);
            // Assertions are normally disabled on Android, so this line is not a runtime check.
            assert bg != null;
            // Wrapping lets setTint work on older API levels as well.
            bg = DrawableCompat.wrap(bg);
            // The drawable is fetched anew on every bind and given this pill's color, so a
            // recycled row does not keep the previous pill's color.
            DrawableCompat.setTint(bg, this.pill.getColor());
            container.setBackground(bg);
        }
    }
}
