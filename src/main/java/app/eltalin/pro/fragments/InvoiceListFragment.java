/*
 * Shows the user's invoices in a list or grid, loaded with a GET request keyed by the login key
 * and stored in ItemRegistry. onCreateView attaches an adapter over ItemRegistry.items right away,
 * so whatever the registry already holds appears while loading. A status-200 response clears and
 * refills the registry, then either sets a fresh adapter or hides the list in favour of the empty
 * view. The progress bar shows when loading starts and hides after every reply. Clicks go to the
 * host, which onAttach requires to implement OnInvoiceInteractionListener.
 */
package app.eltalin.pro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.fragments.data.ItemRegistry;
import app.eltalin.pro.inc.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * {@link OnInvoiceInteractionListener} interface.
 */
public class InvoiceListFragment extends Fragment {

  /**
   * Used when there are no arguments; a value of 1 or less selects a vertical list.
   */
  private int columnCount = 1;

  private TextView emptyView;
  private OnInvoiceInteractionListener listener;
  private RecyclerView recyclerView;
  private ProgressBar progressBar;
  private String loginKey;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public InvoiceListFragment() {
  }

  public static InvoiceListFragment newInstance(String loginKey, int columnCount) {
    InvoiceListFragment fragment = new InvoiceListFragment();
    Bundle args = new Bundle();
    args.putInt("column-count", columnCount);
    args.putString("loginKey", loginKey);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Empty unless arguments exist; Bundle.getString then returns null if the key is absent.
    loginKey = "";
    if (getArguments() != null) {
      columnCount = getArguments().getInt("column-count");
      loginKey = getArguments().getString("loginKey");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_invoice_list, container, false);
    emptyView = view.findViewById(R.id.noInvoice);
    progressBar = view.findViewById(R.id.progressBar);
    // Set the adapter
    Context context = view.getContext();
    recyclerView = view.findViewById(R.id.list);
    // E.g. 3 gives a three-column grid, while 0 or 1 gives a vertical list.
    if (columnCount <= 1) {
      recyclerView.setLayoutManager(new LinearLayoutManager(context));
    } else {
      recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
    }
    // The listener here is the host set in onAttach, which runs before onCreateView.
    recyclerView.setAdapter(new InvoiceAdapter(ItemRegistry.items, listener));
    loadInvoices();
    return view;
  }

  /**
   * Any exception while changing visibility is printed and swallowed, so callers never fail here.
   */
  private void showProgress(Boolean show) {
    try {
      if (show)
        progressBar.setVisibility(View.VISIBLE);
      else
        progressBar.setVisibility(View.GONE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Volley runs both callbacks on the main thread, so they update views directly.
   */
  private void loadInvoices() {
    showProgress(true);
    String requestUrl = "https://rewards-api.example/ajax/invoice.php?__nonce=NONCE_PLACEHOLDER&action=get&loginKey=" +
      loginKey;

    StringRequest request = new StringRequest(Request.Method.GET,
      requestUrl,
      new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          parseInvoices(response);
        }

        public void parseInvoices(String data) {
          Log.d("INVOICE_L", data);
          try {
            JSONObject dataObject = new JSONObject(data);
            // Any other status leaves the registry and the views as they were, though the progress
            // bar still hides.
            if (dataObject.getInt("status") == 200) {
              JSONArray invoicesArray = dataObject.getJSONArray("data");
              // Cleared only after the data array is found, so a reply without one keeps the
              // previous invoices.
              ItemRegistry.clear();
              for (int i = 0; i < invoicesArray.length(); i++) {
                JSONObject invoice = invoicesArray.getJSONObject(i);
                String id, status, amount, dueDate;
                // All five fields are required; a missing one throws, leaving only the invoices
                // registered before it.
                id = invoice.getString("id");
                status = invoice.getString("status");
                amount = invoice.getString("amount");
                dueDate = invoice.getString("dueDate");
                String url = invoice.getString("url");
                ItemRegistry.register(new ItemRegistry.Item(id, amount, status, dueDate, url));
              }
              if (invoicesArray.length() > 0) {
                // A new adapter is attached rather than notifying the existing one.
                recyclerView.setAdapter(new InvoiceAdapter(ItemRegistry.items, listener));
                recyclerView.setVisibility(View.VISIBLE);
              } else {
                // No invoices: the list is hidden and the noInvoice text is shown.
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
            Log.d("INVOICE_L", "error", e);
          }
          // Reached after success and after any parse error, because the catch above swallows it.
          showProgress(false);
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          Log.d("INVOICE_L", "", error);
          showProgress(false);
        }
      });
    RequestManager.getInstance(getContext()).addToRequestQueue(request);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that lacks the interface cannot attach this fragment; it fails at once with a
    // RuntimeException.
    if (context instanceof OnInvoiceInteractionListener) {
      listener = (OnInvoiceInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
        + " must implement OnListFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Dropped on detach; adapters created earlier keep the reference they were given.
    listener = null;
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  public interface OnInvoiceInteractionListener {
    void onInvoiceClick(ItemRegistry.Item item);
  }
}
