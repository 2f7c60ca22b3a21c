/*
 * Fetches a country list over HTTP and hands it to a Messenger as a Message with the given what
 * code. requestCountries picks the endpoint: the shop's countries.json asset when the extras carry
 * the all-countries tag, otherwise a URL from Utility. The response arrives in the inherited
 * onSuccess or onFailure; onSuccess parses it with parseCountries and sends the list under the
 * country_list key. An all-countries response is only cached in Utility and produces an empty
 * list; a later response containing the code "*" is expanded from that cached text.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import ecommerce.plobalapps.shopify.AppResources;
import ecommerce.plobalapps.shopify.common.Utility;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.model.CountryModel;
import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class CountryListLoader extends ResponseHandler {
    private int what;
    private Messenger replyTo = null;
    private Context context = null;
    private Utility utility;
    /**
     * Only the presence of the all-countries tag key matters, not its value. The key switches both
     * the URL and the parsing mode, so extras must be the same in both calls.
     */
    private Bundle extras = null;

    public CountryListLoader(int what, Messenger replyTo, Context context, Bundle extras) {
        super();
        this.what = what;
        this.replyTo = replyTo;
        this.context = context;
        this.utility = Utility.getInstance(context);
        this.extras = extras;
    }

    public void requestCountries() {
        HttpRequest request = new HttpRequest(this);
        // Credentials from Utility are set before either GET is issued.
        request.setCredentials(utility.getApp_api_key(), utility.getApp_token());
        if (extras != null && extras.containsKey(context.getResources().getString(AppResources.StringResources.tag_all_countries_api))) {
            // The URL is built with plain http from the shop URL held in Utility.
            request.get("http://" + utility.getShop_url() + "/assets/countries.json");
        } else {
            request.get(utility.getURL(24));
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        try {
            // Decoded with the platform default charset.
            String result = new String(response);
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putBoolean("REQUEST_STATUS", true);
            ArrayList<CountryModel> countries = parseCountries(result);
            data.putSerializable(context.getString(AppResources.StringResources.country_list), countries);
            msg.setData(data);
            // With a null replyTo the reply is dropped instead of raising an error.
            if (replyTo != null)
                replyTo.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
            // If building the reply throws, a failure reply is sent instead, so the receiver still
            // gets REQUEST_STATUS false.
            this.onFailure(0, null, "".getBytes(), null);
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * The failure reply carries only REQUEST_STATUS false, with no message text or list.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                          Throwable e) {
        try {
            new String(errorResponse);
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putBoolean("REQUEST_STATUS", false);
            msg.setData(data);
            if (replyTo != null)
                replyTo.send(msg);
        } catch (Exception e1) {
            e1.printStackTrace();
            new ErrorReportTask(context, e1, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Never returns null. A parse error is reported and whatever countries were added so far are
     * returned, so a failure part way through gives a partial list.
     */
    private ArrayList<CountryModel> parseCountries(String result) {
        ArrayList<CountryModel> countries = new ArrayList<CountryModel>();
        try {
            if (extras != null && extras.containsKey(context.getResources().getString(AppResources.StringResources.tag_all_countries_api))) {
                // In this mode the raw response is only stored for later wildcard expansion, and
                // the returned list stays empty.
                utility.setAllCountriesResponse(result);
            } else if (result.contains("\"code\":\"*\"")) {
                // Wildcard country code: build the list from the cached full country list
                String allCountriesResponse = utility.getAllCountriesResponse();
                // The cached response is read as a JSON array of country names. Each name becomes
                // a model with only a name and an empty province list, so ["Canada","France"]
                // gives two entries.
                JSONArray countryArray = new JSONArray(allCountriesResponse);
                for (int i = 0; i < countryArray.length(); i++) {
                    String countryName = countryArray.getString(i);
                    CountryModel cModel = new CountryModel();
                    cModel.setName(countryName);
                    cModel.setProvinces(new ArrayList<CountryModel>());
                    countries.add(cModel);
                }
            } else {
                JSONObject object = new JSONObject(result);
                // Otherwise the body must be an object with a "countries" array. All five country
                // fields are required, so one missing key stops parsing at that country.
                if (object != null && object.has("countries")) {
                    JSONArray jsonArray = object.getJSONArray("countries");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        long id = jsonObj.getLong("id");
                        String name = jsonObj.getString("name");
                        double tax = jsonObj.getDouble("tax");
                        String code = jsonObj.getString("code");
                        String tax_name = jsonObj.getString("tax_name");
                        CountryModel countryModel = new CountryModel();
                        countryModel.setId(id);
                        countryModel.setName(name);
                        countryModel.setTax(tax);
                        countryModel.setCode(code);
                        countryModel.setTax_name(tax_name);
                        // Provinces are optional; when the key is absent, setProvinces is not
                        // called for that country.
                        if (jsonObj.has("provinces")) {
                            JSONArray provinceArray = jsonObj.getJSONArray("provinces");
                            ArrayList<CountryModel> states = new ArrayList<CountryModel>();
                            for (int j = 0; j < provinceArray.length(); j++) {
                                // Each province must be a JSON object with all nine fields,
                                // including country_id and shipping_zone_id, or the whole parse
                                // stops there.
                                JSONObject obj = (JSONObject) provinceArray.get(j);
                                CountryModel state = new CountryModel();
                                long iid = obj.getLong("id");
                                long country_id = obj.getLong("country_id");
                                String iname = obj.getString("name");
                                String icode = obj.getString("code");
                                double itax = obj.getDouble("tax");
                                String itax_name = obj.getString("tax_name");
                                String itax_type = obj.getString("tax_type");
                                long ishipping_zone_id = obj.getLong("shipping_zone_id");
                                double itax_percentage = obj.getDouble("tax_percentage");
                                state.setId(iid);
                                state.setCountry_id(country_id);
                                state.setName(iname);
                                state.setCode(icode);
                                state.setTax(itax);
                                state.setTax_name(itax_name);
                                state.setTax_type(itax_type);
                                state.setShipping_zone_id(ishipping_zone_id);
                                state.setTax_percentage(itax_percentage);
                                states.add(state);
                            }
                            countryModel.setProvinces(states);
                        }
                        countries.add(countryModel);

                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }

        return countries;
    }

}
