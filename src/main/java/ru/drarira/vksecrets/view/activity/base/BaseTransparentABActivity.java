package ru.drarira.vksecrets.view.activity.base;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;

/**
 * Base of the full-screen screens (profiles, galleries, video): the content fills the window and a
 * translucent bar lies over its top, with the back icon, an optional title and one icon on the
 * right. The activity's theme has no action bar of its own.
 */
public class BaseTransparentABActivity extends BaseActivity {

    /**
     * The bar's back icon; closes the screen through onClosedActivity unless a subclass sets its
     * own listener.
     */
    protected View backIcon;
    /**
     * The icon on the right of the bar, null until one of the add*Icon methods runs; each of them
     * replaces the previous one.
     */
    protected View rightIcon;
    protected TextView titleTV;

    private FrameLayout titleFL;
    private LinearLayout iconsLL;

    /**
     * The layout goes under the bar; the bar's views are new after each call, so a title or icon
     * added before has to be added again.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base_transparent_ab);
        FrameLayout contentFL = (FrameLayout) findViewById(R.id.transparentContentFL);
        getLayoutInflater().inflate(layoutResID, contentFL, true);

        titleFL = (FrameLayout) findViewById(R.id.titleFL);
        iconsLL = (LinearLayout) findViewById(R.id.iconsLL);
        titleTV = null;
        rightIcon = null;
        backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClosedActivity();
            }
        });
    }

    /**
     * Shows the activity's title in the bar; later setTitle calls update it. Adding it again keeps
     * the one already there.
     */
    public void addTitleTV() {
        if (titleTV != null || titleFL == null) return;
        titleTV = new TextView(this);
        titleTV.setTextColor(Color.WHITE);
        titleTV.setTextSize(18);
        titleTV.setSingleLine(true);
        titleTV.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleTV.setGravity(Gravity.CENTER_VERTICAL);
        titleTV.setPadding(Math.round(convertDpToPixel(8, this)), 0, 0, 0);
        titleTV.setText(getTitle());
        titleFL.addView(titleTV, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleTV != null) {
            titleTV.setText(title);
        }
    }

    public void addRightIcon(View.OnClickListener listener, int drawableRes) {
        addIcon(listener, drawableRes, "Меню");
    }

    /**
     * Icon that opens the profile of the user whose content is shown.
     */
    public void addProfileIcon(View.OnClickListener listener) {
        addIcon(listener, R.drawable.ic_account_circle_white_24dp, "Профиль");
    }

    /**
     * Icon that shows who liked the item on screen.
     */
    public void addInfoIcon(View.OnClickListener listener) {
        addIcon(listener, R.drawable.ic_info_outline_white_24dp, "Лайки");
    }

    private void addIcon(View.OnClickListener listener, int drawableRes, String word) {
        if (iconsLL == null) return;
        if (rightIcon != null) {
            iconsLL.removeView(rightIcon);
        }
        TextView icon = (TextView) getLayoutInflater().inflate(R.layout.item_transparent_ab_icon, iconsLL, false);
        icon.setBackgroundResource(drawableRes);
        icon.setText(word);
        icon.setOnClickListener(listener);
        iconsLL.addView(icon);
        rightIcon = icon;
    }

    @Override
    public void onBackPressed() {
        onClosedActivity();
    }

    /**
     * Closes the screen; subclasses free what they hold first and then call this.
     */
    protected void onClosedActivity() {
        L.d("onClosedActivity " + getClass().getSimpleName());
        finish();
    }
}
