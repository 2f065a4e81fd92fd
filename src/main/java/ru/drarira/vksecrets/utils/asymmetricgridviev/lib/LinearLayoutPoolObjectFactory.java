/*
 * Pool factory that builds empty LinearLayouts from a stored Context, with no attribute set.
 */
package ru.drarira.vksecrets.utils.asymmetricgridviev.lib;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutPoolObjectFactory implements PoolObjectFactory<LinearLayout> {
    private final Context context;

    public LinearLayoutPoolObjectFactory(Context context) {
        this.context = context;
    }

    @Override
    public LinearLayout createObject() {
        return new LinearLayout(context, null);
    }
}
