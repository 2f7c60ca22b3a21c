/*
 * Shows the saved addresses of a signed-in user or a guest, lets the user pick, edit or remove
 * one, and on confirm starts checkout with the picked address. Data arrives through a bound
 * service: onServiceConnected sends a config request and a list request through sendRequest, and
 * IncomingHandler routes each reply by its what code to handleDataResponse or
 * handleCheckoutResponse. Account addresses travel through CategoryCache, while guest addresses
 * travel inside the request and reply bundles. selectedPosition is shared by the row tap, the
 * adapter's drawing, the confirm button and checkout tracking. A successful checkout reply opens
 * shipping charges or payment options for a result, and a failure reported back from either of
 * them closes this screen with a failure flag.
 */
package nornerio.android.app.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shopify.buy.model.Address;

import ecommerce.plobalapps.shopify.common.Utility;

import nornerio.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AnalyticsTracker;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CategoryCache;
import plobalapps.android.baselib.utils.DebugLog;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.model.AddressModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.network.ConnectionDetector;

/**
 * Overrides onServiceConnected and the two-argument sendRequest from AppBaseActivity, and uses its
 * three-argument sendRequest to reach the service.
 */
public class MyAddressesActivity extends AppBaseActivity {


    /**
     * Created non-cancelable in onCreate; shown before a checkout or delete request and closed by
     * the reply handlers, so the user cannot act while a request is pending.
     */
    private ProgressDialog progressDialog = null;
    private TextView emptyView;
    private ProgressBar progressBar;
    private ListView listView;
    private AddressAdapter adapter;
    /**
     * Passed with every request as the reply target, so all service answers come back to
     * IncomingHandler.
     */
    private Messenger messenger;
    private ConnectionDetector networkChecker;
    /**
     * Stays false until onServiceConnected runs. Before then onResume loads nothing; after it,
     * every resume, such as returning from EditAddressActivity, reloads the list.
     */
    private boolean serviceConnected = false;
    private RelativeLayout addAddressView;
    private LinearLayout confirmLayout;
    private Button confirmButton;
    private Utility utility;
    /**
     * Read from the "payment_amount" extra, defaulting to 0; forwarded to the next checkout screen
     * and recorded in analytics.
     */
    private float paymentAmount;
    private boolean fromBuyNow=false;
    /**
     * An empty value puts the adapter, confirm, edit, remove and tracking branches on the account
     * list; a non-empty value puts them on the guest list.
     */
    private String guestEmail="";
    /**
     * Chooses which adapter constructor runs and which loader onResume and onServiceConnected
     * call.
     */
    private boolean isGuestLogin=false;
    /**
     * -1 means no choice yet. A row tap sets it, a guest list reply sets it from the position key,
     * and getView sets it when it draws a default address while nothing is chosen.
     */
    private int selectedPosition = -1;
    /**
     * Opens the editor with no "TAG" extra, unlike the edit path, which sends the edit tag. The
     * guest email is passed even when empty. A saved address appears because onResume reloads the
     * list.
     */
    View.OnClickListener addAddressListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

