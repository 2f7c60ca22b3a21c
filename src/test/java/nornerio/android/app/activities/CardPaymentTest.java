/*
 * Drives the guest's payment screens through several cases. A card payment is first declined by
 * the billing service, then accepted. The card form checks its fields one by one, and server-side
 * card errors appear in a dialog. A checkout failure is passed back to the caller, and Android Pay
 * runs from masked wallet to confirmed order. guestCheckout leaves two tees at $15 and a $5 rate,
 * which is why each order shows $35.00.
 */
package nornerio.android.app.activities;

import static nornerio.android.app.activities.PaymentFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;

import java.util.List;

import nornerio.android.app.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import phone.Phone;
import storeserver.StoreServer;

/** Paying by card and by Android Pay, billing services that decline unless a test accepts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CardPaymentTest {

    /**
     * The accept and ready-to-pay switches are static and outlive a test, so both are reset after
     * each one to start the next with declined cards and no Android Pay.
     */
    @After
    public void declineAgain() {
        StoreServer.acceptCardPayments(false);
        Wallet.setReadyToPayForTests(false);
    }

    /**
     * Fills every field, picks index 20 of the expiry years and taps Pay now; empty strings clear
     * a field, so each call replaces what the last one typed.
     */
    private static void fill(Activity card, String number, String first, String last, String cvv) throws Exception {
        ((EditText) card.findViewById(R.id.editTxt_card_number)).setText(number);
        ((EditText) card.findViewById(R.id.editTxt_card_firstname)).setText(first);
        ((EditText) card.findViewById(R.id.editTxt_card_lastname)).setText(last);
        ((Spinner) card.findViewById(R.id.expiry_year_sp)).setSelection(20);
        ((EditText) card.findViewById(R.id.EditText_cvv)).setText(cvv);
        card.findViewById(R.id.btn_pay_now).performClick();
        Phone.settle();
    }

    @Test
    public void aDeclinedCardEndsOnTheFailureTextAndAnAcceptedOneOnTheOrder() throws Exception {
        guestCheckout();
        Activity options = paymentOptions();
        // Row 0 of the payment modes opens the card details screen.
        pay(options, 0);
        Activity card = AddressFlow.next(options, CardDetailsActivity.class).get();
        assertTrue(Phone.texts(card).contains("5 Guest Ave"));
        // With the number typed in groups and cards still declined, the result screen shows the
        // failure text.
        fill(card, "4242 4242 4242 4242", "Gina", "Guest", "123");
        Activity result = AddressFlow.next(card, ThankYouActivity.class).get();
        assertTrue(Phone.texts(result).toString(), Phone.texts(result).contains("Payment failed"));

        // Once the server accepts cards, a fresh pass from the options screen ends on a numbered
        // order.
        StoreServer.acceptCardPayments(true);
        pay(options, 0);
        card = AddressFlow.next(options, CardDetailsActivity.class).get();
        fill(card, "4242424242424242", "Gina", "Guest", "123");
        List<String> texts = Phone.texts(AddressFlow.next(card, ThankYouActivity.class).get());
        assertTrue(texts.toString(), texts.contains("Thank you") && texts.contains("Amount: $35.00"));
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.matches("Order #\\d+")));
    }

    @Test
    public void theCardFormChecksEachFieldInTurn() throws Exception {
        AddressFlow.start();
        // The form is opened alone with an empty intent, since only its checks are under test.
        Activity card = Robolectric.buildActivity(CardDetailsActivity.class, new Intent()).setup().get();
        fill(card, "", "", "", "");
        assertTrue(Phone.texts(card).contains("Please enter the card number"));
        // Twenty digits are too many, so the number is rejected before the names are looked at.
        fill(card, "42424242424242424242", "", "", "");
        assertTrue(Phone.texts(card).contains("Please enter a valid card number"));
        fill(card, "4242424242424242", "", "", "");
        assertTrue(Phone.texts(card).contains("Please enter the first name"));
        // A last name of one space counts as empty.
        fill(card, "4242424242424242", "Gina", " ", "");
        assertTrue(Phone.texts(card).contains("Please enter the last name"));
        fill(card, "4242424242424242", "Gina", "Guest", "");
        // From the CVV on, errors come as toasts instead of form texts; two digits are too few.
        assertEquals("Please enter the CVV number", ShadowToast.getTextOfLatestToast());
        fill(card, "4242424242424242", "Gina", "Guest", "12");
        assertEquals("Please check the CVV number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServersCardErrorsAreListedAndACheckoutFailureGoesBack() throws Exception {
        guestCheckout();
        Activity options = paymentOptions();
        pay(options, 0);
        Activity card = AddressFlow.next(options, CardDetailsActivity.class).get();
        fill(card, "4242424242424241", "Gina", "Guest", "123");
        // The server rejects this number, and the dialog shows the field and its message as
        // separate texts.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(List.of("number", "is not a valid card number")));

        Intent failure = new Intent().putExtra(options.getString(R.string.tag_checkout_failure), true);
        // A result flagged as a checkout failure makes the options screen finish and pass the same
        // flag back to its caller.
        shadowOf(options).callOnActivityResult(201, Activity.RESULT_OK, failure);
        assertTrue(options.isFinishing());
        assertTrue(shadowOf(options).getResultIntent().hasExtra(options.getString(R.string.tag_checkout_failure)));
    }

    @Test
    public void androidPayReviewsAndConfirmsTheOrderAfterAMaskedWallet() throws Exception {
        // Android Pay appears among the modes only when the wallet reports ready, and its order
        // succeeds only with cards accepted.
        Wallet.setReadyToPayForTests(true);
        StoreServer.acceptCardPayments(true);
        guestCheckout();
        Activity options = paymentOptions();
        assertTrue(Phone.texts(options).contains("Android Pay"));
        pay(options, 3);
        ((android.view.ViewGroup) options.findViewById(R.id.google_wallet_fragment_container)).getChildAt(0).performClick();
        Intent request = shadowOf(options).getNextStartedActivity();
        assertEquals("com.google.android.gms.wallet.ACTION_LOAD_MASKED_WALLET", request.getAction());
        // The masked wallet handed back is built from an empty parcel and sent under the
        // masked-wallet extra with an OK result.
        Intent wallet = new Intent().putExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET", MaskedWallet.CREATOR.createFromParcel(Parcel.obtain()));
        shadowOf(options).receiveResult(request, Activity.RESULT_OK, wallet);
        Phone.settle();

        Activity review = AddressFlow.next(options, AndroidPayCheckoutActivity.class).get();
        // The review shows the same total and the full name from the checkout address.
        assertTrue(Phone.texts(review).toString(), Phone.texts(review).containsAll(List.of("$35.00", "Gina Guest")));
        review.findViewById(R.id.android_pay_confirm_button).performClick();
        request = shadowOf(review).getNextStartedActivity();
        Parcel token = Parcel.obtain();
        token.writeString("wallet-token");
        // Rewinds the parcel so the full wallet is read from the token string just written, not
        // from past its end.
        token.setDataPosition(0);
        shadowOf(review).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET", FullWallet.CREATOR.createFromParcel(token)));
        Phone.settle();
        List<String> texts = Phone.texts(AddressFlow.next(review, ThankYouActivity.class).get());
        assertTrue(texts.toString(), texts.contains("Thank you") && texts.contains("Amount: $35.00"));
    }
}
