/*
 * Lists the tickets stored in the local database and reloads them on each view creation, on a
 * swipe-to-refresh, and whenever a local "ticket" or "ticketMessage" broadcast arrives.
 * loadTickets reads all tickets from EltaLinDatabase into the list that TicketAdapter holds, then
 * shows either that list or an empty-state text. The host activity implements TicketListListener:
 * the adapter reports row taps to it, the floating button asks it to start a new ticket, and
 * onStart and onResume set its title.
 */
package app.eltalin.pro.ticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.database.EltaLinDatabase;
import app.eltalin.pro.ticket.model.TicketContact;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link TicketListListener}
 * interface.
 */
public class TicketListFragment extends Fragment {

    /**
     * Bundle key for the column count, written by newInstance and read in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private TicketAdapter adapter;
    /**
     * The same instance is given to the adapter, so loadTickets changes its contents in place
     * rather than replacing it.
     */
    private ArrayList<TicketContact> tickets;
    private TicketListFragment.TicketListListener listener;
    /**
     * The default of 1 gives a single-column list when no arguments were supplied.
     */
    private int columnCount = 1;
    private FrameLayout loadingView;
    private String loginKey;

    private EltaLinDatabase repository;

    /**
     * Either registered action calls loadTickets, which rebuilds the whole list from the database
     * instead of using the broadcast's extras.
     */
    private BroadcastReceiver ticketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TICKET_MESSAGE", "Ticket Broadcast Receiver");
            loadTickets();
        }
    };
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TicketListFragment() {
    }

    public static TicketListFragment newInstance(String loginKey, int columnCount) {
        TicketListFragment fragment = new TicketListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt returns 0 when the key is missing, which onCreateView also treats as a
            // single-column list.
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            loginKey = getArguments().getString("loginKey");
        }

        tickets = new ArrayList<>();

        repository = new EltaLinDatabase(getContext());
        // onAttach runs before onCreate, so the adapter receives the host listener set there.
        adapter = new TicketAdapter(tickets, listener);
        // Registered in onCreate and unregistered in onDestroy, so a broadcast can reach
        // loadTickets while the fragment waits on the back stack without its views.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(ticketReceiver, new IntentFilter("ticket"));
        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(ticketReceiver, new IntentFilter("ticketMessage"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_list, container, false);

        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        loadingView = view.findViewById(R.id.loading);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                view.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // Example: a count of 2 gives a two-column grid, while 0 or 1 gives a vertical list.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }


        // The adapter is created in onCreate, so it outlives view re-creation and is attached to
        // each new RecyclerView.
        recyclerView.setAdapter(adapter);

        FloatingActionButton newTicket = view.findViewById(R.id.newTicket);
        newTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNewTicketClicked();

            }
        });
        emptyText = view.findViewById(R.id.noTicket);
        refreshLayout = view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTickets();
            }
        });

        // Loading here refills the list every time the view is rebuilt, such as on returning from
        // the back stack.
        loadTickets();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TicketListFragment.TicketListListener) {
            listener = (TicketListFragment.TicketListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set on both start and resume, so it is restored whenever the fragment comes
        // back into view.
        listener.setTitle(getResources().getString(R.string.title_activity_support));
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setTitle(getResources().getString(R.string.title_activity_support));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(ticketReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void loadTickets() {
        // Clearing before reading means a reload replaces the list entirely; nothing is merged
        // with earlier contents.
        tickets.clear();
        // All three views are hidden first; afterwards exactly one of the list or the empty text
        // becomes visible, and the loading view stays hidden.
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        ArrayList<TicketContact> list = repository.getAllTickets();

        for (int k = 0; k < list.size(); k++) {
            Log.d("TICKET_MESSAGE", "ticketId:" + list.get(k).getTicketId());
        }

        tickets.addAll(list);

        // Example: zero rows from the database shows the empty text, and three rows show the list.
        if (tickets.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }

        // Ends the swipe spinner whatever started the reload.
        refreshLayout.setRefreshing(false);
        // A full data-set notification, since the list may have changed in any way.
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the loading overlay changes here; loadTickets hides it again whenever it runs.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface TicketListListener {
        /**
         * Called by TicketAdapter with the ticket bound to the tapped row.
         */
        void onTicketClicked(TicketContact item);

        void setTitle(String title);

        void onNewTicketClicked();
    }
}
