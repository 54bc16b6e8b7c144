/*
 * Binds invoice entries to rows inflated from fragment_invoice. Each row shows the key as the
 * number and renders amount, status and due date through AppUtils.fromHtmlText. The adapter keeps
 * the list reference it was given, so it shows whatever that list holds when the RecyclerView
 * asks. A tapped row passes its invoice to the listener when one was supplied.
 */
package app.eltalin.pro.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.fragments.data.ItemRegistry;
import app.eltalin.pro.inc.AppUtils;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ItemRegistry.Item} and makes a call to the
 * specified {@link InvoiceListFragment.OnInvoiceInteractionListener}.
 */
public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {

  private final List<ItemRegistry.Item> items;
  private final InvoiceListFragment.OnInvoiceInteractionListener listener;

  /**
   * The listener may be null; clicks are then ignored.
   */
  public InvoiceAdapter(List<ItemRegistry.Item> items, InvoiceListFragment.OnInvoiceInteractionListener listener) {
    this.items = items;
    this.listener = listener;
  }

  @Override
  public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
      .inflate(R.layout.fragment_invoice, parent, false);
    return new InvoiceViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final InvoiceViewHolder holder, int position) {
    // The invoice is stored on the holder, so the click handler reports the item bound at click
    // time after the row is recycled.
    holder.invoice = items.get(position);
    holder.numberText.setText(items.get(position).key);
    holder.amountText.setText(AppUtils.fromHtmlText(items.get(position).amount));
    holder.statusText.setText(AppUtils.fromHtmlText(items.get(position).status));
    holder.dueDateText.setText(AppUtils.fromHtmlText(items.get(position).dueDate));

    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With a null listener, row clicks do nothing.
        if (null != listener) {
          // Notify the active callbacks interface (the activity, if the
          // fragment is attached to one) that an item has been selected.
          listener.onInvoiceClick(holder.invoice);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * Looks up the row's text views once per inflated row, so binding does not search the view tree
   * again.
   */
  public class InvoiceViewHolder extends RecyclerView.ViewHolder {
    public final View itemView;
    public final TextView numberText;
    public final TextView amountText;
    public final TextView dueDateText;
    public final TextView statusText;
    public ItemRegistry.Item invoice;

    public InvoiceViewHolder(View view) {
      super(view);
      itemView = view;
      numberText = view.findViewById(R.id.item_number);
      amountText = view.findViewById(R.id.amount);
      dueDateText = view.findViewById(R.id.dueDate);
      statusText = view.findViewById(R.id.status);
    }
  }
}
