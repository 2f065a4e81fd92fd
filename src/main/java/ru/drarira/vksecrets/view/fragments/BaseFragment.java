package ru.drarira.vksecrets.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;

/**
 * Base of the app's fragments: the inflated rootView and the progress view against the content,
 * as BaseActivity has them for screens.
 */
public class BaseFragment extends Fragment {

    protected View rootView;
    protected RelativeLayout progressBarRL;
    protected LinearLayout contentLL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Finds progressBarRL and contentLL in rootView, so subclasses call it after inflating rootView.
     */
    protected void initProgressBar() {
        progressBarRL = (RelativeLayout) rootView.findViewById(R.id.progressBarRL);
        contentLL = (LinearLayout) rootView.findViewById(R.id.contentLL);
    }

    protected void contentLoaded() {
        L.d("contentLoaded()");
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }

    protected void contentProgress() {
        L.d("contentProgress()");
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }
}
