/*
 * Drives a guest's checkout into the payment options screen through the helpers imported from
 * PaymentFlow, and reads each screen back as its list of visible texts. Each test makes a
 * checkout, opens the options activity, then applies offers, picks a payment mode or answers
 * dialogs. It then checks the totals, the activity started next, or the checkout and cart left
 * behind. AddressFlow supplies the dialog answers, the wait for the next activity and the
 * application context.
 */
package nornerio.android.app.activities;

import static nornerio.android.app.activities.PaymentFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import java.util.List;

import ecommerce.plobalapps.shopify.common.SDKUtility;

import nornerio.android.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import phone.Phone;
import plobalapps.android.baselib.utils.CategoryCache;

/** The payment options of a guest's checkout: order summary, offers and the modes that need no card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PaymentOptionsActivityTest {

    /**
     * Starting totals: the $30.00 subtotal plus $5.00 shipping gives $35.00. The modes that need
     * no card are listed, and Android Pay is not.
     */
    @Test
    public void aCouponAndAGiftCardChangeTheTotals() throws Exception {
        guestCheckout();
        Activity options = paymentOptions();
        List<String> texts = Phone.texts(options);
        assertTrue(texts.toString(), texts.containsAll(List.of("2 items", "Subtotal", "$30.00", "Shipping", "$5.00", "$35.00",
                "Gina Guest", "5 Guest Ave", "Austin", "Credit or debit card", "Pay on the web", "Bank deposit")));
        assertFalse(texts.contains("Android Pay"));

        // The coupon adds a $3.00 discount row, taking $35.00 down to $32.00, while shipping stays
        // at $5.00.
        offer(options, R.id.layout_coupon_code, "save10");
        texts = Phone.texts(options);
        assertTrue(texts.toString(), texts.containsAll(List.of("Discount", "- $3.00", "$5.00", "$32.00", "You save $3.00")));
        // Removing the coupon asks for confirmation first; only after the positive answer does the
        // total go back to $35.00 and the discount row disappear.
        options.findViewById(R.id.img_coupon_select).performClick();
        AddressFlow.answerDialog(DialogInterface.BUTTON_POSITIVE);
        texts = Phone.texts(options);
        assertTrue(texts.toString(), texts.contains("$35.00") && !texts.contains("Discount"));

        // The gift card is shown masked to its last four characters and takes $25.00 off $35.00,
        // leaving $10.00.
        offer(options, R.id.layout_gift_card, "GIFT-2017-AB12");
        texts = Phone.texts(options);
        assertTrue(texts.toString(), texts.containsAll(List.of("Gift card : ****AB12", "- $25.00", "****AB12", "$10.00")));
        options.findViewById(R.id.payment_options_gift_remove).performClick();
        AddressFlow.answerDialog(DialogInterface.BUTTON_POSITIVE);
        texts = Phone.texts(options);
        assertTrue(texts.toString(), texts.contains("$35.00") && !texts.contains("****AB12"));
    }

    @Test
    public void aBankDepositShowsTheBankDetailsAndEndsOnTheThankYouScreenWithTheExactAmount() throws Exception {
        guestCheckout(1);
        Activity options = paymentOptions();
        offer(options, R.id.layout_coupon_code, "save10");
        // Index 2 is the choice this test expects to lead to the bank deposit screen.
        pay(options, 2);
        Activity deposit = AddressFlow.next(options, BankDepositActivity.class).get();
        assertTrue(Phone.texts(deposit).toString(), Phone.texts(deposit).containsAll(List.of("Account number", "000123456789", "Harbor Savings Bank")));
        deposit.findViewById(R.id.confirm_button).performClick();
        // The deposit is confirmed in a dialog, and only its positive answer starts the thank-you
        // screen.
        AddressFlow.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Activity thankYou = AddressFlow.next(deposit, ThankYouActivity.class).get();
        List<String> texts = Phone.texts(thankYou);
        assertTrue(texts.toString(), texts.containsAll(List.of("Thank you", "Your order has been placed", "Amount: $18.50")));
        // The order number comes from the server, so only its form is checked.
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.matches("Order #\\d+")));
        // A placed order leaves the SDK with no current checkout and the cart empty.
        assertEquals(null, SDKUtility.getInstance(AddressFlow.app).getCheckout());
        assertTrue(CategoryCache.getInstance(AddressFlow.app).getCartItems().isEmpty());
    }

    @Test
    public void webCheckoutOpensTheCheckoutsWebPage() throws Exception {
        guestCheckout();
        Activity options = paymentOptions();
        // Index 1 is the choice this test expects to hand over to the web checkout.
        pay(options, 1);
        Activity web = AddressFlow.next(options, MainActivityContainer.class).get();
        String url = shadowOf((WebView) web.findViewById(R.id.container_webview)).getLastLoadedUrl();
        // The web view loads exactly the checkout's own web URL, which points at the local store
        // server.
        assertEquals(SDKUtility.getInstance(AddressFlow.app).getCheckout().getWebUrl(), url);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
    }

    @Test
    public void emptyCodesAreRefusedOnTheDeviceAndUnknownOnesByTheServer() throws Exception {
        guestCheckout();
        Activity options = paymentOptions();
        // A blank code is refused on the device with a prompt. An unknown code goes to the server
        // and comes back with the server's error.
        offer(options, R.id.layout_coupon_code, " ");
        assertTrue(dialogTexts().contains("Please enter a coupon code"));
        offer(options, R.id.layout_coupon_code, "NOPE");
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Unable to find a valid discount matching the code entered"));
        offer(options, R.id.layout_gift_card, "");
        assertTrue(dialogTexts().contains("Please enter a gift card code"));
        offer(options, R.id.layout_gift_card, "GIFT-2016-EF56");
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Gift card has no balance left"));
        // None of the refused codes changed the $35.00 total.
        assertTrue(Phone.texts(options).contains("$35.00"));
    }

    @Test
    public void withoutACheckoutTheErrorScreenOffersARetry() throws Exception {
        // Only the app is started and no guest checkout is made, so the options screen has nothing
        // to load.
        AddressFlow.start();
        Activity options = paymentOptions();
        assertTrue(Phone.texts(options).toString(), Phone.texts(options).containsAll(List.of("An unexpected error occurred", "Retry")));
    }
}
