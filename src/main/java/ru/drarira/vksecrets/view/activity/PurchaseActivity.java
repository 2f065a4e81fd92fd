/*
 * Screen for purchases, with the work done by a PurchaseManager that is built in onCreate and
 * given the root layout to fill.
 */
package ru.drarira.vksecrets.view.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.utils.PurchaseManager;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;

public class PurchaseActivity extends BaseActivity{

    private PurchaseManager purchaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        LinearLayout rootLL = (LinearLayout) findViewById(R.id.rootLL);
        purchaseManager = new PurchaseManager(getActivity(), rootLL);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the packet text each time the screen returns to the foreground; onCreate
        // always runs before the first onResume, so the manager exists here.
        purchaseManager.updatePacketTV();

    }
}
