/*
 * Builds and drives the purchase panel and the two paid states it shows. setPurchaseLayout
 * inflates the panel and fills the view fields; until then updatePacketTV returns at once. A tap
 * on buy creates a bill, or reuses the stored one, and starts a two-minute timer that asks the
 * payment service every second; a paid bill sets the without-limit flag, clears the stored bill
 * and refreshes the packet text. The post packet comes from a successful wall post, and the static
 * checkPostInPage, which needs no panel, takes that packet back when the post is no longer found.
 */
package ru.drarira.vksecrets.utils;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.preferences.AppPreferences.PurchasePreferences;
import ru.drarira.vksecrets.preferences.AppPreferences.RemoteConfigApp;
import stubs.billing.Billing;

/**
 * The purchase panel (layout_purchase, put into a given LinearLayout): the packet the user has, the
 * "without limit" purchase, and the packet for a post on the user's wall when the remote config
 * offers it. A purchase opens a bill at the payment service (stubs.billing.Billing) and counts down
 * while the payment is awaited; only a paid bill sets WITHOUT_LIMIT.
 */
public class PurchaseManager {

    private static final String PRODUCT_WITHOUT_LIMIT = "without_limit";
    /**
     * The price goes both into the button label and into the bill, so changing it here changes
     * both.
     */
    private static final int PRICE_WITHOUT_LIMIT = 149;
    /**
     * How long a bill is awaited, in ms; the payment is asked about on every second's tick.
     */
    private static final long WAIT_PAYMENT = 120 * 1000;

    private final Activity act;
    private TextView packetTV;
    private TextView countDownTV;
    private Button buyBTN;
    /**
     * The running wait, or null; startCountDown stops the previous timer first, so only one runs
     * at a time.
     */
    private CountDownTimer countDown;

    public PurchaseManager(Activity act) {
        this.act = act;
    }

    public PurchaseManager(Activity act, LinearLayout rootLL) {
        this(act);
        setPurchaseLayout(rootLL);
    }

