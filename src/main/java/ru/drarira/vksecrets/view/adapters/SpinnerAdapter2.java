package ru.drarira.vksecrets.view.adapters;

import android.content.Context;

import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;

/**
 * The places adapter for the city search dialog's list: the same items as SpinnerAdapter, in
 * taller list rows.
 */
public class SpinnerAdapter2 extends SpinnerAdapter {

    public SpinnerAdapter2(Context context, List<Map<String, Object>> items) {
        super(context, items);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.item_city;
    }
}
