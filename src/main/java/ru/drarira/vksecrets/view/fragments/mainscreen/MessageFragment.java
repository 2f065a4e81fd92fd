/*
 * Shows the shared dialogs list of UILApplication, filtered by filterWord, and opens ChatActivity
 * for a tapped dialog with its peer id, name and photo. While the view exists an observer is
 * registered on Dialogs; onResume asks for an update, and each change comes back through
 * objectModified to showDialogs, which rebuilds the filtered list. When the fragment has a screen
 * of its own, onCreateActivity turns on a search in the action bar that feeds filterByWord as the
 * user types.
 */
package ru.drarira.vksecrets.view.fragments.mainscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.view.activity.ChatActivity;
import ru.drarira.vksecrets.view.adapters.DialogsAdapter;
import ru.drarira.vksecrets.view.fragments.BaseFragment;
import ru.drarira.vksecrets.vkdialogs.Dialogs;
import ru.drarira.vksecrets.vkdialogs.DialogsObserver;

/**
 * The signed-in user's dialogs (UILApplication.getDialogs), filtered by filterByWord; a dialog
 * opens ChatActivity. The list is loaded again on every resume, so it shows what was sent or read
 * meanwhile.
 */
public class MessageFragment extends BaseFragment {

    private ListView dialogsLV;
    private DialogsAdapter dialogsAdapter;
    private String filterWord = "";
    /**
     * Set only by onCreateActivity; decides whether onCreateOptionsMenu adds the search.
     */
    private boolean isOwnActivity;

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
                // The item comes from the adapter's filtered list, so the position matches the row
                // shown.
                Map<String, Object> dialog = dialogsAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra(ChatActivity.USER_ID, "" + dialog.get(Dialogs.PEER_ID));
                // A missing name goes as "", a missing photo as a null extra.
                intent.putExtra(ChatActivity.USER_NAME, dialog.get(Dialogs.NAME) == null ? "" : dialog.get(Dialogs.NAME).toString());
                intent.putExtra(ChatActivity.USER_AVATAR, dialog.get(Dialogs.PHOTO) == null ? null : dialog.get(Dialogs.PHOTO).toString());
                startActivity(intent);
            }
        });

        // Cached dialogs show at once; otherwise the progress view stays until the first change
        // arrives.
        getDialogs().registerObserver(dialogsObserver);
        if (getDialogs().isLoaded()) {
            showDialogs();
        } else {
            contentProgress();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The update runs on every resume, the first included, since onCreateView does not start
        // one.
        getDialogs().update();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so changes stop reaching this fragment once
        // its view is gone.
        getDialogs().removeObserver(dialogsObserver);
        super.onDestroyView();
    }

    /**
     * Called by ChatsActivity, which hosts this fragment on its own: the screen's title, and a
     * search in its action bar (MainActivity has its own).
     */
    public void onCreateActivity() {
        isOwnActivity = true;
        // The host must be an AppCompatActivity, and the fragment must be attached when this is
        // called.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setTitle("Сообщения");
        // Without this flag onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hosted elsewhere, the fragment adds no menu item.
        if (isOwnActivity) {
            SearchView searchView = new SearchView(getActivity());
            searchView.setQueryHint("Поиск по слову");
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's own handling; the filter
                    // has already run on each change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters on every keystroke; clearing the text shows all dialogs again.
                    filterByWord(newText);
                    return true;
                }
            });
            MenuItem item = menu.add("Поиск");
            // The item shows as an icon in the bar and expands into the search view when tapped.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            item.setActionView(searchView);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Keeps the dialogs whose name or last message contains the word (any case); an empty word
     * shows all.
     */
    public void filterByWord(String word) {
        filterWord = word == null ? "" : word;
        // Before the adapter exists the word is only kept; showDialogs applies it once the dialogs
        // arrive.
        if (dialogsAdapter != null) dialogsAdapter.setDialogs(filter(getDialogs().getDialogList()));
    }

    private List<Map<String, Object>> filter(List<Map<String, Object>> dialogs) {
        // A fresh list every time, so the adapter never holds the shared dialog list itself.
        if (filterWord.isEmpty()) return new ArrayList<>(dialogs);
        String word = filterWord.toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> dialog : dialogs) {
            String name = dialog.get(Dialogs.NAME) == null ? "" : dialog.get(Dialogs.NAME).toString();
            String body = dialog.get("body") == null ? "" : dialog.get("body").toString();
            // Example: the word "прив" keeps a dialog named "Ольга" whose last message is
            // "Привет!", since both sides are lower-cased.
            if (name.toLowerCase().contains(word) || body.toLowerCase().contains(word)) found.add(dialog);
        }
        return found;
    }

    private void showDialogs() {
        // A detached fragment skips the change; getDialogs needs the activity.
        if (getActivity() == null) return;
        List<Map<String, Object>> dialogs = filter(getDialogs().getDialogList());
        if (dialogsAdapter == null) {
            dialogsAdapter = new DialogsAdapter(getActivity(), dialogs);
            dialogsLV.setAdapter(dialogsAdapter);
        } else {
            dialogsAdapter.setDialogs(dialogs);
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
        return ((UILApplication) getActivity().getApplication()).getDialogs();
    }
}
