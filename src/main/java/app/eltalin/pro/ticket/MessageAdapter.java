/*
 * Shows a ticket's messages in a RecyclerView using two row layouts. getItemViewType looks up each
 * message's sender in the contacts map by user id and compares that contact's username with the
 * logged-in username. onCreateViewHolder then inflates the matching layout and holder class.
 * onBindViewHolder stores the message and its contact on the holder and calls populate, which each
 * holder subclass overrides: own rows add a delivery icon, and other rows add the sender's name
 * and a coloured initial that both open the profile screen.
 */
package app.eltalin.pro.ticket;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.EditProfile;
import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.ticket.model.Ticket;
import app.eltalin.pro.ticket.model.TicketMessage;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for a ticket's message thread, choosing a per-row layout by comparing each message's
 * sender against the user's username.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    /**
     * Shared with the caller and read by position on every bind, so its size and order must match
     * what the adapter was last notified of.
     */
    private final List<TicketMessage> messages;
    /**
     * Keyed by the user id a message carries; a message whose id has no entry is bound with a null
     * contact and laid out as an own message.
     */
    private final HashMap<String, Ticket> contacts;
    private final TicketMessageFragment.TicketMessageListener listener;
    private final String username;
    /**
     * Returned by getItemViewType and handed back to onCreateViewHolder; any value other than 0
     * inflates the other-sender layout.
     */
    private final int viewTypeMine = 0;
    private final int viewTypeTheirs = 1;


    public MessageAdapter(String username, HashMap<String, Ticket> contacts, List<TicketMessage> messages, TicketMessageFragment.TicketMessageListener listener) {
        this.messages = messages;
        this.contacts = contacts;
        this.username = username;
        this.listener = listener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == viewTypeMine) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_message, parent, false);
            return new MyMessageViewHolder(view);
        } else {

            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.their_message, parent, false);
            return new TheirMessageViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        // Both fields are set before populate, which reads them; on a recycled holder they replace
        // the previous row's values.
        holder.message = messages.get(position);
        holder.contact = contacts.get(messages.get(position).getUserId());

        holder.populate();

        // The listener is replaced on each bind and reads holder.message when clicked, so a
        // recycled row reports its current message.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onMessageSent(holder.message);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        boolean mine;

        // Messages from the logged-in user, or with an unknown sender, use the own-message layout.
        try {
            // A missing contact, or a null username, throws here and is caught below, so such rows
            // fall back to the own-message layout.
            String user = contacts.get(messages.get(position).getUserId()).getUsername();
            // A contact with a null username gives false here rather than throwing, so a known
            // sender without a username still gets the other-sender layout.
            mine = username.equals(user);
        } catch (Exception e) {
            return viewTypeMine;
        }

        if (mine) {
            return viewTypeMine;
        } else {
            return viewTypeTheirs;

        }

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView messageBody;
        public final TextView timeText;
        public final ImageView statusIcon;
        public TicketMessage message;
        public Ticket contact;


        public MessageViewHolder(View view) {
            super(view);
            rootView = view;

            messageBody = view.findViewById(R.id.message_body);
            timeText = view.findViewById(R.id.time);
            statusIcon = view.findViewById(R.id.status);


        }

        /**
         * Text goes through AppUtils.fromHtmlText; the time string must parse as an int, such as
         * "120", or parseInt throws NumberFormatException.
         */
        public void populate() {

            messageBody.setText(AppUtils.fromHtmlText(message.getMessage()));
            timeText.setText(AppUtils.formatTimeAgo(Integer.parseInt(message.getTime())));

        }

        @Override
        public String toString() {
            return super.toString() + " '" + messageBody.getText() + "'";
        }
    }

    public class MyMessageViewHolder extends MessageViewHolder {
        public MyMessageViewHolder(View view) {

            super(view);
        }

        @Override
        public void populate() {
            super.populate();

            // Status 1 shows the check mark; every other value, including 0, shows the clock.
            if (message.getStatus() != 1) {
                statusIcon.setImageResource(R.drawable.ic_access_time);

            } else {
                statusIcon.setImageResource(R.drawable.ic_check);

            }


        }
    }

    public class TheirMessageViewHolder extends MessageViewHolder {
        public final TextView nameText;
        public final TextView avatarText;

        public TheirMessageViewHolder(View view) {
            super(view);


            nameText = view.findViewById(R.id.name);
            avatarText = view.findViewById(R.id.avatar);

        }

        @Override
        public void populate() {
            super.populate();
            // Only other-sender rows reach here, and getItemViewType picks that type only after
            // the contact lookup succeeded, so contact is non-null; an empty name still throws in
            // substring. Example: the name "support" gives avatar text "S".
            nameText.setText(contact.getName());
            avatarText.setText(contact.getName().substring(0, 1).toUpperCase());

            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            // The colours are ARGB ints for the avatar background and text.
            gd.setColor(contact.getBgColor());

            avatarText.setBackground(gd);
            avatarText.setTextColor(contact.getTextColor());

            // Both views lead to the same profile screen for this contact's username.
            avatarText.setOnClickListener(this::onAvatarClicked);
            nameText.setOnClickListener(this::onNameClicked);
        }

        private void onAvatarClicked(View view) {
            openProfile();
        }

        private void onNameClicked(View view) {
            openProfile();
        }

        void openProfile() {
            Intent profile = new Intent(avatarText.getContext(), EditProfile.class);
            profile.putExtra("username", contact.getUsername());
            // NEW_TASK lets startActivity run from a context that is not an Activity.
            profile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            avatarText.getContext().startActivity(profile);
        }
    }
}
