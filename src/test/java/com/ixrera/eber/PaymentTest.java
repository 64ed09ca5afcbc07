/*
 * Robolectric tests for the payment screen, run against a BackendStub started fresh for each test
 * with a user signed in through ProfileTest.signIn. The call helper posts JSON to the backend as
 * the app does, and is used both to seed cards and to read back what the screen changed. Whether
 * the card processor issues tokens and whether charges succeed are static switches. Tests turn
 * them on partway through, and the teardown turns them off so the next test starts with refusals.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrera.R;
import com.stripe.android.Stripe;

import backend.BackendStub;
import backend.Trips;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** The payment screen: cards and wallet, adding a card through the card processor, choosing, deleting, topping up. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private BackendStub backend;
    private final AppRun run = new AppRun();
    private JSONObject user;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
        user = ProfileTest.signIn(backend);
    }

    @After
    public void stopBackend() {
        // Both switches are static, so without this reset they would carry over to every later
        // test.
        Stripe.setIssueTokens(false);
        Trips.chargesSucceed = false;
        backend.stop();
    }

    /** Posts a request to the stand-in as the app would, for what a test needs it to hold. */
    static JSONObject call(BackendStub backend, String name, JSONObject request) throws Exception {
        // setDoOutput turns the request into a POST with the JSON as its body. The \A delimiter
        // makes Scanner return the whole reply as one token. An HTTP error status makes
        // getInputStream throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/" + name).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(request.toString().getBytes("UTF-8"));
        out.close();
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /**
     * Reads the user's stored cards back from the backend rather than from the screen.
     */
    private JSONArray cards() throws Exception {
        return call(backend, "cards", new JSONObject().put("user_id", user.get("user_id")).put("token", user.get("token"))).getJSONArray("card");
    }

    /**
     * The flag says whether the screen was opened from the drawer. The skip button is hidden when
     * it is true, and skipLeadsHome uses false to show it.
     */
    private void openPayment(boolean fromDrawer) {
        run.open(new Intent(AppRun.app(), PaymentActivity.class).putExtra("is_click_inside_drawer", fromDrawer));
    }

    private String shown(int id) {
        return ((TextView) run.screen.findViewById(id)).getText().toString();
    }

    /**
     * Fills all four fields, taps save and settles, so the card processor and backend calls finish
     * before the caller asserts.
     */
    private void saveCard(Dialog form, String number, String month, String year, String cvc) {
        ((EditText) form.findViewById(R.id.etCreditCardNumber)).setText(number);
        ((EditText) form.findViewById(R.id.etMonth)).setText(month);
        ((EditText) form.findViewById(R.id.etYear)).setText(year);
        ((EditText) form.findViewById(R.id.etCvv)).setText(cvc);
        form.findViewById(R.id.ivSaveCard).performClick();
        run.settle();
    }

    /**
     * Returns null when no alert has been shown yet, so a test can tell that case from an empty
     * message.
     */
    private static String alert() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void cardIsCheckedTokenizedAndAdded() throws Exception {
        openPayment(true);
        // With no cards and no top-up, the wallet shows 0 and no card is selected.
        assertEquals("0 MYR", shown(R.id.tvWalletAmount));
        assertEquals(View.GONE, run.screen.findViewById(R.id.cvSelectedCard).getVisibility());
        assertEquals(View.GONE, run.screen.findViewById(R.id.btnSkipPayment).getVisibility());

        run.screen.findViewById(R.id.btnAddCard).performClick();
        Dialog form = AppRun.dialog();
        // Saving with every field empty stops at the first check, the card number.
        saveCard(form, "", "", "", "");
        assertEquals(run.screen.getString(R.string.msg_enter_card_number), ShadowToast.getTextOfLatestToast());
        EditText number = (EditText) form.findViewById(R.id.etCreditCardNumber);
        // This number differs from the next one only in its last digit and is refused as invalid.
        // The field also reformats the number into dash-separated groups of four.
        saveCard(form, "4242424242424241", "12", "30", "123");
        assertEquals("4242-4242-4242-4241", number.getText().toString());
        assertEquals(run.screen.getString(R.string.msg_number_invalid), alert());
        // A month of 13 is refused with a toast; a two-digit CVC is refused with an alert.
        saveCard(form, "4242424242424242", "13", "30", "123");
        assertEquals(run.screen.getString(R.string.msg_enter_valid_month), ShadowToast.getTextOfLatestToast());
        saveCard(form, "4242424242424242", "12", "30", "12");
        assertEquals(run.screen.getString(R.string.msg_cvc_invalid), alert());

        // The card is valid, but the processor issues no token, so an error is shown and nothing
        // is stored.
        saveCard(form, "4242424242424242", "12", "30", "123");
        assertEquals("the card processor answers unpaid", run.screen.getString(R.string.text_error), alert());
        assertEquals(0, cards().length());

        // Once tokens are issued, the card is saved with its last four digits and a tok_ token,
        // and it becomes the selected card.
        Stripe.setIssueTokens(true);
        saveCard(form, "4242424242424242", "12", "30", "123");
        JSONObject card = cards().getJSONObject(0);
        assertEquals("4242", card.getString("last_four"));
        assertTrue(card.getString("payment_token").startsWith("tok_"));
        assertEquals(View.VISIBLE, run.screen.findViewById(R.id.cvSelectedCard).getVisibility());
        assertEquals("4242", shown(R.id.tvSelectedCardNo));
    }

    @Test
    public void defaultCardWalletTopUpAndDelete() throws Exception {
        // Two cards are added before the screen opens. The first one added is the default and
        // shows as selected, so the list holds only the other card.
        for (String[] card : new String[][] {{"4242", "Visa"}, {"4444", "MasterCard"}}) {
            call(backend, "addcard", new JSONObject().put("user_id", user.get("user_id")).put("token", user.get("token"))
                    .put("payment_token", "tok_" + card[0]).put("last_four", card[0]).put("card_type", card[1]));
        }
        openPayment(true);
        assertEquals("4242", shown(R.id.tvSelectedCardNo));
        RecyclerView list = (RecyclerView) run.screen.findViewById(R.id.card_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // Choosing the listed card makes it the default on the backend, and the previous default
        // is cleared.
        list.getChildAt(0).findViewById(R.id.llCreditCard).performClick();
        run.settle();
        assertEquals("4444", shown(R.id.tvSelectedCardNo));
        assertEquals(1, cards().getJSONObject(1).getInt("is_default"));
        assertEquals(0, cards().getJSONObject(0).getInt("is_default"));

        run.screen.findViewById(R.id.switchWalletUsed).performClick();
        run.settle();
        // The check reads the sign-in object directly and relies on the backend updating that same
        // object.
        assertEquals(1, user.getInt("is_use_wallet"));

        run.screen.findViewById(R.id.tvAddWalletAmount).performClick();
        ((EditText) run.screen.findViewById(R.id.etWalletAmount)).setText("25");
        // The first top-up is refused while charges fail, so the wallet stays at 0. The second,
        // sent once charges succeed, adds the 25 entered.
        run.screen.findViewById(R.id.tvSubmitWalletAmount).performClick();
        run.settle();
        assertEquals("the card is refused", "0 MYR", shown(R.id.tvWalletAmount));
        Trips.chargesSucceed = true;
        run.screen.findViewById(R.id.tvSubmitWalletAmount).performClick();
        run.settle();
        assertEquals("25 MYR", shown(R.id.tvWalletAmount));
        assertEquals("The amount is added to your wallet.", alert());

        // A trip with a pending payment blocks deleting the selected card: the screen shows the
        // pending-payment text and both cards remain.
        JSONObject unpaid = new JSONObject().put("_id", "trip-unpaid").put("user_id", user.get("user_id")).put("is_pending_payments", 1);
        backend.trips.add(unpaid);
        run.screen.findViewById(R.id.tvSelectedCardDelete).performClick();
        AppRun.dialog().findViewById(R.id.btnYes).performClick();
        run.settle();
        assertTrue(run.texts(), run.texts().contains(run.screen.getString(R.string.text_payment_pending)));
        assertEquals(2, cards().length());

        // With the pending trip gone, deleting the listed card leaves only the default card, and
        // the list becomes empty.
        backend.trips.remove(unpaid);
        list.getChildAt(0).findViewById(R.id.ivCardDelete).performClick();
        AppRun.dialog().findViewById(R.id.btnYes).performClick();
        run.settle();
        assertEquals(1, cards().length());
        assertEquals("4444", cards().getJSONObject(0).getString("last_four"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void skipLeadsHome() {
        openPayment(false);
        // When the screen was not opened from the drawer, skip starts the home screen.
        run.screen.findViewById(R.id.btnSkipPayment).performClick();
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
