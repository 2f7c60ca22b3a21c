/*
 * Checks the guest address store under Robolectric. Addresses are saved per user and listed in the
 * order they were added. Each can be fetched alone by its numeric id, and only the user who owns
 * it can delete it.
 */
package ecommerce.plobalapps.shopify.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import plobalapps.android.baselib.model.AddressModel;

@RunWith(RobolectricTestRunner.class)
public class AddressStoreTest {

    /**
     * Builds a model through Gson from a two-field JSON object, so only the user and the city are
     * set; both strings go in unescaped, so they must hold no quotes.
     */
    private AddressModel address(String user, String city) {
        return new Gson().fromJson("{\"user_id\":\"" + user + "\",\"city\":\"" + city + "\"}", AddressModel.class);
    }

    @Test
    public void guestAddressesBelongToTheirUser() {
        AddressStore store = new AddressStore(RuntimeEnvironment.getApplication());
        String first = store.addAddress(address("ann@example.com", "Oslo"));
        store.addAddress(address("bob@example.com", "Lima"));
        store.addAddress(address("ann@example.com", "Kyiv"));

        // An id of -1 asks for all of the user's addresses: two of the three, the first and third
        // added, in that order.
        ArrayList<AddressModel> addresses = store.getAddresses(-1L, "ann@example.com");
        assertEquals(2, addresses.size());
        assertEquals(first, addresses.get(0).getId());
        assertEquals("Kyiv", addresses.get(1).getCity());
        assertEquals("Oslo", store.getAddresses(Long.parseLong(first), "ann@example.com").get(0).getCity());

        // Deleting with another user's email must fail and leave both users' lists as they were.
        assertFalse(store.deleteAddress(first, "bob@example.com"));
        assertTrue(store.deleteAddress(first, "ann@example.com"));
        assertEquals(1, store.getAddresses(-1L, "ann@example.com").size());
        assertEquals(1, store.getAddresses(-1L, "bob@example.com").size());
    }
}
