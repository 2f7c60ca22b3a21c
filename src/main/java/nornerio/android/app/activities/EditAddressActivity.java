package nornerio.android.app.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.shopify.buy.model.Address;

import java.util.ArrayList;

import nornerio.android.app.R;
import plobalapps.android.baselib.model.AddressModel;
import plobalapps.android.baselib.model.CountryModel;
import plobalapps.android.baselib.utils.CategoryCache;

/**
 * The address form, for a new address or the one being edited ("TAG" = edit). Without a guest
 * email it is the customer's Shopify Address (the one to edit comes through CategoryCache) and is
 * saved to the account; with one it is a guest's AddressModel (the one to edit comes in the
 * intent), kept on the device under the guest email. Countries and their provinces come from the
 * shop's country list.
 */
public class EditAddressActivity extends AppBaseActivity {

    private EditText firstName, lastName, company, address1, address2, city, zip, phone;
    private Spinner countrySpinner, stateSpinner;
    private ArrayList<CountryModel> countries = new ArrayList<>();
    private String guestEmail;
    private boolean isEdit;
    private Address address;
    private AddressModel guestAddress;
    private String country, state;
    /**
     * Replies to both requests come back here: 24 carries the country list and every other reply
     * is the result of the save (22).
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        guestEmail = getIntent().getStringExtra(getString(R.string.guest_email));
        // Only a TAG equal to the edit string means editing; a missing or different TAG opens an
        // empty new address.
        isEdit = getString(R.string.edit).equals(getIntent().getStringExtra("TAG"));
        firstName = (EditText) findViewById(R.id.edit_address_first_name);
        lastName = (EditText) findViewById(R.id.edit_address_last_name);
        company = (EditText) findViewById(R.id.edit_address_company);
        address1 = (EditText) findViewById(R.id.edit_address_address1);
        address2 = (EditText) findViewById(R.id.edit_address_address2);
        city = (EditText) findViewById(R.id.edit_address_city);
        zip = (EditText) findViewById(R.id.edit_address_zip);
        phone = (EditText) findViewById(R.id.edit_address_phone);
        countrySpinner = (Spinner) findViewById(R.id.edit_address_country_spinner);
        stateSpinner = (Spinner) findViewById(R.id.edit_address_state_spinner);

        // A null or empty guest email both mean the customer's own account address.
        if (TextUtils.isEmpty(guestEmail)) {
            address = isEdit ? CategoryCache.getInstance(this).getAddress() : new Address();
            fill(address.getFirstName(), address.getLastName(), address.getCompany(), address.getAddress1(),
                    address.getAddress2(), address.getCity(), address.getZip(), address.getPhone());
            // The saved country and province are kept so they can be preselected once the country
            // list arrives. Until then both spinners are empty.
            country = address.getCountry();
            state = address.getProvince();
        } else {
            guestAddress = isEdit ? (AddressModel) getIntent().getSerializableExtra(getString(R.string.address_model)) : new AddressModel();
            fill(guestAddress.getFirst_name(), guestAddress.getLast_name(), guestAddress.getCompany(), guestAddress.getAddress1(),
                    guestAddress.getAddress2(), guestAddress.getCity(), guestAddress.getPincode(), guestAddress.getMobile());
            country = guestAddress.getCountry();
            state = guestAddress.getState();
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions match countries because setChoices lists the names in the same order.
                showStates(countries.get(position).getProvinces());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.edit_address_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Like the address list, no search or cart here.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        setToolbarTitle(getString(isEdit ? R.string.title_edit_address : R.string.title_add_address));
        // The country list is asked for only once the service is connected, so the country spinner
        // stays empty until reply 24.
        sendRequest(24, new Bundle(), messenger);
    }

    /**
     * Values must come in the order of the fields below, eight of them. Fewer would throw
     * ArrayIndexOutOfBoundsException.
     */
    private void fill(String... values) {
        EditText[] fields = {firstName, lastName, company, address1, address2, city, zip, phone};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
        }
    }

    private String text(EditText field) {
        return field.getText().toString().trim();
    }

    /** Lists names in a spinner and selects the given one, if it is there. */
    private void setChoices(Spinner spinner, ArrayList<CountryModel> list, String selected) {
        ArrayList<String> names = new ArrayList<>();
        for (CountryModel model : list) {
            names.add(model.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A null or unknown name leaves the spinner on its first item. For countries, that first
        // country's provinces are then shown.
        if (names.contains(selected)) {
            spinner.setSelection(names.indexOf(selected));
        }
    }

    private void showStates(ArrayList<CountryModel> provinces) {
        if (provinces == null || provinces.isEmpty()) {
            // The adapter is cleared so that a hidden spinner holds no province from the previous
            // country.
            stateSpinner.setAdapter(null);
            stateSpinner.setVisibility(View.GONE);
        } else {
            // The saved province is preselected only if the new country has it.
            setChoices(stateSpinner, provinces, state);
            stateSpinner.setVisibility(View.VISIBLE);
        }
    }

    private void save() {
        // Fields and messages are parallel arrays. Only the first empty field gets its error and
        // the focus, so the user fixes one at a time.
        EditText[] required = {firstName, address1, city, zip};
        int[] messages = {R.string.please_enter_name, R.string.please_enter_address, R.string.please_enter_city, R.string.please_enter_pincode};
        for (int i = 0; i < required.length; i++) {
            if (isEmpty(required[i])) {
                required[i].setError(getString(messages[i]));
                required[i].requestFocus();
                return;
            }
        }
        // This is null while the country list has not arrived, or when it came back empty.
        if (countrySpinner.getSelectedItem() == null) {
            showMessage(getString(R.string.please_enter_country));
            return;
        }
        if (!connectionDetector.isConnected()) {
            showMessage(getString(R.string.check_internet));
            return;
        }
        country = (String) countrySpinner.getSelectedItem();
        // A hidden state spinner means the country has no provinces, so the province is saved as
        // "".
        state = stateSpinner.getVisibility() == View.VISIBLE ? (String) stateSpinner.getSelectedItem() : "";
        Bundle bundle = new Bundle();
        // The same request 22 adds or updates, told apart by this TAG.
        bundle.putString("TAG", getString(isEdit ? R.string.tag_update : R.string.add));
        if (TextUtils.isEmpty(guestEmail)) {
            address.setFirstName(text(firstName));
            address.setLastName(text(lastName));
            address.setCompany(text(company));
            address.setAddress1(text(address1));
            address.setAddress2(text(address2));
            address.setCity(text(city));
            address.setZip(text(zip));
            address.setPhone(text(phone));
            address.setCountry(country);
            address.setProvince(state);
            // The account address is not put in the bundle; it goes back through CategoryCache.
            CategoryCache.getInstance(this).setAddress(address);
        } else {
            // The guest's addresses are listed by the user id they are stored under: the email.
            guestAddress.setUser_id(guestEmail);
            guestAddress.setFirst_name(text(firstName));
            guestAddress.setLast_name(text(lastName));
            guestAddress.setCompany(text(company));
            guestAddress.setAddress1(text(address1));
            guestAddress.setAddress2(text(address2));
            guestAddress.setCity(text(city));
            guestAddress.setPincode(text(zip));
            guestAddress.setMobile(text(phone));
            guestAddress.setCountry(country);
            guestAddress.setState(state);
            bundle.putString(getString(R.string.guest_email), guestEmail);
            bundle.putSerializable(getString(R.string.address_model), guestAddress);
        }
        sendRequest(22, bundle, messenger);
    }

    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            boolean success = data.getBoolean("REQUEST_STATUS");
            if (msg.what == 24) {
                if (success) {
                    // Setting the choices selects the saved country, which fires the listener and
                    // shows its provinces.
                    countries = (ArrayList<CountryModel>) data.getSerializable(getString(R.string.country_list));
                    setChoices(countrySpinner, countries, country);
                } else {
                    showMessage(getString(R.string.check_internet));
                }
            } else if (success) {
                finish();
                overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
            } else {
                // The failure text is stored under the key named by the reply's own TAG value.
                showMessage(data.getString(data.getString("TAG")));
            }
        }
    }
}
