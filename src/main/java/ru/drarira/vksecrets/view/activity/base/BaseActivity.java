/*
 * Shared base for the app's screens. Subclasses call initProgressBar after setContentView, and
 * contentProgress and contentLoaded then swap which of the two views is visible while data loads.
 * It also shows ads only when the ad preference allows them, offers a one-time invitation to the
 * app's group, and converts dp to pixels. It catches the VK sign-in result and stores the user's
 * id.
 */
package ru.drarira.vksecrets.view.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ArrowKeyMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import stubs.ads.AdNetwork;

/**
 * Base of the app's screens: the progress view against the content, ads, and the VK sign-in result.
 */
public class BaseActivity extends AppCompatActivity {

    protected RelativeLayout progressBarRL;
    protected LinearLayout contentLL;

    /**
     * Returns the activity itself, for code inside anonymous listeners, where this refers to the
     * listener.
     */
    public Activity getActivity() {
        return this;
    }

    protected void initProgressBar() {
        progressBarRL = (RelativeLayout) findViewById(R.id.progressBarRL);
        contentLL = (LinearLayout) findViewById(R.id.contentLL);
    }

    /**
     * Both views must already have been found by initProgressBar; before that call these fields
     * are null.
     */
    protected void contentLoaded() {
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }

    protected void contentProgress() {
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }

    public void showAd() {
        // The same preference gates the full-screen placement and the banner placement, so turning
        // it off hides both.
        if (AppPreferences.isShowAd(getActivity())) {
            AdNetwork.show(getActivity(), "interstitial");
        }
    }

    public void initPubNativeBanner() {
        if (AppPreferences.isShowAd(getActivity())) {
            AdNetwork.show(getActivity(), "banner");
        }
    }

    /**
     * Once, invites the user to the app's VK group, whose address comes with the remote config.
     */
    public void checkSubscribeGroup() {
        final String groupUrl = AppPreferences.RemoteConfigApp.getVkGroupUrl(getActivity());
        // The flag is set before the dialog appears, so the invitation shows at most once whether
        // the user accepts, declines or dismisses it. An address of "-1" returns without setting
        // the flag, so a later config with a real address can still show the invitation.
        if (AppPreferences.getIsLaunchSubscribeGroup(getActivity()) || groupUrl.equals("-1"))
            return;
        AppPreferences.setIsLaunchSubscribeGroup(getActivity(), true);
        new MaterialDialog.Builder(getActivity())
                .content("Подпишитесь на группу приложения: в ней новости и ответы на вопросы.")
                .positiveText("ПОДПИСАТЬСЯ")
                .negativeText("НЕТ")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(groupUrl)));
                    }
                })
                .show();
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by the screen density over the 160 dpi baseline: at densityDpi 480 the factor is
        // 3, so 8 dp gives 24 px.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * VKSdk.login answers here: the signed-in user's id is stored for the rest of the app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns true when the result belongs to its login and it has run
        // the callback. Only other results are passed on to super.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                L.d("signed in, userId = " + token.userId);
                AppPreferences.setVkId(getActivity(), token.userId);
            }

            @Override
            public void onError(VKError error) {
                // A failed sign-in only logs and writes nothing, so any id stored earlier stays as
                // it was.
                L.d("sign-in failed: " + error);
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void enableSoftInputFromAppearing(EditText editText) {
        // Undoes the selectable-only state that the comment screens' disableSoftInputFromAppearing
        // sets, so that a tap on the field brings up the keyboard again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editText.setTextIsSelectable(false);
            editText.setFocusableInTouchMode(true);
            editText.setClickable(true);
            editText.setLongClickable(true);
            editText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
