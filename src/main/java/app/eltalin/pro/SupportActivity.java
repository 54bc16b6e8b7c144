package app.eltalin.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.ticket.NewTicketFragment;
import app.eltalin.pro.ticket.TicketListFragment;
import app.eltalin.pro.ticket.TicketMessageFragment;
import app.eltalin.pro.ticket.model.TicketContact;
import app.eltalin.pro.ticket.model.TicketMessage;

/**
 * Support tickets and chats with members. Without extras it lists the tickets; "type" set to
 * "openTicket" opens a ticket's thread, and "chatWithMember" starts a ticket with a member.
 */
public class SupportActivity extends AppCompatActivity implements TicketListFragment.TicketListListener,
        NewTicketFragment.NewTicketListener, TicketMessageFragment.TicketMessageListener {

    private String loginKey;

    /** A push asked to open a ticket that is stored on the device. */
    private final BroadcastReceiver openTicketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openThread(intent.getStringExtra("ticketId"), null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        loginKey = new LoginManager(this).getLoginKey();
        if (savedInstanceState != null) {
            return;
        }
        show(TicketListFragment.newInstance(loginKey, 1), false);
        Intent intent = getIntent();
        if ("openTicket".equals(intent.getStringExtra("type"))) {
            openThread(intent.getStringExtra("ticketId"), null);
        } else if ("chatWithMember".equals(intent.getStringExtra("type"))) {
            NewTicketFragment chat = NewTicketFragment.newInstance(loginKey);
            chat.setUserName(intent.getStringExtra("username"));
            show(chat, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(openTicketReceiver, new IntentFilter("openTicket"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openTicketReceiver);
    }

    private void show(Fragment fragment, boolean onTop) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (onTop) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private void openThread(String ticketId, String title) {
        show(TicketMessageFragment.newInstance(loginKey, ticketId, title, 1), true);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public void onTicketClicked(TicketContact item) {
        openThread(item.getTicketId(), item.getTitle());
    }

    @Override
    public void onNewTicketClicked() {
        show(NewTicketFragment.newInstance(loginKey), true);
    }

    @Override
    public void onTicketCreated(String ticketId) {
        getSupportFragmentManager().popBackStack();
        openThread(ticketId, null);
    }

    @Override
    public void onError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMessageSent(TicketMessage ticket) {
    }
}
