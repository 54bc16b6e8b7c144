/*
 * Shows wallet cards, each with a title, subtitle, balance and background colour, plus a row of
 * action buttons built in code from the card's button list. Each bind first empties the button
 * container, then adds one weighted wrapper per button, so recycled rows do not pile up old
 * buttons. Colours arrive as strings and go through Color.parseColor. Tapping a button of type
 * "web" opens its action as a URL, and any other type passes the action string to the
 * WalletActionListener.
 */
package app.eltalin.pro.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.model.WalletCard;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.WalletViewHolder> {

  private final List<WalletCard> wallets;
  private final WalletFragment.WalletActionListener listener;

  public WalletAdapter(List<WalletCard> wallets, WalletFragment.WalletActionListener listener) {
    this.wallets = wallets;
    this.listener = listener;
  }

  @Override
  public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
      .inflate(R.layout.card_wallet_item, parent, false);
    return new WalletViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final WalletViewHolder holder, int position) {
    // bind must run before the loop, because it clears the container that the loop then fills.
    holder.wallet = wallets.get(position);
    holder.bind();
    // 10 dp in pixels for this screen: it is the side padding of each button's text and, doubled,
    // the gap before every button after the first.
    int padding = (int) AppUtils.dpToPx(10, holder.cardView.getContext());

    // A card with a null button list shows no buttons.
    if (holder.wallet.getButtons() != null) {
      for (int c = 0; c < holder.wallet.getButtons().size(); c++) {

        WalletCard.CardButton btn = holder.wallet.getButtons().get(c);
        // Inflated without a parent, so its own layout params are dropped; the wrapper below
        // supplies placement.
        MaterialCardView buttonCard = (MaterialCardView) LayoutInflater.from(holder.cardView.getContext())
          .inflate(R.layout.card_button, null, false);

        TextView btnText = buttonCard.findViewById(R.id.btnText);
        btnText.setText(btn.getText());
        btnText.setTextColor(Color.parseColor(btn.getColor()));
        btnText.setPadding(padding, 0, padding, 0);
        buttonCard.setCardBackgroundColor(Color.parseColor(btn.getBackgroundColor()));

        buttonCard.setOnClickListener(view -> onButtonClick(btn, holder, view));
        // Weight 1 on every wrapper gives each button an equal share of the container's spare
        // space along its orientation.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout layout = new LinearLayout(holder.cardView.getContext());
        // E.g. with a padding of 30 px, the first button has no left padding and each later one
        // has 60 px.
        if (c == 0) {
          layout.setPadding(0, 0, 0, 0);
        } else {
          layout.setPadding(padding * 2, 0, 0, 0);
        }
        layout.setLayoutParams(params);
        layout.addView(buttonCard);
        holder.buttonContainer.addView(layout);
      }
    }
  }

  private void onButtonClick(WalletCard.CardButton btn, WalletViewHolder holder, View view) {
    if ("web".equals(btn.getType())) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse(btn.getAction()));
      // The flag lets startActivity work even when the card's context is not an Activity.
      browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      holder.cardView.getContext().startActivity(browserIntent);
    } else {
      // Any type other than "web" hands the raw action string to the listener, which decides what
      // it means.
      listener.onWalletAction(btn.getAction());
    }
  }

  @Override
  public int getItemCount() {
    return wallets.size();
  }

  public class WalletViewHolder extends RecyclerView.ViewHolder {
    public final MaterialCardView cardView;
    public WalletCard wallet;
    private LinearLayout buttonContainer;
    private TextView titleText;
    private TextView balanceText;
    private TextView subtitleText;

    public WalletViewHolder(View view) {
      super(view);
      cardView = (MaterialCardView) view;
      buttonContainer = view.findViewById(R.id.buttonContainer);
      titleText = view.findViewById(R.id.title);
      balanceText = view.findViewById(R.id.balance);
      subtitleText = view.findViewById(R.id.subtitle);
    }

    public void bind() {
      titleText.setText(wallet.getTitle());
      subtitleText.setText(wallet.getSubtitle());
      balanceText.setText(wallet.getBalance());
      buttonContainer.removeAllViews();

      // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
      cardView.setCardBackgroundColor(Color.parseColor(wallet.getBackgroundColor()));
    }
  }
}
