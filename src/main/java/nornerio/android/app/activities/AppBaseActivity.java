package nornerio.android.app.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.service.RequestService;
import nornerio.android.app.R;
import plobalapps.android.baselib.network.ConnectionDetector;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DebugLog;

/**
 * Base of the app's screens. It binds the library's request service and sends it the screens'
 * requests (those sent before the service is bound wait and go out once it is), tells the screen
 * when the service is connected, takes the layout's toolbar as the action bar with an up arrow,
 * and keeps the settings (price format, theme colour), the connection check and the preferences
 * at hand.
 */
public abstract class AppBaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected ConnectionDetector connectionDetector;
    protected AppConfig utility;
    protected SharedPreferences preferences;

    private Messenger service;
    private final ArrayList<Message> pendingRequests = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            for (Message request : pendingRequests) {
                send(request);
            }
            pendingRequests.clear();
            AppBaseActivity.this.onServiceConnected(name, binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utility = AppConfig.load(this);
        connectionDetector = ConnectionDetector.getInstance(this);
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        bindService(new Intent(this, RequestService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Called once the request service is bound; requests sent before it have gone out. */
    protected abstract void onServiceConnected(ComponentName name, IBinder service);

    /** Sends a request whose reply nobody reads; screens override it to pass their own messenger. */
    public void sendRequest(int what, Bundle data) {
        sendRequest(what, data, null);
    }

    /** Sends the request to the service, which replies to replyTo with the same what. */
    public void sendRequest(int what, Bundle data, Messenger replyTo) {
        Message request = Message.obtain(null, what);
        request.setData(data);
        request.replyTo = replyTo;
        if (service == null) {
            pendingRequests.add(request);
        } else {
            send(request);
        }
    }

    private void send(Message request) {
        try {
            service.send(request);
        } catch (RemoteException e) {
            DebugLog.log(getClass().getSimpleName(), "request " + request.what + " not sent: " + e);
        }
    }

    public void setToolbarTitle(CharSequence title) {
        setTitle(title);
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public boolean isEmpty(EditText field) {
        return TextUtils.isEmpty(field.getText().toString().trim());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
