package ru.drarira.vksecrets.utils.asymmetricgridviev.lib;

import android.view.View;

/**
 * What the asymmetric grid exposes to its helpers: layout sizes and spacing, column count, click
 * forwarding, the debug flag and the reordering flag.
 */
interface AsymmetricView {
    boolean isDebugging();

    int getColumnWidth();

    int getDividerHeight();

    int getRequestedHorizontalSpacing();

    int getNumColumns();

    boolean fireOnItemLongClick(int position, View view);

    void fireOnItemClick(int position, View view);

    boolean isAllowReordering();
}
