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
        // The first character of the title becomes the icon letter; an empty value throws
        // StringIndexOutOfBoundsException.
        holder.iconText.setText(tickets.get(position).getTitle().substring(0, 1).toUpperCase());

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        // The colour must parse as an integer; it is used as an ARGB colour and a non-numeric value
        // throws NumberFormatException.
        int bgColor = Integer.valueOf(tickets.get(position).getBgColor());
        gd.setColor(bgColor);

        holder.iconText.setBackground(gd);
        // Icon text colour is derived from the background so the letter stays readable.
        holder.iconText.setTextColor(AppUtils.getContrastColor(bgColor));

        // Time and preview are shown only when the last message has text; otherwise both are
        // cleared, so a recycled holder keeps nothing of the previous row.
        if (!TextUtils.isEmpty(tickets.get(position).getLastMessage())) {
            // The message time is parsed as a long timestamp, so it must hold digits when there is
            // a last message.
            holder.timeText.setText(AppUtils.formatTimeAgo(Long.valueOf(tickets.get(position).getLastMessageTime())));
            holder.messageText.setText(AppUtils.fromHtmlText(tickets.get(position).getLastMessage()));
        } else {
            holder.timeText.setText("");
            holder.messageText.setText("");
        }

        holder.titleText.setText(AppUtils.fromHtmlText(tickets.get(position).getTitle()));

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
            iconText = view.findViewById(R.id.icon);
            messageText = view.findViewById(R.id.message);
            titleText = view.findViewById(R.id.title);
            timeText = view.findViewById(R.id.time);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + messageText.getText() + "'";
        }
    }
}