                    Intent intent = new Intent(MyAddressesActivity.this,EditAddressActivity.class);
                    intent.putExtra(getResources().getString(R.string.guest_email),guestEmail);
                    startActivity(intent);
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

        }
    };

    /**
     * Both stay false until the config reply arrives, so rows drawn earlier show no edit or remove
     * controls; a failed config reply sets both to true.
     */
    private boolean editAvailable;
    private boolean removeAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_addresses);


        // A missing extra leaves the amount at 0, and later screens receive that 0.
        paymentAmount =getIntent().getFloatExtra("payment_amount",0);
        Intent i = getIntent();
        // The false default is replaced only when the extra is present.
        if (i != null && i.hasExtra(getString(R.string.tag_is_from_buy_now))) {
            fromBuyNow = i.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false);
        }
        DebugLog.log("is_from_buy_now",getClass().getSimpleName()+" "+String.valueOf(fromBuyNow));
        // Service replies arrive on the main thread through IncomingHandler, keyed by the same
        // codes used in sendRequest.
        messenger = new Messenger(new IncomingHandler());
        networkChecker = ConnectionDetector.getInstance(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        // Back presses cannot dismiss the dialog; only the reply handlers close it.
        progressDialog.setCancelable(false);
        utility = Utility.getInstance(this);
        Bundle bundle = getIntent().getExtras();
        // Looked up before the bundle is read because the favorite key hides it. getView also
        // checks its visibility to set row margins and to show or hide the selection icon.
        confirmLayout = (LinearLayout) findViewById(R.id.lLayoutBtnConfirm_ActivityMyAddress);
        if(bundle != null){

            isGuestLogin = bundle.getBoolean(getResources().getString(R.string.is_guest_login),
                    false);
            guestEmail=bundle.getString(getResources().getString(R.string.guest_email),"");
            // The key's presence alone hides the confirm bar; its value is never read.
            if(bundle.containsKey(getString(R.string.favorite))){
                confirmLayout.setVisibility(View.GONE);
            }

        }

        // The adapter holds only one of its two lists; the other field stays null.
        if(!isGuestLogin){
            ArrayList<Address> addresses = new ArrayList<Address>();
            adapter = new AddressAdapter(this, addresses);
        }else{
            ArrayList<AddressModel> addresses = new ArrayList<AddressModel>();
            adapter = new AddressAdapter(this, addresses,isGuestLogin);
        }
        progressBar = (ProgressBar) findViewById(R.id.myaddresses_progressbar);
        confirmButton = (Button) findViewById(R.id.my_addresses_confirm_button);
        emptyView = (TextView) findViewById(R.id.listview_no_data_available_textview);
        listView = (ListView) findViewById(R.id.myaddresses_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // A tap only moves the selection; notifyDataSetChanged redraws every row so
                    // the highlight follows the tap.
                    selectedPosition = position;

                    adapter.notifyDataSetChanged();

                }

                catch (Exception ex) {
                    // Errors are reported in the background with the app id, API key and class
                    // name, and are not rethrown, so the screen stays open.
                    ErrorReportTask errorReportTask = new ErrorReportTask(MyAddressesActivity.this,
                            ex,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key),
                            getClass().getSimpleName());
                    errorReportTask.execute();
                }


            }
        });


        addAddressView = (RelativeLayout) findViewById(R.id.my_addresses_add_address_view);
        addAddressView.setOnClickListener(addAddressListener);


        // Checks the selection, then the network, then which list applies, and sends checkout
        // request 43, whose reply reaches handleCheckoutResponse.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no tap, the first default address is used. If none exists the index stays
                // -1 and the add-address message is shown.
                if(selectedPosition == -1){
                    selectedPosition = findDefaultAddressIndex();
                }
                if(networkChecker.isConnected()) {
                    if(TextUtils.isEmpty(guestEmail)) {
                        // The index must lie in 0..size-1. For example, an empty list with index
                        // -1 fails this check and shows the add-address message instead of
                        // sending.
                        if(adapter.addresses.size()>selectedPosition && selectedPosition !=-1) {
                            progressDialog.setMessage(getResources().getString(R.string.please_wait));
                            progressDialog.show();
                            Bundle bundle = new Bundle();
                            // The login tag marks an account checkout for the service.
                            bundle.putSerializable("TAG", getResources().getString(R.string.login));
                            // Account checkout sends the chosen Address through CategoryCache, not
                            // through the bundle. It must be stored before sendRequest so the
                            // request reads this address.
                            CategoryCache.getInstance(MyAddressesActivity.this).setAddress(adapter.addresses.get(selectedPosition));

                            sendRequest(43, bundle);
                        }else{
                            showMessage(getString(R.string.pl_add_address_msg));
                        }
                    } else {
                        // A guest checkout carries the chosen AddressModel, the email and the
                        // guest flag in the bundle itself instead of CategoryCache.
                        if(adapter.guestAddresses.size()>selectedPosition && selectedPosition !=-1) {
                            progressDialog.setMessage(getResources().getString(R.string.please_wait));
                            progressDialog.show();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("TAG", getResources().getString(R.string.guest_login));
                            bundle.putSerializable(getString(R.string.address_model),adapter.guestAddresses.get(selectedPosition));
                            bundle.putSerializable(getString(R.string.guest_email), guestEmail);
                            bundle.putSerializable(getString(R.string.is_guest_login), isGuestLogin);
                            sendRequest(43, bundle);
                        }else{
                            showMessage(getString(R.string.pl_add_address_msg));
                        }
                    }

                }else{
                    showMessage(getString(R.string.check_internet));
                }
            }
        });

    }

    /**
     * Returns the index of the first account address whose isDefault is true. For example, flags
     * [false, true, true] give 1, and an empty or null list gives -1.
     */
    private int findDefaultAddressIndex(){
        int index =-1;
        List<Address> addressesList = adapter.addresses;
        if(addressesList != null && addressesList.size()!=0) {
            for (int i = 0; i < addressesList.size(); i++) {
                if (addressesList.get(i).isDefault()) {
                    index = i;
                    return index;
                }
            }
            ArrayList<AddressModel> guestAddressList = adapter.guestAddresses;
            if(guestAddressList != null && guestAddressList.size()!=0) {
                for (int i = 0; i < guestAddressList.size(); i++) {
                    if (guestAddressList.get(i).isDefault()) {
                        index = i;
                        break;
                    }
                }
            }

        }

        return index;
    }

    /**
     * Switches views according to state: 1 shows the progress bar, 2 the list, 3 the empty view.
     */
    public void showState(int state) {

        // Hides all three views first so that at most one is visible. A state other than 1, 2 or 3
        // leaves all three hidden.
        try {

            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);


            if (state == 1) {
                progressBar.setVisibility(View.VISIBLE);
            }

            else if (state == 2) {
                listView.setVisibility(View.VISIBLE);
            }

            else if (state == 3) {
                emptyView.setVisibility(View.VISIBLE);
            }


        } catch (Exception ex) {

            // Same background error report as elsewhere; the views keep whatever visibility they
            // had reached.
            ErrorReportTask errorReportTask = new ErrorReportTask(this,
                    ex,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName());
            errorReportTask.execute();
        }

    }

    /**
     * Feeds the ListView from either the account Address list or the guest AddressModel list.
     * getCount, bindAddress and the row clicks choose the list by guestEmail, not by which
     * constructor ran.
     */
    class AddressAdapter extends BaseAdapter {

        MyAddressesActivity activity;
        List<Address> addresses;
        ArrayList<AddressModel> guestAddresses;
        /**
         * Overwritten by bindAddress for each row it binds, so it holds the isDefault flag of the
         * row just bound; getView reads it right after binding.
         */
        boolean defaultSelected;

        public AddressAdapter(MyAddressesActivity activity, ArrayList<Address> addresses) {
            this.activity = activity;
            this.addresses = addresses;
        }


        public AddressAdapter(MyAddressesActivity activity, ArrayList<AddressModel> addresses,boolean isGuest) {
            this.activity = activity;
            this.guestAddresses = addresses;

        }

        @Override
        public int getCount() {
            return  TextUtils.isEmpty(guestEmail)?addresses.size():guestAddresses.size();
        }

        /**
         * Replaces the list reference and redraws at once; the reply handlers call this after
         * every list or delete reply.
         */
        public void setAddresses(List<Address> addresses) {
            this.addresses = addresses;
            notifyDataSetChanged();
        }

        /**
         * Replaces the guest list and redraws, as the guest list reply requires.
         */
        public void setGuestAddresses(ArrayList<AddressModel> addresses) {
            this.guestAddresses = addresses;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the cached holder, sets margins and the selection icon by the confirm bar's
         * state, binds the text, draws the selected or plain marker, applies the config flags and
         * wires edit and remove for this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            try {

                LayoutInflater inflater = activity.getLayoutInflater();
                AddressViewHolder addressViewHolder = null;

                // A recycled row already carries its holder as its tag, set when it was first
                // inflated below, so no lookups are repeated.
                if (convertView != null) {
                    view = convertView;
                    addressViewHolder = (AddressViewHolder) view.getTag();
                } else {
                    // Inflated with a null parent; the layout parameters are read and changed
                    // further down.
                    view = inflater.inflate(R.layout.activity_myaddresses_item, null);
                    addressViewHolder = new AddressViewHolder();
                    addressViewHolder.bottomView = (TextView) view.findViewById(R.id.myaddresses_item_row_bottom_view);
                    addressViewHolder.borderView = view.findViewById(R.id.myaddresses_border_view);
                    addressViewHolder.editView = (RelativeLayout) view.findViewById(R.id.myaddresses_item_row_edit_view);
                    addressViewHolder.removeView = (RelativeLayout) view.findViewById(R.id.myaddresses_item_row_remove_view);
                    addressViewHolder.removeIcon = (ImageView) view.findViewById(R.id.myaddresses_item_row_remove_imageview);
                    addressViewHolder.editIcon = (ImageView) view.findViewById(R.id.myaddresses_item_row_edit_imageview);
                    addressViewHolder.detailView = (LinearLayout) view.findViewById(R.id.myaddresses_detail_view);
                    addressViewHolder.nameView = (TextView) view.findViewById(R.id.myaddresses_item_row_name);
                    addressViewHolder.mobileView = (TextView) view.findViewById(R.id.myaddresses_item_row_mobile);
                    addressViewHolder.companyView = (TextView) view.findViewById(R.id.myaddresses_item_row_company);
                    addressViewHolder.addressView = (TextView) view.findViewById(R.id.myaddresses_item_row_address);
                    addressViewHolder.cityView = (TextView) view.findViewById(R.id.myaddresses_item_row_city);
                    addressViewHolder.stateView = (TextView) view.findViewById(R.id.myaddresses_item_row_state);
                    addressViewHolder.countryView = (TextView) view.findViewById(R.id.myaddresses_item_row_country);
                    addressViewHolder.selectedIcon = (ImageView) view.findViewById(R.id.myaddresses_item_row_address_selected);
                    view.setTag(addressViewHolder);
                }
                // With the confirm bar hidden nothing can be chosen, so the marker is hidden and
                // the details get a left margin. setMargins takes raw pixels here: 16, 5, 0, 5.
                if (confirmLayout.getVisibility() == View.GONE) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addressViewHolder.detailView.getLayoutParams();
                    params.setMargins(16, 5, 0, 5);
                    addressViewHolder.detailView.setLayoutParams(params);
                    addressViewHolder.selectedIcon.setVisibility(View.GONE);

                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addressViewHolder.detailView.getLayoutParams();
                    params.setMargins(0, 5, 0, 0);
                    addressViewHolder.detailView.setLayoutParams(params);
                    addressViewHolder.selectedIcon.setVisibility(View.VISIBLE);
                }

                // Must run before the selection check because it sets defaultSelected for this
                // row.
                bindAddress(addressViewHolder, position);
                addressViewHolder.removeIcon.setColorFilter(getResources().getColor(R.color.img_remove_color));
                addressViewHolder.removeIcon.setColorFilter(ContextCompat.getColor(MyAddressesActivity.this, R.color.img_remove_color));
                addressViewHolder.editIcon.setColorFilter(ContextCompat.getColor(MyAddressesActivity.this, R.color.img_remove_color));
                // Drawing can pick the selection. With the default at index 1 of 3 and nothing
                // chosen, row 0 gets a plain circle, row 1 sets selectedPosition to 1 and is
                // highlighted, and row 2 compares 1 with 2 and gets a plain circle.
                if(selectedPosition == -1 && defaultSelected){
                    selectedPosition = position;
                    addressViewHolder.selectedIcon.setImageResource(R.drawable.icon_address_selected);
                    addressViewHolder.selectedIcon.setColorFilter(ContextCompat.getColor(MyAddressesActivity.this, R.color.toolbar_background_color));
                }else if(selectedPosition != -1 && selectedPosition == position){
                    addressViewHolder.selectedIcon.setImageResource(R.drawable.icon_address_selected);
                    addressViewHolder.selectedIcon.setColorFilter(ContextCompat.getColor(MyAddressesActivity.this, R.color.toolbar_background_color));
                }
                else {
                    // Rows not chosen show a bordered circle tinted with the grid background
                    // color.
                    addressViewHolder.selectedIcon.setImageResource(R.drawable.circle_with_border_drawable);
                    addressViewHolder.selectedIcon.setColorFilter(ContextCompat.getColor(MyAddressesActivity.this, R.color.grid_background_color));
                }

                // The block further down sets bottomView last: visible when either action is
                // allowed, gone when neither is.
                if (editAvailable) {
                    addressViewHolder.bottomView.setVisibility(View.VISIBLE);
                    addressViewHolder.editView.setVisibility(View.VISIBLE);
                } else {
                    addressViewHolder.bottomView.setVisibility(View.GONE);
                    addressViewHolder.editView.setVisibility(View.GONE);
                }
                if (removeAvailable) {
                    addressViewHolder.bottomView.setVisibility(View.VISIBLE);
                    addressViewHolder.removeView.setVisibility(View.VISIBLE);
                } else {
                    addressViewHolder.bottomView.setVisibility(View.GONE);
                    addressViewHolder.removeView.setVisibility(View.GONE);
                }

                // When neither action is allowed, the divider and the bottom strip both go away.
                if (!editAvailable && !removeAvailable) {
                    addressViewHolder.bottomView.setVisibility(View.GONE);
                    addressViewHolder.borderView.setVisibility(View.GONE);
                } else {
                    addressViewHolder.bottomView.setVisibility(View.VISIBLE);
                    addressViewHolder.borderView.setVisibility(View.VISIBLE);
                }

                // The listener captures this row's position. Account addresses reach the editor
                // through CategoryCache before it starts; guest addresses go in the extras with
                // the email.
                addressViewHolder.editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyAddressesActivity.this, EditAddressActivity.class);
                        // The edit tag tells the editor it is changing an existing address; the
                        // add listener sends no tag.
                        intent.putExtra("TAG", getString(R.string.edit));

                        if(TextUtils.isEmpty(guestEmail)) {
                            CategoryCache.getInstance(MyAddressesActivity.this).setAddress(addresses.get(position));
                        }else{
                            intent.putExtra(getString(R.string.address_model),guestAddresses.get(position));
                            intent.putExtra(getResources().getString(R.string.guest_email), guestEmail);
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                });

                // The overload, Address or AddressModel, picks the delete request format; each
                // confirms with a dialog first.
                addressViewHolder.removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(TextUtils.isEmpty(guestEmail)) {
                            confirmRemoveAddress(addresses.get(position));
                        }else{
                            confirmRemoveAddress(guestAddresses.get(position));
                        }
                    }
                });

                return view;
            } catch (Exception ex) {

                ErrorReportTask errorReportTask = new ErrorReportTask(MyAddressesActivity.this,
                        ex,
                        getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        getClass().getSimpleName());
                errorReportTask.execute();
                // After an error the row is still returned as it stands, which may be partly
                // bound.
                return view;
            }


        }

        /**
         * Caches the row's child views so a recycled row skips the findViewById calls.
         */
        private class AddressViewHolder {

            TextView nameView, mobileView;
            TextView addressView, cityView;
            TextView stateView, countryView, bottomView;
            TextView companyView;
            RelativeLayout editView, removeView;
            ImageView selectedIcon, removeIcon, editIcon;
            LinearLayout detailView;
            View borderView;

        }

        /**
         * Every field starts as an empty string and is replaced only when non-empty, so missing
         * data shows as blank. For example, first name "Ann" with no last name shows "Ann " with a
         * trailing space.
         */
        private void bindAddress(AddressViewHolder addressViewHolder, int valuePosition) {

            String name = "", address = "", city = "", state = "", country = "", companyName = "";
            String mobileNumber = "",address2="", pincode = "";
            if(TextUtils.isEmpty(guestEmail)) {
                // Account addresses use getProvince, getZip and getPhone; the guest branch reads
                // the same parts through getState, getPincode and getMobile.
                Address addressModel = addresses.get(valuePosition);
                if (!TextUtils.isEmpty(addressModel.getFirstName())) {
                    name = addressModel.getFirstName();
                }
                String lastName = "";
                if (!TextUtils.isEmpty(addressModel.getLastName())) {
                    lastName = addressModel.getLastName();
                }

                if (!TextUtils.isEmpty(addressModel.getCity())) {
                    city = addressModel.getCity();
                }

                if (!TextUtils.isEmpty(addressModel.getAddress1())) {
                    address = addressModel.getAddress1();
                }

                if (!TextUtils.isEmpty(addressModel.getAddress2())) {
                    address2 = addressModel.getAddress2();
                }

                if (!TextUtils.isEmpty(addressModel.getProvince())) {
                    state = addressModel.getProvince();
                }

                if (!TextUtils.isEmpty(addressModel.getZip())) {
                    pincode = addressModel.getZip();
                }
                // Recorded for getView's default-selection check that follows this call.
                defaultSelected=addressModel.isDefault();

                if (!TextUtils.isEmpty(addressModel.getCompany())) {
                    companyName = addressModel.getCompany();
                }


                if (!TextUtils.isEmpty(addressModel.getCountry())) {
                    country = addressModel.getCountry();
                }

                if (!TextUtils.isEmpty(addressModel.getPhone())) {
                    mobileNumber = addressModel.getPhone();
                }
                name = name + " " + lastName;
            }else{
                AddressModel addressModel = guestAddresses.get(valuePosition);
                if (!TextUtils.isEmpty(addressModel.getFirst_name())) {
                    name = addressModel.getFirst_name();
                }

                String lastName= "";
                if (!TextUtils.isEmpty(addressModel.getLast_name())) {
                    lastName = addressModel.getLast_name();
                }

                if (!TextUtils.isEmpty(addressModel.getCity())) {
                    city = addressModel.getCity();
                }

                if (!TextUtils.isEmpty(addressModel.getAddress1())) {
                    address = addressModel.getAddress1();
                }

                if (!TextUtils.isEmpty(addressModel.getAddress2())) {
                    address2 = addressModel.getAddress2();
                }

                if (!TextUtils.isEmpty(addressModel.getState())) {
                    state = addressModel.getState();
                }

                if (!TextUtils.isEmpty(addressModel.getPincode())) {
                    pincode = addressModel.getPincode();
                }
                defaultSelected=addressModel.isDefault();
                if (!TextUtils.isEmpty(addressModel.getCompany())) {
                    companyName = addressModel.getCompany();
                }


                if (!TextUtils.isEmpty(addressModel.getCountry())) {
                    country = addressModel.getCountry();
                }

                if (!TextUtils.isEmpty(addressModel.getMobile())) {
                    mobileNumber = addressModel.getMobile();
                }
                name = name + " " + lastName;
            }

            addressViewHolder.nameView.setText(name);

            if (!TextUtils.isEmpty(mobileNumber)) {
                // The string resource is filled with the number and then read as HTML, so markup
                // in the resource formats the label; the view is hidden when there is no number.
                addressViewHolder.mobileView.setText(Html.fromHtml(String.format(getString(R.string.myaddresses_item_mobile_number), mobileNumber)));
                addressViewHolder.mobileView.setVisibility(View.VISIBLE);
            } else {
                addressViewHolder.mobileView.setVisibility(View.GONE);
            }



            // The second line is joined with a comma, for example "1 Main St" and "Apt 2" give "1
            // Main St, Apt 2".
            if(!TextUtils.isEmpty(address2)){
                address = address + ", " + address2;
            }
            if(!TextUtils.isEmpty(companyName)) {
                addressViewHolder.companyView.setText(companyName);
                addressViewHolder.companyView.setVisibility(View.VISIBLE);
            } else {
                addressViewHolder.companyView.setVisibility(View.GONE);
            }
            addressViewHolder.addressView.setText(address);

            // Always shown, even when parts are empty: city "Springfield" with no zip gives
            // "Springfield - ".
            String cityPincode = String.format("%s - %s", city, pincode);
            addressViewHolder.cityView.setText(cityPincode);

            // State and country views are hidden when empty, so recycled rows don't keep another
            // address's text.
            if(!TextUtils.isEmpty(state)) {
                addressViewHolder.stateView.setText(state);
                addressViewHolder.stateView.setVisibility(View.VISIBLE);
            }else{
                addressViewHolder.stateView.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(country)) {
                addressViewHolder.countryView.setText(country);
                addressViewHolder.countryView.setVisibility(View.VISIBLE);
            }else{
                addressViewHolder.countryView.setVisibility(View.GONE);
            }



        }
    }

    /**
     * Reloads on each resume once the service is bound, so an address added or edited in
     * EditAddressActivity shows on return. Only the account path shows the progress bar here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {

            if(serviceConnected) {

                if(networkChecker.isConnected()) {
                    if(isGuestLogin) {
                        loadGuestAddresses();
                    }else{
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.bringToFront();
                        loadAddresses();
                    }
                } else {
                    showMessage(getString(R.string.check_internet));
                }
            }

        } catch (Exception ex) {

            ErrorReportTask errorReportTask = new ErrorReportTask(this,
                    ex,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName());
            errorReportTask.execute();
        }
        // Screen tracking runs on every resume, even offline or before the service connects.
        trackAddressScreen();

    }

    /**
     * Sends one screen event with the select-address feature name and the screens action, with the
     * platform macro.
     */
    private void trackAddressScreen(){

        try{

            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);

            JSONObject jsonObject = new JSONObject();

            String name = getString(R.string.tag_analytics_select_address);

            jsonObject.put(getString(R.string.tag_analytics_feature_name), name);
            jsonObject.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));

            HashMap<String, Object> macros = new HashMap<>();
            macros.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));

            analyticsTracker.trackEvent(macros, jsonObject);

        } catch (Exception ex) {
            // Unlike the other error reports, this one takes the app id from AppConfig.settings
            // and passes an empty key.
            ErrorReportTask errorReportTask = new ErrorReportTask(this,
                    ex,
                    AppConfig.settings.getApp_id(),
                    "",
                    getClass().getSimpleName());
            errorReportTask.execute();
        }
    }

    /**
     * Sends the config request and then the list request, both with code 22; their replies both
     * reach handleDataResponse and are told apart by TAG. Whichever arrives first, the config
     * branch redraws the list with the flags.
     */
    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
        serviceConnected = true;

        Bundle bundle = new Bundle();
        bundle.putSerializable("TAG", getResources().getString(R.string.config));
        sendRequest(22, bundle);

        if(isGuestLogin) {

            loadGuestAddresses();

        } else {

            progressBar.setVisibility(View.VISIBLE);
            loadAddresses();
        }

        // The title is set only once the service is connected.
        setToolbarTitle(Html.fromHtml(getString(R.string.my_addresses)));

    }

    /**
     * The guest list request carries the email; its reply has the list in the bundle along with a
     * position key.
     */
    private void loadGuestAddresses() {
        Bundle bundle = new Bundle();
        bundle.putString(getResources().getString(R.string.guest_email), guestEmail);
        bundle.putSerializable("TAG", getResources().getString(R.string.list));
        sendRequest(22, bundle);
    }

    /**
     * The account list request sends only the tag; its reply is read from CategoryCache.
     */
    private void loadAddresses() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("TAG", getResources().getString(R.string.list));
        sendRequest(22, bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    /**
     * A non-static inner Handler; the lint annotation silences the warning about holding the
     * activity. Messages are handled on the thread that created it in onCreate.
     */
    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Code 22 covers list, config and delete replies, 43 covers checkout, and 44 opens
            // payment options.
            switch (msg.what) {

                case 22:
                    handleDataResponse(msg);
                    break;

                case 43:
                    handleCheckoutResponse(msg);
                    break;

                case 44:
                    openPaymentOptions(msg);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Every request in this class goes through here, so all replies come back to IncomingHandler.
     */
    @Override
    public void sendRequest(int key, Bundle bundle) {
        sendRequest(key, bundle, messenger);
    }

    /**
     * On success opens PaymentOptionsActivity with request code 306, which onActivityResult
     * watches for a failure; on failure it only closes the progress dialog.
     */
    private void openPaymentOptions(Message msg) {
        try {


            if (progressDialog != null) {
                progressDialog.cancel();
            }


            Bundle bundle = msg.getData();

            if (bundle.getBoolean("REQUEST_STATUS")) {

                Intent i = new Intent(this, PaymentOptionsActivity.class);
                i.putExtra(getString(R.string.tag_is_from_buy_now),fromBuyNow);
                i.putExtra("payment_amount", paymentAmount);
                startActivityForResult(i, 306);
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);


            }

        } catch (Exception ex) {

            ErrorReportTask errorReportTask = new ErrorReportTask(this,
                    ex,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName());
            errorReportTask.execute();

            // An exception hides the list and shows the empty view.
            showState(3);

        }

    }

    /**
     * Dismisses the dialog shown by the confirm button, then takes one of three outcomes: go
     * ahead, show the cart-update dialog, or show the service message.
     */
    private void handleCheckoutResponse(Message msg) {
        progressDialog.dismiss();
        Bundle bundle = msg.getData();


        if (bundle.getBoolean("REQUEST_STATUS")) {

            // getBoolean gives false when the key is absent, which leads straight to payment
            // options.
            boolean shippingChargesReq = bundle.getBoolean(getString(R.string.shipping_charge_req));
            try {
                // Tracking reads selectedPosition as it was set when the confirm was pressed. Its
                // failure is caught and reported so navigation still runs.
                if(!TextUtils.isEmpty(guestEmail)) {
                    trackSelectedAddress(adapter.guestAddresses.get(selectedPosition));
                }else{
                    trackSelectedAddress(adapter.addresses.get(selectedPosition));
                }
            }catch (Exception e){
                ErrorReportTask errorReportTask = new ErrorReportTask(this,
                        e,
                        getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        getClass().getSimpleName());
                errorReportTask.execute();            }

            if(shippingChargesReq){
                Intent i = new Intent(this, ShippingChargesActivity.class);
                i.putExtra(getString(R.string.tag_is_from_buy_now),fromBuyNow);
                i.putExtra("payment_amount", paymentAmount);
                // Request code 305 lets onActivityResult spot a checkout failure from the shipping
                // screen.
                startActivityForResult(i, 305);
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }else{
                Intent i = new Intent(this, PaymentOptionsActivity.class);
                i.putExtra(getString(R.string.tag_is_from_buy_now),fromBuyNow);
                i.putExtra("payment_amount", paymentAmount);
                startActivityForResult(i, 306);
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }


        } else if (bundle.containsKey(getString(R.string.tag_checkout_failure))) {

            // The invalid-items list is passed only when the reply has it, otherwise null; the
            // dialog then sends no list back.
            showCartUpdateDialog(bundle.getString(getString(R.string.tag_checkout_failure)),
                    bundle.containsKey(getString(R.string.validate_list)) ? (ArrayList<ShoppingCartItem>) bundle.getSerializable(getString(R.string.validate_list)) : null);
        } else {
            showMessage(bundle.getString(getString(R.string.message)));
        }
    }

    /**
     * Builds the analytics macro map from the account Address. Plain string joining turns a null
     * part into the text "null", so first name "Ann" with no last name is recorded as "Ann null".
     * The amount is recorded as a float string, such as "0.0".
     */
    private void trackSelectedAddress(Address addressModel) {
        try {

            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);


            //Track address selection
            HashMap<String, Object> actionMap = new HashMap<>();

            actionMap.put(getString(R.string.tag_analytics_macro_name), addressModel.getFirstName() + " "
                    + addressModel.getLastName());
            actionMap.put(getString(R.string.tag_analytics_macro_company), addressModel.getCompany());

            actionMap.put(getString(R.string.tag_analytics_macro_address), addressModel.getAddress1() + " "
                    + addressModel.getAddress2());
            actionMap.put(getString(R.string.tag_analytics_macro_city), addressModel.getCity());

            actionMap.put(getString(R.string.tag_analytics_macro_province), addressModel.getProvince());
            actionMap.put(getString(R.string.tag_analytics_macro_country), addressModel.getCountry());
            actionMap.put(getString(R.string.tag_analytics_macro_zipcode), addressModel.getZip());
            actionMap.put(getString(R.string.tag_analytics_macro_mobile_no), addressModel.getPhone());
            actionMap.put(getString(R.string.tag_analytics_macro_cart_amount), String.valueOf(paymentAmount));

            actionMap.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            actionMap.put(getString(R.string.tag_analytics_macro_ecom_platform), getString(R.string.tag_analytics_macro_value_ecom_platform));


            String name=getString(R.string.tag_analytics_address);
            String event= getString(R.string.action_select_address);


            // create data to send
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(getString(R.string.tag_analytics_feature_name), name);
            jsonObject.put(getString(R.string.tag_analytics_action), event);


            analyticsTracker.trackEvent(actionMap, jsonObject);

        } catch (Exception ex) {
            ErrorReportTask errorReportTask = new ErrorReportTask(this,
                    ex,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName());
            errorReportTask.execute();
        }
    }

    /**
     * Same event as the Address version, with guest fields mapped to the same macros: state as
     * province, pincode as zip code, mobile as phone.
     */
    private void trackSelectedAddress(AddressModel addressModel) {
        try {

            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);


            //Track address selection
            HashMap<String, Object> actionMap = new HashMap<>();

            actionMap.put(getString(R.string.tag_analytics_macro_name), addressModel.getFirst_name() + " "
                    + addressModel.getLast_name());
            actionMap.put(getString(R.string.tag_analytics_macro_company), addressModel.getCompany());

            actionMap.put(getString(R.string.tag_analytics_macro_address), addressModel.getAddress1() + " "
                    + addressModel.getAddress2());
            actionMap.put(getString(R.string.tag_analytics_macro_city), addressModel.getCity());

            actionMap.put(getString(R.string.tag_analytics_macro_province), addressModel.getState());
            actionMap.put(getString(R.string.tag_analytics_macro_country), addressModel.getCountry());
            actionMap.put(getString(R.string.tag_analytics_macro_zipcode), addressModel.getPincode());
            actionMap.put(getString(R.string.tag_analytics_macro_mobile_no), addressModel.getMobile());
            actionMap.put(getString(R.string.tag_analytics_macro_cart_amount), String.valueOf(paymentAmount));

            actionMap.put(getString(R.string.tag_analytics_macro_platform), getString(R.string.tag_analytics_macro_value_platform));
            actionMap.put(getString(R.string.tag_analytics_macro_ecom_platform), getString(R.string.tag_analytics_macro_value_ecom_platform));


            String name=getString(R.string.tag_analytics_address);
            String event= getString(R.string.action_select_address);


            // create data to send
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(getString(R.string.tag_analytics_feature_name), name);
            jsonObject.put(getString(R.string.tag_analytics_action), event);


            analyticsTracker.trackEvent(actionMap, jsonObject);

        } catch (Exception ex) {
            ErrorReportTask errorReportTask = new ErrorReportTask(this,
                    ex,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName());
            errorReportTask.execute();
        }
    }

    /**
     * Non-cancelable, so the only way out is OK, which returns RESULT_OK with the failure flag.
     * When invalid items exist it also sends cartValid "false" and the list, then closes this
     * screen.
     */
    private void showCartUpdateDialog(String message, final ArrayList<ShoppingCartItem> invalidItems) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(false);
            builder.setTitle(getString(R.string.dialog_update_cart_alert));

            builder.setMessage(message);

            builder.setPositiveButton(getString(R.string.Ok),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.tag_checkout_failure), true);

                    if(invalidItems != null && invalidItems.size() > 0) {
                        intent.putExtra(getString(R.string.cartValid), "false");
                        intent.putExtra(getString(R.string.validate_list),invalidItems);
                    }

                    setResult(RESULT_OK, intent);
                    finish();

                    overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
                }
            });

            builder.create().show();

        } catch (Exception ex) {

            ErrorReportTask errorReportTask = new ErrorReportTask(this,
                    ex,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName());
            errorReportTask.execute();
        }


    }

    /**
     * Cancels any progress dialog, then branches on the reply's TAG: list, config or delete. A
     * missing TAG throws on equalsIgnoreCase, and the catch reports it and shows the empty view.
     */
    private void handleDataResponse(Message msg) {

        try {

            if (progressDialog != null) {
                progressDialog.cancel();
            }

            Bundle bundle = msg.getData();
            boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
            String tag = bundle.getString("TAG");

            if (tag.equalsIgnoreCase(getString(R.string.list))) {

                if (isSuccess) {
                    // A position key marks a guest list reply. The list comes in the bundle, and
                    // its position replaces the current selection.
                    if(bundle.containsKey(getString(R.string.tag_position))) {
                        ArrayList<AddressModel> addressModels = (ArrayList<AddressModel>) bundle.getSerializable(getResources().getString(R.string.list));
                        selectedPosition = bundle.getInt(getResources().getString(R.string.tag_position));
                        // A null guest list is treated as empty, which leads to the empty view.
                        if(addressModels == null) {
                            addressModels = new ArrayList<>();
                        }
                        adapter.setGuestAddresses(addressModels);
                        if(addressModels.size() > 0) {
                            showState(2);
                        } else {
                            showState(3);
                        }
                    }else
                    {


                        // Account list replies carry no list; the service stores it in
                        // CategoryCache, and it is read back here.
                        List<Address> addressList = CategoryCache.getInstance(MyAddressesActivity.this).getAddressList();
                        if (addressList != null) {
                            adapter.setAddresses(addressList);
                            if (addressList.size() > 0) {
                                showState(2);
                            } else {
                                showState(3);
                            }

                        } else {
                            // With no cached list the adapter keeps its old data but the empty
                            // view hides it.
                            adapter.notifyDataSetChanged();
                            showState(3);
                        }
                    }
                } else {
                    showState(3);
                }

            } else if (tag.equalsIgnoreCase(getString(R.string.config))) {
                if (isSuccess) {
                    // getBoolean throws when a flag key is missing. The catch then reports it and
                    // shows the empty view, and the flags keep their earlier values.
                    String jsonConfig = bundle.getString(getString(R.string.config));
                    JSONObject jsonData = new JSONObject(jsonConfig);

                    editAvailable = jsonData.getBoolean(getString(R.string.my_address_edit_avail));
                    removeAvailable = jsonData.getBoolean(getString(R.string.my_address_remove_avail));
                } else {
                    editAvailable = true;
                    removeAvailable = true;
                }
                // The list may have been bound before this reply came: bind it again with the flags.
                adapter.notifyDataSetChanged();

            } else if (tag.equalsIgnoreCase(getString(R.string.delete))) {
                if (isSuccess) {
                    // A reply without the guest_login key is an account delete: the updated list
                    // is read from CategoryCache. A guest delete is followed by a fresh list
                    // request.
                    if(!bundle.containsKey(getString(R.string.guest_login))) {
                        List<Address> addressList = CategoryCache.getInstance(this).getAddressList();
                        if(addressList != null && addressList.size() > 0) {
                            adapter.setAddresses(addressList);
                            showState(2);
                        } else {
                            adapter.setAddresses(new ArrayList<Address>());
                            showState(3);
                        }
                    }else{
                        loadGuestAddresses();
                    }

                } else {

                    // The failure message is stored under the tag value itself.
                    if (bundle.containsKey(tag)) {
                        showMessage(bundle.getString(tag));
                    }
                    // Keeps the list visible after a failed delete unless nothing is left to show.
                    if (adapter == null || adapter.getCount() < 1) {
                        showState(3);
                    }
                }

            }
        } catch (Exception ex) {

            ErrorReportTask errorReportTask = new ErrorReportTask(this,
                    ex,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName());
            errorReportTask.execute();
            showState(3);

        }


    }

    /**
     * Either checkout child returning the failure flag closes this screen and passes the flag up
     * with RESULT_OK. Other results, or a null Intent, leave the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null) {
            if(requestCode == 306) {

                if(data.hasExtra(getString(R.string.tag_checkout_failure))) {
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.tag_checkout_failure), true);

                    setResult(RESULT_OK, intent);

                    finish();
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }

            } else if(requestCode == 305) {
                if(data.hasExtra(getString(R.string.tag_checkout_failure))) {
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.tag_checkout_failure), true);

                    setResult(RESULT_OK, intent);

                    finish();
                    overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            }
        }
    }

    /**
     * On yes, shows the progress dialog, stores the address in CategoryCache for the service to
     * read, and sends the delete request; cancel does nothing. The reply is handled in the delete
     * branch of handleDataResponse.
     */
    private void confirmRemoveAddress(final Address address) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.should_remove_address).setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                progressDialog.show();

                Bundle bundle = new Bundle();
                bundle.putString("TAG", getString(R.string.delete));
                CategoryCache.getInstance(MyAddressesActivity.this).setAddress(address);

                sendRequest(22, bundle);

            }
        }).setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * The guest delete carries the email and the AddressModel in the bundle instead of using
     * CategoryCache, and its reply makes handleDataResponse load the guest list again.
     */
    private void confirmRemoveAddress(final AddressModel address) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.should_remove_address).setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                progressDialog.show();

                Bundle bundle = new Bundle();
                bundle.putString("TAG", getString(R.string.delete));
                bundle.putString(getResources().getString(R.string.guest_email), guestEmail);
                bundle.putSerializable(getString(R.string.address_model), address);

                sendRequest(22, bundle);

            }
        }).setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        AlertDialog alert = builder.create();
        alert.show();

    }
}
