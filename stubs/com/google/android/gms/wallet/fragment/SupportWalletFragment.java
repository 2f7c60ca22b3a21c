// Stand-in for Play services' com.google.android.gms.wallet.fragment.SupportWalletFragment: shows
// the Android Pay button in the style given. A tap asks the wallet for a masked wallet with an
// activity result request under the request code of the init params; the wallet is a billing
// service that is not on this machine, so only a test answers that request.
package com.google.android.gms.wallet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SupportWalletFragment extends Fragment {
    private static final String ACTION_LOAD_MASKED_WALLET = "com.google.android.gms.wallet.ACTION_LOAD_MASKED_WALLET";

    private WalletFragmentOptions options;
    private WalletFragmentInitParams initParams;

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        SupportWalletFragment fragment = new SupportWalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams initParams) {
        this.initParams = initParams;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int style = options == null ? 0 : options.style.styleResourceId;
        Button button = style == 0 ? new Button(getActivity()) : new Button(getActivity(), null, 0, style);
        button.setText("Android Pay");
        button.setOnClickListener(view -> {
            if (initParams != null)
                getActivity().startActivityForResult(new Intent(ACTION_LOAD_MASKED_WALLET), initParams.maskedWalletRequestCode);
        });
        return button;
    }
}
