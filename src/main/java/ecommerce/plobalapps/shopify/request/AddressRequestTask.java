/*
 * Runs one address operation against AddressStore and reports the result to the caller's
 * Messenger. run compares the action name with string resources, ignoring case, and calls list,
 * add, update or delete. Each of these builds a Message with the constructor's what code, a
 * REQUEST_STATUS flag, a TAG and the result under a resource-named key. When an operation throws,
 * the error goes to ErrorReportTask and no reply is sent.
 */
package ecommerce.plobalapps.shopify.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.AppResources.StringResources;
import ecommerce.plobalapps.shopify.store.AddressStore;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.model.AddressModel;

public class AddressRequestTask {
    private int what;
    private Messenger replyTo = null;
    private Context context = null;
    private String action;
    private AddressModel address;

    public AddressRequestTask(int what, Messenger replyTo, Context context, AddressModel addressModel, String name) {
        this.what = what;
        this.replyTo = replyTo;
        this.context = context;
        this.action = name;
        this.address = addressModel;
    }

    /**
     * An action that matches none of the four names does nothing and sends no reply.
     */
    public void run() {
        if (action.equalsIgnoreCase(context.getString(StringResources.list))) {
            list();
        } else if (action.equalsIgnoreCase(context.getString(StringResources.add))) {
            add();
        } else if (action.equalsIgnoreCase(context.getString(StringResources.tag_update))) {
            update();
        } else if (action.equalsIgnoreCase(context.getString(StringResources.delete))) {
            delete();
        }
    }

    /**
     * Deletes by address id and user id. The reply carries a success or failure message under the
     * delete key and echoes the user id under the guest_login key.
     */
    private void delete() {
        try {
            AddressStore store = new AddressStore(context);
            boolean isRemoved = store.deleteAddress(address.getId(), address.getUser_id());

            Message msg = Message.obtain(null, this.what);
            final Bundle bundle = new Bundle();
            bundle.putBoolean("REQUEST_STATUS", isRemoved);

            String message = isRemoved ? context.getString(StringResources.address_remove_msg) : context.getString(StringResources.address_unable_remove_msg);
            bundle.putString(context.getResources().getString(StringResources.delete), message);
            bundle.putString(context.getString(StringResources.guest_login), address.getUser_id());
            bundle.putString("TAG", context.getResources().getString(StringResources.delete));
            msg.setData(bundle);

            // Messenger.send throws RemoteException when the receiving side is gone; the catch
            // below reports it.
            replyTo.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    private void update() {
        try {
            AddressStore store = new AddressStore(context);
            boolean isUpdated = store.updateAddress(address);

            Message msg = Message.obtain(null, this.what);
            final Bundle bundle = new Bundle();
            bundle.putBoolean("REQUEST_STATUS", isUpdated);

            String message = isUpdated ? context.getString(StringResources.address_update_msg) : context.getString(StringResources.address_unable_update_msg);
            bundle.putString(context.getResources().getString(StringResources.tag_update), message);
            // Here the TAG is the action string as received rather than the resource text, so its
            // case follows the caller.
            bundle.putString("TAG", action);
            msg.setData(bundle);

            replyTo.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }
    }

    /**
     * Lists addresses for the model's email, which serves as the user id here; -1L is passed as
     * the store's first argument. The reply always reports success and position 0.
     */
    private void list() {
        try {
            String user_id = address.getEmail();
            AddressStore store = new AddressStore(context);
            ArrayList<AddressModel> addresses = store.getAddresses(-1L, user_id);
            int size = 0;
            if (size < addresses.size()) {
            }
            Message msg = Message.obtain(null, this.what);
            final Bundle bundle = new Bundle();
            bundle.putBoolean("REQUEST_STATUS", true);
            // The list is stored as a Serializable, so the receiver reads it back with
            // getSerializable.
            bundle.putSerializable(context.getResources().getString(StringResources.list), addresses);
            bundle.putInt(context.getResources().getString(StringResources.tag_position), 0);
            bundle.putString("TAG", action);
            msg.setData(bundle);

            replyTo.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }

    }

    /**
     * Adds the address and replies with the id the store returns; success is reported as true
     * whatever that id is.
     */
    private void add() {
        try {
            Message msg = Message.obtain(null, this.what);
            final Bundle bundle = new Bundle();

            AddressStore store = new AddressStore(context);
            String id = store.addAddress(address);

            bundle.putString(context.getResources().getString(StringResources.add), id);
            bundle.putBoolean("REQUEST_STATUS", true);
            bundle.putString("TAG", context.getResources().getString(StringResources.add));
            msg.setData(bundle);

            replyTo.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.settings.getApp_id(), "", getClass().getSimpleName()).execute();
        }

    }

}
