/*
 * Shows the user-to-user dialogs from the shared Dialogs object of UILApplication and opens
 * StatisticDialogActivity for the tapped one. While its view exists the fragment is registered as
 * an observer; it shows the cached dialogs at once if they are loaded, else the progress view, and
 * asks for an update each time its view is made. Every change comes back through objectModified to
 * showDialogs, which rebuilds the filtered list.
 */
package ru.drarira.vksecrets.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.view.activity.StatisticDialogActivity;
import ru.drarira.vksecrets.view.adapters.DialogsAdapter;
import ru.drarira.vksecrets.vkdialogs.Dialogs;
import ru.drarira.vksecrets.vkdialogs.DialogsObserver;

/**
 * The dialogs with users (not communities or chats), for message statistics: one opens
 * StatisticDialogActivity with the user's id.
 */
public class MessageStatisticFragment extends BaseFragment {

    /**
     * Peer ids from this value up are skipped as chats; together with peer > 0 in showDialogs only
     * ids from 1 to 1999999999 stay.
     */
    private static final int CHAT_PEER = 2000000000;

    private ListView dialogsLV;
    private DialogsAdapter dialogsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        dialogsLV = (ListView) rootView.findViewById(R.id.dialogsLV);
        dialogsLV.setEmptyView(rootView.findViewById(R.id.emptyTV));
        initProgressBar();

        dialogsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), StatisticDialogActivity.class);
                intent.putExtra(StatisticDialogActivity.USER_ID, "" + dialogsAdapter.getItem(position).get(Dialogs.PEER_ID));
                startActivity(intent);
            }
        });

        // Registering before update() makes sure the answer to that update reaches showDialogs.
        getDialogs().registerObserver(dialogsObserver);
        if (getDialogs().isLoaded()) {
            showDialogs();
        } else {
            contentProgress();
        }
        getDialogs().update();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a later change does not reach this
        // fragment after its view is gone.
        getDialogs().removeObserver(dialogsObserver);
        super.onDestroyView();
    }

    private void showDialogs() {
        // A detached fragment skips the change; getDialogs below needs the activity.
        if (getActivity() == null) return;
        List<Map<String, Object>> userDialogs = new ArrayList<>();
        for (Map<String, Object> dialog : getDialogs().getDialogList()) {
            // PEER_ID is cast to Integer, so the dialogs must store it as one.
            int peer = (Integer) dialog.get(Dialogs.PEER_ID);
            if (peer > 0 && peer < CHAT_PEER) userDialogs.add(dialog);
        }
        // The adapter is made on the first call; later changes hand it the new list.
        if (dialogsAdapter == null) {
            dialogsAdapter = new DialogsAdapter(getActivity(), userDialogs);
            dialogsLV.setAdapter(dialogsAdapter);
        } else {
            dialogsAdapter.setDialogs(userDialogs);
        }
        contentLoaded();
    }

    private final DialogsObserver dialogsObserver = new DialogsObserver() {
        @Override
        public void objectModified(List<Map<String, Object>> dialogList) {
            showDialogs();
        }
    };

    private Dialogs getDialogs() {
        // Needs an attached activity; every caller runs while the fragment has one.
        return ((UILApplication) getActivity().getApplication()).getDialogs();
    }
}
