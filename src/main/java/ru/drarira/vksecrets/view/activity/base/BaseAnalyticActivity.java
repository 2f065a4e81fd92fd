package ru.drarira.vksecrets.view.activity.base;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.analytic.IAnalyticManager;

/**
 * Base of the screens that run a long VK analysis: the subclass sets am and runs it; the analysis
 * is stopped when the screen closes, so it sends no more requests and reports to no closed view.
 */
public class BaseAnalyticActivity extends BaseActivity {

    protected IAnalyticManager am;

    @Override
    protected void onDestroy() {
        if (am != null) {
            L.d("stop analytic = " + am.getClass().getSimpleName());
            am.setStop(true);
        }
        super.onDestroy();
    }
}
