/*
 * Manages a rider's saved payment cards and wallet balance: it lists cards from the server, lets
 * the user pick a default, delete one, add a new one and top up or toggle the wallet. New card
 * numbers go to Stripe from a dialog, and the token that comes back is posted to the server,
 * either as a new card or as a wallet top-up. Each server call is sent through ApiRequest with a
 * numeric request code, and onResponse routes the reply by that code to the matching handler. The
 * selected card is kept outside the `cards` list and shown in its own view, while the list and
 * adapter hold only the other cards.
 */
package com.ixrera.eber;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.ixrera.R;
import com.ixrera.eber.adapter.PaymentCardAdapter;
import com.ixrera.eber.adapter.PaymentListAdapter;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontEdittextView;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.components.MyTitleFontTextView;
import com.ixrera.eber.components.ConfirmDialog;
import com.ixrera.eber.models.Language;
import com.ixrera.eber.models.PaymentCard;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {
	private RecyclerView cardRecyclerView;
	private PaymentCardAdapter cardAdapter;
	/**
	 * Only the cards that are not selected; setSelectedCard takes the selected one out, and
	 * handleCardSelectionResponse puts the old one back before choosing a new one.
	 */
	private ArrayList<PaymentCard> cards;
	private MyFontButton addCardButton;
	/**
	 * Positions in `cards` from the adapter's click callbacks, kept until the matching delete or
	 * selection reply comes back.
	 */
	private int deleteIndex = 0, selectedIndex = 0;
	private MyFontButton saveCardButton, skipPaymentButton;
	private MyFontEdittextView cardNumberField, monthField, yearField, cvvField;
	private LinearLayout creditCardViewLayout, creditCardListLayout, addWalletAmountLayout, submitWalletAmountLayout,
			addCreditDebitLayout;
	private Dialog cardDialog;
	private ImageView dialogCloseView;
	/**
	 * Brand name last set by the card-number watcher; addCard sends it to the server with the
	 * Stripe token.
	 */
	private String cardType;
	private MyTitleFontTextView noItemText;
	private CardView selectedCardView;
	/**
	 * The card shown in the selected-card view, or null after setSelectedCardVisible(false);
	 * handleCardSelectionResponse puts it back into `cards` only when it is non-null.
	 */
	private PaymentCard selectedCard;
	private MyFontTextView selectedCardNoText, selectedCardDeleteText, noCardSelectText, walletAmountText,
			addWalletAmountText, submitWalletAmountText;
	private SwitchCompat walletSwitch;
	private Spinner gatewaySpinner;
	private PaymentListAdapter gatewayAdapter;
	private ArrayList<Language> gateways;
	private ConfirmDialog deleteConfirmDialog;
	/**
	 * Server id of the selected card, set by setSelectedCard and used when the user deletes the
	 * selected card.
	 */
	public String cardId;
	/**
	 * `deletingSelectedCard` tells the delete and selection handlers whether the action came from
	 * the selected-card view or from a row in the list.
	 */
	private boolean clickedInsideDrawer, deletingSelectedCard;
	private MyFontEdittextView walletAmountField;
	private LinearLayoutManager layoutManager;
	/**
	 * Set from the intent; when true, adding or selecting a card closes the screen instead of
	 * staying on it.
	 */
	private boolean fromInvoice = false;
	/**
	 * detectCardType checks these lists in the order amex, discover, jcb, diners, visa,
	 * mastercard, so the first list with a match decides the brand.
	 */
	private static final String[] amexPrefixes = { "", "" };
	private static final String[] discoverPrefixes = { "", "", "", "" };
	private static final String[] jcbPrefixes = { "" };
	private static final String[] dinersPrefixes = { "", "", "", "", "", "", "", "", "", "", "" };
	private static final String[] visaPrefixes = { "" };
	private static final String[] mastercardPrefixes = { "", "", "", "", "", "" };
	private static final Pattern pattern = Pattern.compile("");

	/**
	 * Does nothing when the dialog was never built or is already closed, so the close icon, a
	 * wallet reset and a successful add can all call it.
	 */
	private void dismissCardDialog() {
		if (cardDialog != null && cardDialog.isShowing()) {
			cardDialog.dismiss();
		}
	}

	/**
	 * Builds a new dialog only when none is showing, then looks up its fields again, because the
	 * four field references must point at this dialog's views before the watchers are attached.
	 */
	private void showAddCardDialog() {
		if (cardDialog == null || !cardDialog.isShowing()) {
			cardDialog = new Dialog(PaymentActivity.this);
			cardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			cardDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			cardDialog.setContentView(R.layout.dialog_add_credit_card);
			saveCardButton = (MyFontButton) cardDialog.findViewById(R.id.ivSaveCard);
			saveCardButton.setOnClickListener(this);
			dialogCloseView = (ImageView) cardDialog.findViewById(R.id.tvDialogClose);
			dialogCloseView.setOnClickListener(this);
			cardNumberField = (MyFontEdittextView) cardDialog.findViewById(R.id.etCreditCardNumber);
			cvvField = (MyFontEdittextView) cardDialog.findViewById(R.id.etCvv);
			yearField = (MyFontEdittextView) cardDialog.findViewById(R.id.etYear);
			monthField = (MyFontEdittextView) cardDialog.findViewById(R.id.etMonth);
			setupCardInputWatchers();
			WindowManager.LayoutParams lp = cardDialog.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			cardDialog.getWindow().setAttributes(lp);
			// Back and outside taps do not close the dialog, so it ends only through the close
			// icon, a wallet reset or a successful add.
			cardDialog.setCancelable(false);
			cardDialog.show();
		}
	}

	private void setupCardInputWatchers() {
		// The number watcher reformats the text into dash-separated groups and shows a brand icon
		// as the user types.
		cardNumberField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// The brand comes from the current text, dashes included, and the first matching
			// branch sets the icon; no match clears it.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (DialogUtils.isEmptyInput(s.toString())) {
					cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}

				cardType = detectCardType(s.toString());
				if (cardType.equals("Visa")) {
					cardNumberField.setCompoundDrawablesWithIntrinsicBounds(
							ResourcesCompat.getDrawable(getResources(), R.drawable.ub__creditcard_visa, null), null,
							null, null);
				} else if (cardType.equals("MasterCard")) {
					cardNumberField.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat
							.getDrawable(getResources(), R.drawable.ub__creditcard_mastercard, null), null, null, null);
				} else if (cardType.equals("American Express")) {
					cardNumberField.setCompoundDrawablesWithIntrinsicBounds(
							ResourcesCompat.getDrawable(getResources(), R.drawable.ub__creditcard_amex, null), null,
							null, null);
				} else if (cardType.equals("Discover")) {
					cardNumberField.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat
							.getDrawable(getResources(), R.drawable.ub__creditcard_discover, null), null, null, null);
				} else if (cardType.equals("Diners Club")) {
					cardNumberField.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat
							.getDrawable(getResources(), R.drawable.ub__creditcard_discover, null), null, null, null);
				} else {
					cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}

				if (!cardNumberField.getText().toString().isEmpty()) {
					String cardNumberInput = cardNumberField.getText().toString();
					// Nineteen characters is sixteen digits plus three dashes, e.g.
					// "1234-5678-9012-3456", at which point focus moves on to the month field.
					int cardNumberInputLength = 19;
					if (cardNumberInput.length() == cardNumberInputLength) {
						monthField.requestFocus();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (text.length() > 0) {
					text = format(text.replace("-", ""));
					cardNumberField.removeTextChangedListener(this);
					cardNumberField.setText(text);
					cardNumberField.setSelection(text.length());
					cardNumberField.addTextChangedListener(this);
				}

			}

			// Puts a dash between groups of four digits.
			private String format(CharSequence input) {
				// Worked example: "123456789" becomes "1234-5678-9".
				int Groupsize = 4;
				String formattedString = "";
				char insertChar = '-';
				int count = 0;
				for (int i = 0; i < input.length(); i++) {
					formattedString += input.charAt(i);
					count++;
					// The `i < length - 1` test stops a dash after the final group, so "12345678"
					// becomes "1234-5678", not "1234-5678-".
					if (count == Groupsize && i < input.length() - 1) {
						formattedString += insertChar;
						count = 0;
					}
				}
				return formattedString;
			}
		});

		yearField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!yearField.getText().toString().isEmpty()) {
					String yearInput = yearField.getText().toString();
					int yearInputLength = 2;
					if (yearInput.length() == yearInputLength) {
						cvvField.requestFocus();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		monthField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!monthField.getText().toString().isEmpty()) {
					String monthInput = monthField.getText().toString();
					int monthInputLength = 5;
					if (monthInput.length() == monthInputLength) {
						yearField.requestFocus();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (monthField.getText().toString().length() == 2) {
					monthField.setText(s + "/");
				}
			}
		});
	}

	/**
	 * Builds a Stripe Card from the dialog fields, requests a token with the session's Stripe key,
	 * and on success sends that token either to the wallet top-up or to addCard. If validation
	 * fails, it shows the first failing check instead.
	 */
	private void submitCardToStripe() {
		DialogUtils.showProgressDialog(PaymentActivity.this, getResources().getString(R.string.msg_waiting_for_add_card),
				false, null);
		// The slash the month watcher adds is stripped before parsing, so "07/" gives 7.
		Card cardParams = new Card(cardNumberField.getText().toString(),
				Integer.parseInt(monthField.getText().toString().replace("/", "")),
				Integer.parseInt(yearField.getText().toString()), cvvField.getText().toString());
		// The messages go from specific to general: number, then expiry, then CVC, then a generic
		// card error if none of those three alone explains the failure.
		if (cardParams.validateCard()) {
			Logger.log("STRIPE_KEY", userSession.getStripeKey());
			new Stripe().createToken(cardParams, userSession.getStripeKey(), new TokenCallback() {
				@Override
				public void onSuccess(Token token) {
					Logger.log("CARD_CURRENCY", token.getCard().getCurrency());
					Logger.log("CARD_COUNTRY", token.getCard().getCountry());
					// The open wallet-amount input means this card is meant to pay for a top-up,
					// so the token goes to addWalletAmount with an empty card id instead of being
					// saved as a card.
					if (submitWalletAmountLayout.getVisibility() == View.VISIBLE) {
						if ((!TextUtils.isEmpty(walletAmountField.getText().toString())
								&& !TextUtils.equals(walletAmountField.getText().toString(), "0"))) {
							addWalletAmount(Double.parseDouble(walletAmountField.getText().toString()),
									token.getId(), "");
						}
					} else {
						String lastFour = token.getCard().getLast4();
						String paymentToken = token.getId();
						// No new progress dialog is shown here; the one opened at the start of
						// this method stays up until handleAddCardResponse removes it.
						addCard(paymentToken, lastFour, cardType);
					}
				}

				@Override
				public void onError(Exception error) {
					DialogUtils.showMessageDialog(getString(R.string.text_error), PaymentActivity.this);
					DialogUtils.removeProgressDialog();
				}
			});
		} else if (!cardParams.validateNumber()) {
			DialogUtils.showMessageDialog(getString(R.string.msg_number_invalid), PaymentActivity.this);
			DialogUtils.removeProgressDialog();
		} else if (!cardParams.validateExpiryDate()) {
			DialogUtils.showMessageDialog(getString(R.string.msg_date_invalid), PaymentActivity.this);
			DialogUtils.removeProgressDialog();
		} else if (!cardParams.validateCVC()) {
			DialogUtils.showMessageDialog(getString(R.string.msg_cvc_invalid), PaymentActivity.this);
			DialogUtils.removeProgressDialog();
		} else {
			DialogUtils.showMessageDialog(getString(R.string.msg_card_invalid), PaymentActivity.this);
			DialogUtils.removeProgressDialog();
		}
	}

	/**
	 * Asks for the user's cards, wallet data and gateway list; the reply comes back to onResponse
	 * with code 13 and is handled by handleCardsResponse.
	 */
	private void fetchCards() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("type", 10);
			jsonObject.accumulate("user_id", userSession.getUserId());
			jsonObject.accumulate("token", userSession.getSessionToken());
			new ApiRequest(PaymentActivity.this, "https://api.example/cards", jsonObject, 13,
					PaymentActivity.this, "POST");
			DialogUtils.showProgressDialog(PaymentActivity.this,
					getResources().getString(R.string.msg_waiting_for_getting_credit_cards), false, null);
		} catch (JSONException e) {
			Logger.handleException("ViewPaymentActivity", e);
		}
	}

	/**
	 * Rebuilt on every card-list reply so the adapter is bound to the freshly filled `cards` list.
	 */
	private void setupCardRecyclerView() {
		layoutManager = new LinearLayoutManager(this);
		cardRecyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
		cardRecyclerView.setHasFixedSize(true);
		cardRecyclerView.setLayoutManager(layoutManager);
		cardAdapter = new PaymentCardAdapter(this, cards) {
			@Override
			public void onCardSelected(int position) {
				// The position is kept so handleCardSelectionResponse can move this same card out
				// of the list once the server accepts the choice.
				selectedIndex = position;
				deletingSelectedCard = false;
				requestCardSelection(cards.get(position).getId());
			}

			@Override
			public void onCardDeleted(int position) {
				// The position is kept and the flag cleared so the confirm dialog deletes this
				// list row, not the selected card.
				deleteIndex = position;
				deletingSelectedCard = false;
				showDeleteConfirmDialog();
			}
		};
		cardRecyclerView.setAdapter(cardAdapter);
	}

	/**
	 * One dialog serves both kinds of delete: `deletingSelectedCard` decides whether the selected
	 * card's id or the list row at `deleteIndex` is sent.
	 */
	private void showDeleteConfirmDialog() {
		deleteConfirmDialog = new ConfirmDialog(PaymentActivity.this,
				getResources().getString(R.string.text_delete_card),
				getResources().getString(R.string.msg_are_you_sure), getResources().getString(R.string.text_yes),
				getResources().getString(R.string.text_no)) {
			@Override
			public void onYes() {
				deleteConfirmDialog.dismiss();
				if (deletingSelectedCard) {
					deleteCard(cardId);
				} else {
					// With an empty list there is no row to delete, so a message is shown instead
					// of calling deleteCard.
					if (cards.size() >= 1) {
						deleteCard(cards.get(deleteIndex).getId());
					} else {
						DialogUtils.showMessageDialog(getResources().getString(R.string.msg_you_not_delete_card),
								PaymentActivity.this);
					}
				}
			}

			@Override
			public void onNo() {
				deleteConfirmDialog.dismiss();
			}
		};
		deleteConfirmDialog.show();
	}

	/**
	 * Shown when a delete is refused with error 464; its positive button emails the admin through
	 * sendEmailToAdmin.
	 */
	private void showPaymentPendingDialog() {
		new ConfirmDialog(PaymentActivity.this, getResources().getString(R.string.text_payment_pending),
				getResources().getString(R.string.error_code_464), getResources().getString(R.string.text_email),
				getResources().getString(R.string.text_cancel)) {
			@Override
			public void onYes() {
				dismiss();
				sendEmailToAdmin();
			}

			@Override
			public void onNo() {
				dismiss();
			}
		}.show();
	}

	/**
	 * The gateway list starts empty and is filled by parseCards in handleCardsResponse; item
	 * selection has no effect here.
	 */
	private void setupGatewaySpinner() {
		gateways = new ArrayList<Language>();
		gatewayAdapter = new PaymentListAdapter(this, gateways);
		gatewaySpinner.setAdapter(gatewayAdapter);
		gatewaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Sent with either a Stripe token and an empty card id (new card) or an empty token and a
	 * saved card id; the reply returns as code 48.
	 */
	private void addWalletAmount(double amount, String paymentToken, String cardId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("type", 10);
			jsonObject.accumulate("wallet", amount);
			jsonObject.accumulate("card_id", cardId);
			jsonObject.accumulate("payment_token", paymentToken);
			jsonObject.accumulate("user_id", userSession.getUserId());
			jsonObject.accumulate("token", userSession.getSessionToken());
			new ApiRequest(PaymentActivity.this, "https://api.example/add_wallet_amount", jsonObject, 48,
					PaymentActivity.this, "POST");
			DialogUtils.showProgressDialog(PaymentActivity.this, "", false, null);
		} catch (JSONException e) {
			Logger.handleException("ViewPaymentActivity", e);
		}
	}

	/**
	 * Posts the Stripe token, last four digits and brand; the reply returns as code 9.
	 */
	private void addCard(String paymentToken, String lastFour, String cardType) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("type", 10);
			jsonObject.accumulate("payment_token", paymentToken);
			jsonObject.accumulate("last_four", lastFour);
			jsonObject.accumulate("card_type", cardType);
			jsonObject.accumulate("token", userSession.getSessionToken());
			jsonObject.accumulate("user_id", userSession.getUserId());
			new ApiRequest(PaymentActivity.this, "https://api.example/addcard", jsonObject, 9, PaymentActivity.this,
					"POST");
		} catch (JSONException e) {
			Logger.handleException("ViewPaymentActivity", e);
		}
	}

	/**
	 * If the parser accepts the reply, the screen either closes (opened from an invoice) or
	 * reloads the card list and closes the add dialog.
	 */
	private void handleAddCardResponse(String response) {
		if (responseParser.parseAddCard(response, cards)) {
			if (fromInvoice) {
				DialogUtils.removeProgressDialog();
				// Calls the base back handler directly, skipping this class's override, so no exit
				// dialog or slide animation runs.
				super.onBackPressed();
			} else {
				fetchCards();
				dismissCardDialog();
				DialogUtils.removeProgressDialog();
			}
		} else {
			DialogUtils.removeProgressDialog();
		}
	}

	/**
	 * Both lists are cleared before parsing because the parser fills them in place. The first card
	 * flagged as selected is shown on its own and removed from the list.
	 */
	private void handleCardsResponse(String response) {
		cards.clear();
		gateways.clear();
		HashMap<String, String> outputMap = new HashMap<String, String>();
		if (responseParser.parseCards(response, cards, outputMap, gateways)) {
			gatewayAdapter.notifyDataSetChanged();
			// The parser puts `wallet`, `wallet_currency_code` and `is_use_wallet` into outputMap;
			// the switch is on only when `is_use_wallet` is 1.
			walletAmountText.setText(outputMap.get("wallet") + " " + outputMap.get("wallet_currency_code"));
			walletSwitch.setChecked((Integer.valueOf(outputMap.get("is_use_wallet")) == 1));
			setupCardRecyclerView();
			int confirmedCardCount = cards.size();
			if (confirmedCardCount == 0) {
				setSelectedCardVisible(false);
				setCardListVisible(false);
			} else if (confirmedCardCount == 1) {
				setCardListVisible(false);
			} else {
				setCardListVisible(true);
			}
			// Example: cards [A, B(selected), C] gives B in the selected view and the list [A, C].
			// If no card is flagged, the selected view stays hidden.
			for (int i = 0; i < confirmedCardCount; i++) {
				if (1 == cards.get(i).getSelected()) {
					setSelectedCardVisible(true);
					setSelectedCard(i);
					break;
				} else {
					setSelectedCardVisible(false);
				}
			}
			DialogUtils.removeProgressDialog();
		} else {
			DialogUtils.removeProgressDialog();
		}
	}

	/**
	 * Moves the card at `position` out of `cards` into the selected view and records its id in
	 * `cardId`; the caller must pass a position that is valid in the list as it stands.
	 */
	private void setSelectedCard(int position) {
		selectedCard = cards.get(position);
		cards.remove(position);
		cardAdapter.notifyDataSetChanged();
		selectedCardNoText.setText(selectedCard.getCardNumber());
		cardId = selectedCard.getId();
	}

	/**
	 * On success, a new selected card is shown. After deleting the selected card it is the first
	 * card in the list; otherwise the old selection goes back to the end of the list and the
	 * clicked row is taken out.
	 */
	private void handleCardSelectionResponse(String response) {
		try {
			JSONObject jobject = new JSONObject(response);
			if (jobject.getBoolean("success")) {
				setSelectedCardVisible(true);
				if (deletingSelectedCard) {
					setSelectedCard(0);
				} else {
					// The old card is added at the end, so the clicked index still points at the
					// same row. Example: [A, B] with S selected, click B (1), giving [A, B, S],
					// then B is taken out, leaving [A, S].
					if (selectedCard != null) cards.add(selectedCard);
					setSelectedCard(selectedIndex);
					if (fromInvoice) {
						super.onBackPressed();
					}
				}
				DialogUtils.removeProgressDialog();
			} else {
				DialogUtils.showErrorDialog(jobject.getString("error_code"), PaymentActivity.this);
				DialogUtils.removeProgressDialog();
			}
		} catch (JSONException jse) {
			Logger.handleException("ViewPaymentActivity", jse);
		}
	}

	/**
	 * Showing the list also relabels the skip button to the continue text.
	 */
	private void setCardListVisible(boolean isVisible) {
		if (isVisible) {
			noItemText.setVisibility(View.GONE);
			cardRecyclerView.setVisibility(View.VISIBLE);
			skipPaymentButton.setText(getResources().getString(R.string.text_continue_or_next));
		} else {
			noItemText.setVisibility(View.VISIBLE);
			cardRecyclerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends 1 or 0 to match the switch after the tap; the reply comes back as code 49.
	 */
	private void setWalletUsed(int status) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("user_id", userSession.getUserId());
			jsonObject.accumulate("token", userSession.getSessionToken());
			jsonObject.accumulate("is_use_wallet", status);
			new ApiRequest(PaymentActivity.this, "https://api.example/change_user_wallet_status", jsonObject,
					49, PaymentActivity.this, "POST");
			DialogUtils.showProgressDialog(PaymentActivity.this, "", false, null);
		} catch (JSONException e) {
			Logger.handleException("ViewPaymentActivity", e);
		}
	}

	/**
	 * After deleting the selected card, it asks the server to select the first remaining card, or
	 * hides the selected view if none is left. After deleting a list row, it removes that row
	 * locally.
	 */
	private void handleDeleteCardResponse(String response) {
		try {
			JSONObject jobject = new JSONObject(response);
			if (jobject.getBoolean("success")) {
				if (deletingSelectedCard) {
					if (cards.size() >= 1) {
						requestCardSelection(cards.get(0).getId());
					} else {
						setSelectedCardVisible(false);
					}
				} else {
					// Uses the `deleteIndex` saved when the row's delete was tapped, so the list
					// must not have been reordered since.
					cards.remove(deleteIndex);
					cardAdapter.notifyItemRemoved(deleteIndex);
					if (cards.size() != 0) {
						setCardListVisible(true);
					} else {
						setCardListVisible(false);
					}
				}
				DialogUtils.removeProgressDialog();
			} else {
				DialogUtils.removeProgressDialog();
				// Error code "464" gets the payment-pending dialog with its email option; every
				// other code gets the generic error dialog.
				if (jobject.getString("error_code").equals("464")) {
					showPaymentPendingDialog();
				} else {
					DialogUtils.showErrorDialog(jobject.getString("error_code"), PaymentActivity.this);
				}
			}
		} catch (JSONException jse) {
			Logger.handleException("ViewPaymentActivity", jse);
		}
	}

	/**
	 * Hiding also clears `selectedCard`, so a later selection reply does not put a stale card back
	 * into the list.
	 */
	private void setSelectedCardVisible(boolean isVisible) {
		if (isVisible) {
			selectedCardView.setVisibility(View.VISIBLE);
			noCardSelectText.setVisibility(View.GONE);
		} else {
			selectedCardView.setVisibility(View.GONE);
			noCardSelectText.setVisibility(View.VISIBLE);
			selectedCard = null;
		}
	}

	/**
	 * On success, shows the new balance from the reply, closes the amount input and shows the
	 * server's message.
	 */
	private void handleAddWalletResponse(String response) {
		try {
			JSONObject jobject = new JSONObject(response);
			if (jobject.getBoolean("success")) {
				DialogUtils.removeProgressDialog();
				walletAmountText.setText(
						jobject.getString("wallet") + " " + jobject.getString("wallet_currency_code"));
				showWalletAmountInput(false);
				DialogUtils.showSuccessDialog(jobject.getString("message"), PaymentActivity.this);
			} else {
				DialogUtils.removeProgressDialog();
				DialogUtils.showErrorDialog(jobject.getString("error_code"), PaymentActivity.this);
			}
		} catch (JSONException jse) {
			Logger.handleException("ViewPaymentActivity", jse);
		}
	}

	/**
	 * Opening the input clears and focuses the amount field. Closing it restores the add-amount
	 * row and also closes any open card dialog.
	 */
	private void showWalletAmountInput(boolean isShow) {
		if (isShow) {
			addWalletAmountLayout.setVisibility(View.GONE);
			submitWalletAmountLayout.setVisibility(View.VISIBLE);
			walletAmountField.getText().clear();
			walletAmountField.requestFocus();
		} else {
			submitWalletAmountLayout.setVisibility(View.GONE);
			addWalletAmountLayout.setVisibility(View.VISIBLE);
			dismissCardDialog();
		}
	}

	/**
	 * Only clears the progress dialog or shows the error; the switch keeps whatever state the user
	 * set.
	 */
	private void handleWalletStatusResponse(String response) {
		try {
			JSONObject jobject = new JSONObject(response);
			if (jobject.getBoolean("success")) {
				DialogUtils.removeProgressDialog();
			} else {
				DialogUtils.removeProgressDialog();
				DialogUtils.showErrorDialog(jobject.getString("error_code"), PaymentActivity.this);
			}
		} catch (JSONException jse) {
			Logger.handleException("ViewPaymentActivity", jse);
		}
	}

	// Picks the card brand from the number's leading digits.
	private String detectCardType(String number) {
		// An empty input, or one matching none of the lists, gives "Unknown".
		if (!DialogUtils.isEmptyInput(number)) {
			if (DialogUtils.hasPrefix(number, amexPrefixes)) {
				return "American Express";
			}
			if (DialogUtils.hasPrefix(number, discoverPrefixes)) {
				return "Discover";
			}
			if (DialogUtils.hasPrefix(number, jcbPrefixes)) {
				return "";
			}
			if (DialogUtils.hasPrefix(number, dinersPrefixes)) {
				return "Diners Club";
			}
			if (DialogUtils.hasPrefix(number, visaPrefixes)) {
				return "Visa";
			}
			if (DialogUtils.hasPrefix(number, mastercardPrefixes)) {
				return "MasterCard";
			}
		}
		return "Unknown";
	}

	/**
	 * Tells the server which card is the default; the reply comes back as code 30 and is handled
	 * by handleCardSelectionResponse.
	 */
	private void requestCardSelection(String cardId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("type", 10);
			jsonObject.accumulate("user_id", userSession.getUserId());
			jsonObject.accumulate("card_id", cardId);
			jsonObject.accumulate("token", userSession.getSessionToken());
			new ApiRequest(PaymentActivity.this, "https://api.example/card_selection", jsonObject, 30,
					PaymentActivity.this, "POST");
			DialogUtils.showProgressDialog(PaymentActivity.this, getResources().getString(R.string.msg_loading), false, null);
		} catch (JSONException e) {
			Logger.handleException("ViewPaymentActivity", e);
		}
	}

	/**
	 * The reply comes back as code 14 and is handled by handleDeleteCardResponse, which uses
	 * `deletingSelectedCard` to decide what to update.
	 */
	private void deleteCard(String cardId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("type", 10);
			jsonObject.accumulate("card_id", cardId);
			jsonObject.accumulate("token", userSession.getSessionToken());
			jsonObject.accumulate("user_id", userSession.getUserId());
		} catch (JSONException e) {
			Logger.handleException("ViewPaymentActivity", e);
		}
		DialogUtils.showProgressDialog(PaymentActivity.this, getResources().getString(R.string.msg_waiting_for_delete_card),
				false, null);
		new ApiRequest(PaymentActivity.this, "https://api.example/delete_card", jsonObject, 14,
				PaymentActivity.this, "POST");
	}

	@Override
	public void onResponse(String response, int request) {
		if (!TextUtils.isEmpty(response)) {
			switch (request) {
			case 9:
				Logger.log("ADD_CARD", response);
				handleAddCardResponse(response);
				break;
			case 13:
				Logger.log("GET_CARDS", response);
				handleCardsResponse(response);
				break;
			case 14:
				Logger.log("DELETE_CARD", response);
				handleDeleteCardResponse(response);
				break;
			case 30:
				Logger.log("CARD_SELECTION", response);
				handleCardSelectionResponse(response);
				break;
			case 39:
				Logger.log("GET_APP_KEYS", response);
				responseParser.parseAppSettings(response);
				break;
			case 48:
				Logger.log("ADD_WALLET_AMOUNT", response);
				handleAddWalletResponse(response);
				break;
			case 49:
				Logger.log("CHANGE_USER_WALLET_STATUS", response);
				handleWalletStatusResponse(response);
				break;
			}
		}
	}

	@Override
	public void onConnectivityChanged(boolean isConnected) {
		if (isConnected) {
			dismissInternetDialog();
		} else {
			showInternetDialog();
		}
	}

	@Override
	public void onLocationProvidersChanged(boolean isGpsEnabled) {
		if (isGpsEnabled) {
			dismissGpsDialog();
		} else {
			showGpsDialog();
		}
	}

	@Override
	public void onClientApproved() {
		handleAdminApproved();
	}

	@Override
	public void onClientDeclined() {
		handleAdminNotApproved();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivSaveCard:
			if (isInputValid()) {
				submitCardToStripe();
			}
			break;
		case R.id.btnSkipPayment:
			openMainDrawer();
			break;
		case R.id.btnAddCard:
			if (submitWalletAmountLayout.getVisibility() == View.VISIBLE) {
				if ((!TextUtils.isEmpty(walletAmountField.getText().toString())
						&& !TextUtils.equals(walletAmountField.getText().toString(), "0"))) {
					showAddCardDialog();
				} else {
					DialogUtils.showMessageDialog(getResources().getString(R.string.msg_plz_enter_valid),
							PaymentActivity.this);
				}
			} else {
				showAddCardDialog();
			}
			break;
		case R.id.tvDialogClose:
			dismissCardDialog();
			break;
		case R.id.tvSelectedCardDelete:
			deletingSelectedCard = true;
			showDeleteConfirmDialog();
			break;
		case R.id.switchWalletUsed:
			// The click fires after the switch has already toggled, so isChecked() reads the new
			// state.
			if (walletSwitch.isChecked()) {
				setWalletUsed(1);
			} else {
				setWalletUsed(0);
			}
			break;
		case R.id.tvAddWalletAmount:
			showWalletAmountInput(true);
			break;
		case R.id.tvSubmitWalletAmount:
			try {
				// A top-up from a saved card needs a selected card and an amount that is non-empty
				// and not "0". A non-numeric amount is caught as NumberFormatException and gets
				// the same message.
				if (selectedCard != null) {
					if (!TextUtils.isEmpty(walletAmountField.getText().toString())
							&& !TextUtils.equals(walletAmountField.getText().toString(), "0")) {
						addWalletAmount(Double.parseDouble(walletAmountField.getText().toString()), "",
								selectedCard.getId());
					} else {
						DialogUtils.showMessageDialog(getResources().getString(R.string.msg_plz_enter_valid),
								PaymentActivity.this);
					}
				} else {
					DialogUtils.showMessageDialog(getResources().getString(R.string.msg_plz_add_credit_card),
							PaymentActivity.this);
				}
			} catch (NumberFormatException nfe) {
				DialogUtils.showMessageDialog(getResources().getString(R.string.msg_plz_enter_valid), PaymentActivity.this);
			}
			break;
		case R.id.llAddCreditDebit:
			Log.d("creditDebit","clicked");
			showAddCardDialog();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		showDemoDialog(this);
		fetchAppKeys(this);
		selectedCardView = (CardView) findViewById(R.id.cvSelectedCard);
		selectedCardNoText = (MyFontTextView) findViewById(R.id.tvSelectedCardNo);
		selectedCardDeleteText = (MyFontTextView) findViewById(R.id.tvSelectedCardDelete);
		selectedCardDeleteText.setOnClickListener(PaymentActivity.this);
		noCardSelectText = (MyFontTextView) findViewById(R.id.tvNoCardSelect);
		skipPaymentButton = (MyFontButton) findViewById(R.id.btnSkipPayment);
		skipPaymentButton.setOnClickListener(PaymentActivity.this);
		noItemText = (MyTitleFontTextView) findViewById(R.id.tvNoItem);
		addCardButton = (MyFontButton) findViewById(R.id.btnAddCard);
		addCardButton.setOnClickListener(this);
		walletAmountText = (MyFontTextView) findViewById(R.id.tvWalletAmount);
		addWalletAmountText = (MyFontTextView) findViewById(R.id.tvAddWalletAmount);
		submitWalletAmountText = (MyFontTextView) findViewById(R.id.tvSubmitWalletAmount);
		submitWalletAmountText.setOnClickListener(PaymentActivity.this);
		addWalletAmountText.setOnClickListener(PaymentActivity.this);
		creditCardListLayout = (LinearLayout) findViewById(R.id.llCreditCardList);
		submitWalletAmountLayout = (LinearLayout) findViewById(R.id.llSubmitWalletAmount);
		addWalletAmountLayout = (LinearLayout) findViewById(R.id.llAddWalletAmount);
		walletAmountField = (MyFontEdittextView) findViewById(R.id.etWalletAmount);
		walletSwitch = (SwitchCompat) findViewById(R.id.switchWalletUsed);
		gatewaySpinner = (Spinner) findViewById(R.id.spinnerPaymentGateWay);
		walletSwitch.setOnClickListener(PaymentActivity.this);
		creditCardViewLayout = (LinearLayout) findViewById(R.id.llCreditCardView);
		addCreditDebitLayout=(LinearLayout)findViewById(R.id.llAddCreditDebit);
		addCreditDebitLayout.setOnClickListener(this);
		// The list must exist before fetchCards, because handleCardsResponse clears and refills it
		// in place.
		cards = new ArrayList<PaymentCard>();
		fetchCards();
		initToolbar();
		if (getIntent() != null) {
			clickedInsideDrawer = getIntent().getExtras().getBoolean("is_click_inside_drawer");
			fromInvoice = getIntent().getExtras().getBoolean("is_from_invoice");
			if (clickedInsideDrawer || fromInvoice) {
				setTitle(getResources().getString(R.string.text_payments));
				skipPaymentButton.setVisibility(View.GONE);
			}
		}
		// Starts with the selected-card view hidden until the card list reply shows one.
		setSelectedCardVisible(false);
		// Creates `gateways`, which handleCardsResponse clears and fills, so it has to exist
		// before that reply is handled.
		setupGatewaySpinner();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAdminApprovedListener(this);
		setConnectivityListener(this);
	}

	@Override
	protected boolean isInputValid() {
		boolean isValid = true;
		String inputAlert = null;
		String monthInput = monthField.getText().toString().replace("/", "");
		if (cardNumberField.getText().toString().isEmpty()) {
			inputAlert = getString(R.string.msg_enter_card_number);
			cardNumberField.requestFocus();
		} else if (yearField.getText().toString().isEmpty()) {
			inputAlert = getString(R.string.msg_enter_year);
			yearField.requestFocus();
		} else if (monthInput.isEmpty()) {
			inputAlert = getString(R.string.msg_enter_month);
			monthField.requestFocus();
		} else if (cvvField.getText().toString().isEmpty()) {
			inputAlert = getString(R.string.msg_enter_cvv);
			cvvField.requestFocus();
		} else if (Integer.valueOf(monthInput) > 12) {
			inputAlert = getString(R.string.msg_enter_valid_month);
			monthField.requestFocus();
		}
		if (inputAlert != null) {
			Toast.makeText(this, inputAlert, Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		return isValid;
	}

	@Override
	public void onBackPressed() {
		if (submitWalletAmountLayout.getVisibility() == View.VISIBLE) {
			showWalletAmountInput(false);
		} else if (clickedInsideDrawer || fromInvoice) {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else {
			showExitDialog(this);
		}
	}

	@Override
	public void onNavigateBack() {
		onBackPressed();
	}
}
