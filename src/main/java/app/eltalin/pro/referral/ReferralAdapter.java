/*
 * Binds a list of referred users to rows that show the display name and username, both rendered
 * from HTML by AppUtils.fromHtmlText. The chat button opens SupportActivity in member-chat mode
 * with the user's clean username. The phone button opens the dialer with the user's phone number.
 * The list passed in is kept by reference, so its size decides the row count.
 */
package app.eltalin.pro.referral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.SupportActivity;
import app.eltalin.pro.inc.AppUtils;

import java.util.List;

public class ReferralAdapter extends RecyclerView.Adapter<ReferralAdapter.ReferralViewHolder> {

    private final List<ReferralUser> users;
    private final Context context;

    public static class ReferralUser {
        /**
         * cleanUsername stays null until setCleanUsername is called; the chat button sends this
         * field, not username.
         */
        public String displayName, username, phone, whatsapp , cleanUsername;

        public ReferralUser(String displayName, String username, String phone, String whatsapp) {
            this.displayName = displayName;
            this.username = username;
            this.phone = phone;
            this.whatsapp = whatsapp;
        }

        public void setCleanUsername(String cleanUsername) {
            this.cleanUsername = cleanUsername;
        }
    }

    public class ReferralViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView nameView;
        public final TextView usernameView;

        public final ImageButton whatsappButton;
        public final ImageButton phoneButton;
        /**
         * Set on every bind, so it always refers to the user currently shown in this row.
         */
        public ReferralUser user;

        public ReferralViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.nameView = view.findViewById(R.id.name);
            this.usernameView = view.findViewById(R.id.username);
            this.whatsappButton = view.findViewById(R.id.whatsapp);
            this.phoneButton = view.findViewById(R.id.phone);
        }
    }

    public ReferralAdapter(Context context, List<ReferralUser> users) {
        this.users = users;
        this.context = context;
    }

    @Override
    public ReferralViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only for layout parameters.
        return new ReferralViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.referral_user_list_single, viewGroup, false));
    }

    /**
     * Extra "type" selects member chat and "username" names the member. FLAG_ACTIVITY_NEW_TASK
     * allows starting from a non-Activity context. Any exception while starting is printed and the
     * click does nothing.
     */
    private void startChat(String cleanUsername) {
        try {
            Intent intent = new Intent(context, SupportActivity.class);
            intent.putExtra("type", "chatWithMember");
            intent.putExtra("username", cleanUsername);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(ReferralViewHolder referralViewHolder, int i) {
        // The click listeners capture the position given at bind time and are replaced each time
        // the row is bound again.
        referralViewHolder.user = users.get(i);
        referralViewHolder.nameView.setText(AppUtils.fromHtmlText(users.get(i).displayName));
        referralViewHolder.usernameView.setText(AppUtils.fromHtmlText(users.get(i).username));
        referralViewHolder.whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("MyFirebase", "Chat with User: "+users.get(i).cleanUsername);
                startChat(users.get(i).cleanUsername);
            }
        });
        referralViewHolder.phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with "tel:" plus the number filled in. The
                // user still places the call, so no call permission is involved.
                Intent intent = new Intent("android.intent.action.DIAL");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("tel:" + users.get(i).phone));
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
