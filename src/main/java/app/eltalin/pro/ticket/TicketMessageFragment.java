/*
 * Shows one ticket's message thread from the local database and sends new messages to the server.
 * onCreate reads the ticket arguments and builds one MessageAdapter over the shared messages list
 * and ticketsById map. reloadMessages refills both in place from the database when the view is
 * created and whenever a local ticketMessage broadcast names this ticket. sendMessage appends a
 * pending copy at once; after a successful reply it swaps in the server's version and stores that,
 * and otherwise it stores the pending copy. The host must implement TicketMessageListener, which
 * receives the title and is passed to the adapter.
 */
package app.eltalin.pro.ticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.database.EltaLinDatabase;
import app.eltalin.pro.ticket.model.Ticket;
import app.eltalin.pro.ticket.model.TicketContact;
import app.eltalin.pro.ticket.model.TicketMessage;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 */
public class TicketMessageFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_TICKETID = "ticketId";
    private static final String ARG_LOGINKEY = "loginKey";
    private static final String ARG_TITLE = "ticketTitle";
    /**
     * One column or fewer gives a vertical list, more gives a grid.
     */
    private int columnCount = 1;
    private TextView sendMessage;
    private TicketMessageListener listener;
    private String loginKey;
    private String ticketId;
    private EditText messageInput;
    private String userId;
    private RecyclerView recyclerView;
    private String ticketTitle;
    private MessageAdapter adapter;
    private EltaLinDatabase database;
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMessages();
        }
    };
    /**
     * Ticket members keyed by userId and handed to the adapter by reference, so reloadMessages
     * must clear and refill this same map rather than replace it.
     */
    private final HashMap<String, Ticket> ticketsById = new HashMap<>();

    public TicketMessageFragment() {
    }

    @SuppressWarnings("unused")
    public static TicketMessageFragment newInstance(String loginKey, String ticketId, String ticketTitle, int columnCount) {
        TicketMessageFragment fragment = new TicketMessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGINKEY, loginKey);
        args.putString(ARG_TITLE, ticketTitle);
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_TICKETID, ticketId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by reference with the adapter; every change must be followed by
     * adapter.notifyDataSetChanged() for the
     * list to redraw.
     */
    private final ArrayList<TicketMessage> messages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString(ARG_LOGINKEY);
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            ticketId = getArguments().getString(ARG_TICKETID);
            ticketTitle = getArguments().getString(ARG_TITLE);
            // listener is already set here because onAttach runs before onCreate; an empty title
            // is not passed on.
            if (!TextUtils.isEmpty(ticketTitle))
                listener.setTitle(ticketTitle);
        }

        UserDataPrefs user = new UserDataPrefs(getContext());
        // The stored username serves as the sender id and is handed to the adapter.
        userId = user.getUsername();

        database = new EltaLinDatabase(getContext());

        // Built once per fragment, so it outlives view recreation and keeps sharing the same list
        // and map.
        adapter = new MessageAdapter(
                userId,
                ticketsById,
                messages,
                listener
        );

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticketmessage_list, container, false);

        Log.d("MyFirebase", "Ticked Opened:" + ticketId);
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        // A missing column-count argument reads as 0 and also takes the list branch.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        sendMessage = view.findViewById(R.id.send_message);
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClick(v);
            }
        });

        messageInput = view.findViewById(R.id.message_input);

        // Scrolls to the latest message on both gaining and losing focus.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                scrollToBottom();
            }
        });

        // Only the Enter key-down sends and is consumed; the key-up and every other key return
        // false and go on to the field.
        messageInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });

        recyclerView.setAdapter(adapter);
        // Runs after the adapter is attached, so the thread loaded from the database is drawn at
        // once.
        reloadMessages();
        return view;
    }

    private void scrollToBottom(){
        recyclerView.scrollToPosition(messages.size()-1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TicketMessageListener) {
            listener = (TicketMessageListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void onSendClick(View view) {
        sendMessage();
    }

    /**
     * Appends a pending message and redraws right away, then posts it; the reply decides whether
     * the list shows the server copy or the database keeps the pending one.
     */
    private void sendMessage() {
        String message = messageInput.getText().toString();
        // Only a zero-length text is ignored; a message of spaces is still sent.
        if (TextUtils.isEmpty(message)) return;
        // The messageId stays null until the server assigns one; the time is whole seconds, so
        // 1,234,567 ms becomes "1234", and the sender id is the username with every "HC" removed.
        final TicketMessage pendingMessage = new TicketMessage(null, userId.replace("HC",""), message, String.valueOf( System.currentTimeMillis() / 1000L));

        pendingMessage.setStatus(0);
        messages.add(pendingMessage);

        // The input is cleared before the request so the next message can be typed while this one
        // is in flight.
        messageInput.setText("");

        String url = "https://backend.example/ajax/ticket.php?action=send&__nonce=YOUR_API_NONCE&loginKey=" + loginKey;
        final HashMap<String, String> params = new HashMap<>();
        params.put("ticket", ticketId);
        params.put("message", message);

        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("FRAGMENT_MESSAGE", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // On status 200 the server's copy, marked sent, takes the pending copy's place
                    // in the list and is written to the database.
                    if (jsonObject.getInt("status")==200) {
                        // The pending copy itself, wherever a reload or another send moved it.
                        messages.remove(pendingMessage);
                        JSONObject data = jsonObject.getJSONObject("data");
                        TicketMessage ticketMessage = parseMessage(data);
                        ticketMessage.setStatus(1);
                        messages.add(ticketMessage);

                        database.addTicketMessage(ticketId, ticketMessage);

                        adapter.notifyDataSetChanged();
                        scrollToBottom();
                    } else {
                        // Any other status stores the pending copy, still at status 0, so a later
                        // reload shows it as pending.
                        database.addTicketMessage(ticketId, pendingMessage);
                    }
                } catch (JSONException e) {
                    database.addTicketMessage(ticketId, pendingMessage);
                    Log.d("TICKET_FRAGMENT", "error", e );

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("TICKET_MESSAGE", "e", error );
                // A network failure stores the pending copy the same way.
                database.addTicketMessage(ticketId, pendingMessage);
            }
        }){
            // Supplies the ticket id and text as the POST form body.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        RequestManager.getInstance(getContext())
                .addToRequestQueue(jsonObjectRequest);

        // Draws the pending message before any reply arrives.
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Reloads only for broadcasts whose ticketId extra matches this fragment's ticket; errors
     * during the reload are printed and dropped.
     */
    private final BroadcastReceiver ticketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String sendTicketId = bundle.getString("ticketId");
            if (ticketId.equals(sendTicketId)) {
                try {
                    reloadMessages();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Listens only between onStart and onStop, so broadcasts sent while the fragment is
        // stopped trigger no reload.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(ticketReceiver, new IntentFilter("ticketMessage"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(ticketReceiver);
    }


    /**
     * Reads the four fields in order; the first missing key stops the rest and leaves status at 0,
     * and a message object is returned either way.
     */
    public static TicketMessage parseMessage(JSONObject data) {
        TicketMessage message = new TicketMessage();
        try {
            message.setMessageId(data.getString("messageId"));
            message.setMessage(data.getString("message"));
            message.setTime(data.getString("time"));
            message.setUserId(data.getString("userId"));
            message.setStatus(1);
        } catch (JSONException e) {
        }
        return message;
    }

    /**
     * The host gets the ticket title through setTitle and is handed to the adapter for message
     * events.
     */
    public interface TicketMessageListener {
        void onMessageSent(TicketMessage ticket);

        void setTitle(String ticketTitle);
    }

    /**
     * Rebuilds the whole thread from the database, so unsent local edits in the list are dropped.
     * The title shown is the ticket's title.
     */
    private void reloadMessages() {
        TicketContact ticket = database.getTicket(ticketId);
        // The title saved in the database replaces the one passed in the arguments.
        ticketTitle = ticket.getTitle();
        listener.setTitle(ticketTitle);

        // Both collections are cleared in place because the adapter holds references to them.
        ticketsById.clear();
        messages.clear();
        // The Cursor returned by this call is closed unread; the list is filled from the second
        // query below.
        database.getTicketMessages(ticketId).close();

        ArrayList<Ticket> members = database.getTicketMembers(ticketId);
        for (int i=0; i<members.size(); i++){
            // A later member with the same userId replaces an earlier one.
            ticketsById.put(members.get(i).getUserId(), members.get(i));
        }

        Cursor cursor = database.getTicketMessages(ticketId);
        if (cursor.moveToFirst()){
            do {
                TicketMessage ticketMessage = new TicketMessage();
                ticketMessage.setMessageId(cursor.getString(cursor.getColumnIndex("messageId")));
                ticketMessage.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                ticketMessage.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                // The database column createdAt fills the message's time.
                ticketMessage.setTime(cursor.getString(cursor.getColumnIndex("createdAt")));
                ticketMessage.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

                messages.add(ticketMessage);
                adapter.notifyDataSetChanged();
                scrollToBottom();
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
}
