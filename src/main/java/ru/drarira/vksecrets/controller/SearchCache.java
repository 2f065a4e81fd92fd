/*
 * Holds one shared, static search state: the query parameters, the last user list and a single
 * listener. Setting new parameters starts a fresh download that replaces the list.
 * downloadAddUsers instead runs a TimerSearchBreaker task that merges more users into the existing
 * list by user id. Both paths report progress to the listener.
 */
package ru.drarira.vksecrets.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.ArrayManager;
import ru.drarira.vksecrets.utils.TimerSearchBreaker;

public class SearchCache {

    /**
     * The getter returns this map itself, so changing it through the getter starts no download;
     * only setParametersQuery does.
     */
    private static HashMap<String, String> parametersQuery = new HashMap<>();


    /**
     * Null until the first successful new search; each later new search replaces it with the list
     * it gets back.
     */
    private static List<Map<String, Object>> userList;

    /**
     * Only one listener is kept, and a later setOnSearch replaces it. The success and failure
     * callbacks call it without a null check, so it must be set before a request finishes.
     */
    private static OnSearch onSearch;

    public static HashMap<String, String> getParametersQuery() {
        return parametersQuery;
    }

    /**
     * Every call starts a network request at once, even when the same map is set again.
     */
    public static void setParametersQuery(HashMap<String, String> parametersQuery) {
        SearchCache.parametersQuery = parametersQuery;
        downloadNewUsers();
    }

    public static void setOnSearch(OnSearch onSearch) {
        SearchCache.onSearch = onSearch;
    }

    public static List<Map<String, Object>> getUserList() {
        return userList;
    }

    public static final int NEW_SEARCH = 0;
    public static final int ADD_USERS = 1;

    /**
     * This is set before any request is made, so it reads ADD_USERS even when downloadAddUsers
     * returns without loading.
     */
    public static int lastSearch = NEW_SEARCH;

    public static void downloadNewUsers() {
        lastSearch = NEW_SEARCH;

        if (onSearch != null) onSearch.onSearchStart();

        ServiceManager.getUsersFromVkWithFoundedId(new ServiceManager.IOnQueryList() {
            @Override
            public void successQuery(List<Map<String, Object>> list, Response response) {
                userList = list;
                // The start callback is null-guarded but this one is not.
                onSearch.onSearchComplete(userList);
            }

            @Override
            public void failureQuery(RetrofitError error) {
                onSearch.onSearchFailure();
            }
        }, 0);
    }

    public static void downloadAddUsers() {

        lastSearch = ADD_USERS;

        // The add request is built from userList.size(), so with a null or empty list no load is
        // started.
        if (userList == null || userList.isEmpty()) return;

        // The query text is empty because searchUpdate ignores its argument.
        tsb.run("");
    }

    /**
     * This is built when the class is first loaded, so ServiceManager.context is read at that
     * moment.
     */
    static TimerSearchBreaker tsb = new TimerSearchBreaker(ServiceManager.context, new TimerSearchBreaker.ISearchTask() {
        @Override
        public void searchUpdate(String query) {

            L.d("test 1");
            ServiceManager.getUsersFromVk(new ServiceManager.IOnQueryList() {
                @Override
                public void successQuery(List<Map<String, Object>> list, Response response) {

                    // Entries in the new page are matched by Define.VkUser.id so that users
                    // already held are not added twice. The listener then gets the whole userList.
                    ArrayManager.mergeListWithoutDuplicate(userList, list, Define.VkUser.id);
                    onSearch.onSearchComplete(userList);
                }

                // Add-user failures are dropped, and the listener gets no onSearchFailure for
                // them.
                @Override
                public void failureQuery(RetrofitError error) {
                }
            }, userList.size(), null);

            L.d("test 2");
        }
    });

    public interface OnSearch {
        void onSearchComplete(List<Map<String,Object>> list);
        void onSearchFailure();
        void onSearchStart();
    }
}
