package app.eltalin.pro.ticket;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.ticket.model.TicketContact;

import java.util.List;

/**
 * Adapter for the ticket list; the list is held by reference, so callers change it and call
 * notifyDataSetChanged.
 */
public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

    private final List<TicketContact> tickets;
    private final TicketListFragment.TicketListListener listener;

    public TicketAdapter(List<TicketContact> tickets, TicketListFragment.TicketListListener listener) {
        this.tickets = tickets;
        this.listener = listener;
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_ticket, parent, false);

        return new TicketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TicketViewHolder holder, int position) {
        holder.ticket = tickets.get(position);
        // The first character of the email field becomes the icon letter; an empty value throws
        // StringIndexOutOfBoundsException.
        holder.iconText.setText(tickets.get(position).getEmail().substring(0, 1).toUpperCase());

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        // The note field must parse as an integer; it is used as an ARGB colour and a non-numeric
        // value throws NumberFormatException.
        int priority = Integer.valueOf(tickets.get(position).getNote());
        gd.setColor(priority);

        holder.iconText.setBackground(gd);
        // Icon text colour is derived from the background so the letter stays readable.
        holder.iconText.setTextColor(AppUtils.getContrastColor(priority));

        // Time and preview are shown only when the phone field has text; otherwise both are
        // cleared, so a recycled holder keeps nothing of the previous row.
        if (!TextUtils.isEmpty(tickets.get(position).getPhone())) {
            // The avatar URL field is parsed as a long timestamp here, so it must hold digits when
            // the phone field is non-empty.
            holder.timeText.setText(AppUtils.formatTimeAgo(Long.valueOf(tickets.get(position).getAvatarUrl())));
            holder.messageText.setText(AppUtils.fromHtmlText(tickets.get(position).getPhone()));
        } else {
            holder.timeText.setText("");
            holder.messageText.setText("");
        }

        holder.titleText.setText(AppUtils.fromHtmlText(tickets.get(position).getEmail()));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that a ticket has been selected.
                    listener.onTicketClicked(holder.ticket);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    public class TicketViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView iconText;
        public final TextView messageText;
        public final TextView titleText;
        public final TextView timeText;
        public TicketContact ticket;

        public TicketViewHolder(View view) {
            super(view);
            rootView = view;
            iconText = (TextView) view.findViewById(R.id.icon);
            messageText = (TextView) view.findViewById(R.id.message);
            titleText = (TextView) view.findViewById(R.id.title);
            timeText = (TextView) view.findViewById(R.id.time);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + messageText.getText() + "'";
        }
    }
}