    public void setPurchaseLayout(LinearLayout rootLL) {
        // Inflating against rootLL with attachToRoot false gives the panel LinearLayout params;
        // addView then appends it as the root's last child.
        View panel = act.getLayoutInflater().inflate(R.layout.layout_purchase, rootLL, false);
        rootLL.addView(panel);
        packetTV = (TextView) panel.findViewById(R.id.packetTV);
        countDownTV = (TextView) panel.findViewById(R.id.countDownTV);
        buyBTN = (Button) panel.findViewById(R.id.buyBTN);
        buyBTN.setText("Без ограничений за " + PRICE_WITHOUT_LIMIT + " руб.");
        buyBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyWithoutLimit();
            }
        });
        Button addPostBTN = (Button) panel.findViewById(R.id.addPostBTN);
        // The post button stays hidden unless the remote config enables it, but its listener is
        // set either way.
        addPostBTN.setVisibility(RemoteConfigApp.getVkPostEnable(act) ? View.VISIBLE : View.GONE);
        addPostBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPost();
            }
        });
        updatePacketTV();
    }

    /**
     * Shows the packet in force: the purchase, the post, the trial week, or none.
     */
    public void updatePacketTV() {
        if (packetTV == null)
            return;
        // The order of checks is the priority: a purchase wins over a post, which wins over the
        // trial week.
        boolean withoutLimit = PurchasePreferences.getWithoutLimit(act);
        if (withoutLimit)
            packetTV.setText("Ваш пакет: без ограничений");
        else if (PurchasePreferences.isAddPost(act))
            packetTV.setText("Ваш пакет: за запись на стене");
        else if (ExternalStorageManager.isDemoVersionCheckWeek())
            packetTV.setText("Ваш пакет: пробная неделя");
        else
            packetTV.setText("Ваш пакет: бесплатный. История недоступна.");
        buyBTN.setVisibility(withoutLimit ? View.GONE : View.VISIBLE);
    }

    private void buyWithoutLimit() {
        // A bill still open is awaited again rather than billed twice.
        String billId = AppPreferences.getQiwiBillId(act);
        // The stored id is cleared only in onPaid, so after a timeout the next tap waits for the
        // same bill again instead of creating a new one.
        if (billId == null) {
            billId = Billing.createBill(PRODUCT_WITHOUT_LIMIT, PRICE_WITHOUT_LIMIT);
            AppPreferences.setQiwiBillId(act, billId);
        }
        L.d("billId = " + billId);
        Toast.makeText(act, "Счёт выставлен. Пакет откроется сразу после оплаты.", Toast.LENGTH_LONG).show();
        startCountDown(billId);
    }

    private void startCountDown(final String billId) {
        // A restart cancels any running wait, so every tap gives the full 120 seconds again.
        stopCountDown();
        countDownTV.setVisibility(View.VISIBLE);
        // Ticks every 1000 ms over 120000 ms, so the bill is asked about roughly 120 times; at
        // millisUntilFinished 45300 the label reads 45 sec.
        countDown = new CountDownTimer(WAIT_PAYMENT, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (Billing.isPaid(billId)) {
                    // The timer is stopped before onPaid so no later tick asks about the bill
                    // again or overwrites the label.
                    stopCountDown();
                    onPaid();
                    return;
                }
                countDownTV.setText("Ожидание оплаты: " + (millisUntilFinished / 1000) + " сек.");
            }

            @Override
            public void onFinish() {
                // Nulled so a later stopCountDown does not cancel a finished timer; the label
                // stays visible with the failure text.
                countDown = null;
                countDownTV.setText("Оплата не поступила");
            }
        }.start();
    }

    public void stopCountDown() {
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
    }

    private void onPaid() {
        // The flag is set before updatePacketTV, which reads it to pick the text and hide the buy
        // button.
        PurchasePreferences.setWithoutLimit(act, true);
        AppPreferences.setQiwiBillId(act, null);
        countDownTV.setVisibility(View.GONE);
        Toast.makeText(act, "Спасибо за покупку!", Toast.LENGTH_LONG).show();
        updatePacketTV();
    }

    /**
     * The post packet: the remote config's text and attachments posted on the user's wall.
     */
    private void addPost() {
        // The posted text is the same remote-config text that checkPostInPage later looks for, so
        // the two must match for the packet to hold.
        VKRequest request = new VKRequest("wall.post", VKParameters.from("message", RemoteConfigApp.getVkPostText(act),
                "attachments", RemoteConfigApp.getVkPostAttachments(act)));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // The flag is set on any successful response; the returned post is not inspected.
                PurchasePreferences.setAddPost(act, true);
                updatePacketTV();
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError = " + error);
                Toast.makeText(act, "Не удалось разместить запись", Toast.LENGTH_LONG).show();
            }
        });
        request.start();
    }

    /**
     * The post packet holds while the post stays on the user's wall: once it is gone, the flag is
     * taken back.
     */
    public static void checkPostInPage(final Activity act) {
        if (!PurchasePreferences.isAddPost(act))
            return;
        // Only the user's own posts are fetched, and only the newest 100, so a post pushed past
        // the hundredth counts as gone.
        VKRequest request = new VKRequest("wall.get", VKParameters.from("filter", "owner", "count", 100));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONArray items = response.json.getJSONObject("response").getJSONArray("items");
                    String text = RemoteConfigApp.getVkPostText(act);
                    for (int i = 0; i < items.length(); i++) {
                        // An exact text match on any one post keeps the flag and ends the check.
                        if (text.equals(items.getJSONObject(i).optString("text")))
                            return;
                    }
                    L.d("post not found");
                    // The panel text is not refreshed here; a shown panel keeps the old packet
                    // until updatePacketTV runs again.
                    PurchasePreferences.setAddPost(act, false);
                } catch (JSONException e) {
                    // A response that fails to parse leaves the flag as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // A failed request also leaves the flag unchanged.
                L.d("error.apiError = " + error);
            }
        });
        request.start();
    }
}
