/*
 * Walks a user's friends one at a time and asks the VK API which of each friend's profile photos,
 * or in the post variant which wall posts, the given user has liked, reporting each hit through
 * OnAnalyticListener.onStep. run starts from friends.get and getLikesPostsFromId from
 * ServiceManager.getFriendsShort. Both then chain callbacks: a per-friend step fetches the items,
 * and a batch step sends one execute call of likes.isLiked checks per EXECUTE_LIMIT items. Each
 * finished batch calls itself for the next batch or the per-friend step for the next friend.
 * Responses are handled on new threads that sleep Define.currentDelay between requests, while
 * onProgress, onStep and onSuccess are posted to the main looper. The isStop flag is checked by
 * every response callback before it does any work.
 */
package ru.drarira.vksecrets.restutils.analytic;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * Keeps no result list: matches reach the caller only through listener callbacks, which is why
 * getResult returns null.
 */
public class FindLikesPhotoOwnerManager implements IAnalyticManager {

    /**
     * Once true, the next response callback returns without doing anything, so no further request
     * is started.
     */
    private boolean isStop = false;

    /**
     * id is the user whose likes are looked for: it is the friends.get subject and the user_id in
     * every later likes.isLiked check. Up to 10000 friends are fetched, ordered by name, and
     * walked in that order from index 0.
     */
    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {

        final VKRequest request = new VKRequest("friends.get",
                VKParameters.from("user_id", id, "fields", "domain", "order", "name", "count", 10000));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                // Parsing and the whole chain of later steps run off the callback thread, because
                // the steps block in Thread.sleep between requests.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStop()) {
                            L.d("VKResponse response = " + response.responseString);
                            try {
                                // A missing response object, or a null items list that then fails
                                // at users.size() in the first step, lands in the catch and ends
                                // the run with onError, called on this worker thread rather than
                                // the main looper.
                                List<Map<String, Object>> users = (List) JsonUtils.toMap(response.json.getJSONObject("response")).get("items");

                                stepsPhotoLikedUsers(onServerResult, id, users, 0);
                            } catch (Exception e) {
                                onServerResult.onError();
                            }
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void onError(VKError error) {
                // API error 6 re-sends the same request after 1000 ms. Other errors end the run
                // with onError.
                if(error.apiError != null && error.apiError.errorCode == 6){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            request.repeat();
                        }
                    }, 1000);
                }else{
                    onServerResult.onError();
                }
                L.d("error.apiError errorCode = " + error);
            }
        });
        // The request runs asynchronously; run returns at once and everything after arrives
        // through the listener.
        request.start();
    }


    /**
     * Handles friend number indexUser: fetches the friend's profile-album photos and hands them to
     * stepsPhotos, or moves on to indexUser + 1. The index is carried through callbacks rather
     * than a loop, and each call issues at most one request.
     */
    private void stepsPhotoLikedUsers(final OnAnalyticListener onServerResult, final String id,
                                      final List<Map<String, Object>> users, final int indexUser) {
        final Handler handler = new Handler(Looper.getMainLooper());

        // Past the last friend the walk is over and onSuccess is posted to the main looper. With
        // an empty friends list this is reached straight from run.
        if(indexUser >= users.size()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServerResult.onSuccess();
                }
            });
            return;
        }
        // The friend's id is read through toString and ConverterUtil.getIntFromStringDouble, the
        // same conversion used for every id sent in this file.
        final Map<String, Object> user = users.get(indexUser);

        //get Photos
        final VKRequest request = new VKRequest("photos.get",
                VKParameters.from("owner_id", "" + ConverterUtil.getIntFromStringDouble(user.get("id").toString()), "album_id", "profile"));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        L.d("isStop = " + isStop());
                        if (!isStop()) {
                            final Handler handler = new Handler(Looper.getMainLooper());
                            L.d("VKResponse response = " + response.responseString);
                            try {
                                // A null items list makes photos.isEmpty throw below; the catch
                                // then treats it like an empty album and skips the friend.
                                List<Map<String, Object>> photos = (List) JsonUtils.toMap(response.json.getJSONObject("response")).get("items");
                                // Posted only after the album parsed. For 40 friends the values go
                                // from 0 to 39, never 40 of 40; onSuccess marks the end.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onServerResult.onProgress(indexUser, users.size());
                                    }
                                });

                                // The delay is slept in both branches so consecutive requests are
                                // spaced by Define.currentDelay.
                                if (photos.isEmpty()) {
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    stepsPhotoLikedUsers(onServerResult, id, users, indexUser + 1);
                                } else {
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Batch 0 covers the first EXECUTE_LIMIT photos.
                                    stepsPhotos(onServerResult, id, photos, users, 0, indexUser);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    Thread.sleep(Define.currentDelay);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                stepsPhotoLikedUsers(onServerResult, id, users, indexUser + 1);
                            }
                        }
                    }
                });
                thread.start();
            }

            // Error 6 repeats the photos.get after 1000 ms. Any other error, or an exception while
            // scheduling, moves to the next friend after Define.currentDelay. new Handler() binds
            // to the looper of the thread calling onError, so the delayed step runs there.
            @Override
            public void onError(VKError error) {
                try{
                    if(error.apiError != null && error.apiError.errorCode == 6){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request.repeat();
                            }
                        }, 1000);
                    }else{
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stepsPhotoLikedUsers(onServerResult, id, users, indexUser + 1);
                            }
                        }, Define.currentDelay);
                    }
                }catch (Exception e){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stepsPhotoLikedUsers(onServerResult, id, users, indexUser + 1);
                        }
                    }, Define.currentDelay);
                }
            }
        });
        request.start();
    }




    /**
     * Checks one batch of a friend's photos. Batch indexPhoto covers indices from indexPhoto *
     * EXECUTE_LIMIT up to the next multiple or photos.size(), whichever is lower. With a limit of
     * 25 and 60 photos, batch 2 covers 50 to 59 and is the last. After the response it calls
     * itself with indexPhoto + 1 or passes to the next friend.
     */
    private void stepsPhotos(final OnAnalyticListener onServerResult, final String id, final List<Map<String, Object>> photos,
                             final List<Map<String, Object>> users, int indexPhoto, final int indexUser) {
        L.d("stepsPhotos indexPhoto = " + indexPhoto + " indexUser = " + indexUser);

        // Guard for an empty list: no execute call is made and the walk moves to the next friend
        // after the usual delay.
        if(photos.isEmpty()){
            try {
                Thread.sleep(Define.currentDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stepsPhotoLikedUsers(onServerResult, id, users, indexUser + 1);
            return;
        }

        // one execute call checks the likes of up to EXECUTE_LIMIT photos
        String code="var result_array = [];\n";
        // id is placed in the script text as given, so it has to be a plain numeric id for the
        // execute code to parse. owner_id is the friend whose photos are checked.
        code+="var user_id = " + id + ";\n";
        code+="var owner_id = " + ConverterUtil.getIntFromStringDouble(users.get(indexUser).get("id").toString()) + ";\n";

        // start stays fixed for the callback, which maps result position k back to
        // photos.get(start + k). This mapping relies on the execute result listing the checks in
        // the order they were pushed.
        int i = indexPhoto * BaseAnalyticManager.EXECUTE_LIMIT;

        final int start = i;

        int maxI = i + BaseAnalyticManager.EXECUTE_LIMIT;
        int stopI = 0;
        // The loop stops at photos.size(), so the final batch may hold fewer than EXECUTE_LIMIT
        // checks.
        for(; i < maxI; i++){
            if (i >= photos.size())
                break;
            code+="result_array.push(API.likes.isLiked({\"user_id\":user_id,\"owner_id\":owner_id,\"item_id\":" +
                    ConverterUtil.getIntFromStringDouble(photos.get(i).get("id").toString()) +
                    ",\"type\":\"photo\"}));\n";
            stopI++;
        }

        code+="return result_array;";

        L.d("code = " + code);

        final VKRequest request = new VKRequest("execute",
                VKParameters.from("code", code));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        L.d("isStop = " + isStop());
                        // When stopped, the callback returns with no listener call and no further
                        // request.
                        if(!isStop()) {
                            final Handler handler = new Handler(Looper.getMainLooper());
                            L.d("VKResponse response = " + response.responseString);
                            try {
                                // A response without a "response" array throws JSONException,
                                // which is only logged. No likes are reported for this batch, but
                                // the walk still continues below.
                                JSONArray array = response.json.getJSONArray("response");
                                for (int i = 0; i < array.length(); i++) {
                                    // "liked" is parsed through getIntFromStringDouble, so both 1
                                    // and "1.0" count as liked.
                                    // A check that failed gives false in its place and is passed over.
                                    JSONObject liked = array.optJSONObject(i);
                                    if(liked != null && ConverterUtil.getIntFromStringDouble(liked.getString("liked")) == 1){
                                        //add this in result
                                        final int finalI = i;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // onStep receives the photo's own map from the
                                                // photos.get items, not the isLiked result.
                                                onServerResult.onStep(photos.get(start + finalI));
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // Last-batch test. With a limit of 25 and 50 photos, batch 0 gives 25
                            // < 50 and continues, while batch 1 gives 50 >= 50 and ends this
                            // friend.
                            if(start + BaseAnalyticManager.EXECUTE_LIMIT >= photos.size()){
                                // For the last friend onSuccess is posted here directly, which is
                                // the same outcome stepsPhotoLikedUsers gives past the end.
                                if(indexUser >= users.size() - 1){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onServerResult.onSuccess();
                                        }
                                    });
                                }else{
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    stepsPhotoLikedUsers(onServerResult, id, users, indexUser + 1);
                                }
                            }else{
                                try {
                                    Thread.sleep(Define.currentDelay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                stepsPhotos(onServerResult, id, photos, users, indexPhoto + 1, indexUser);
                            }
                        }
                    }
                });
                thread.start();
            }

            // Error 6 repeats the execute after 1000 ms. Any other error drops this friend's
            // remaining batches and goes on to the next friend from a new thread, after a fixed
            // 1000 ms rather than Define.currentDelay.
            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " + error);
                if(error.apiError != null && error.apiError.errorCode == 6){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            request.repeat();
                        }
                    }, 1000);
                }else{
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            stepsPhotoLikedUsers(onServerResult, id, users, indexUser + 1);
                        }
                    });
                    thread.start();
                }
            }
        });
        request.start();
    }


    @Override
    public boolean isStop() {
        return isStop;
    }

    /**
     * Setting true does not cancel a request in flight; it takes effect when the next response is
     * handled. Setting false again does not restart a chain that has already halted.
     */
    @Override
    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    /**
     * Always null: matches are delivered only through onStep.
     */
    @Override
    public List<Map<String, Object>> getResult() {
        return null;
    }

    /**
     * Same walk as run(), but over wall posts: the friends list comes from
     * ServiceManager.getFriendsShort and each friend's own posts are checked. A failed friends
     * query ends the walk with onError.
     */
    public void getLikesPostsFromId(final OnAnalyticListener onServerResult, final String id) {
        ServiceManager.getFriendsShort(new ServiceManager.IOnGetFriends() {
            @Override
            public void failureQuery(RetrofitError error) {
                onServerResult.onError();
            }

            @Override
            public void successQuery(final List<Map<String, Object>> users, Integer count, Response response) {
                // If the walk is already stopped, nothing is started and no listener method is
                // called.
                if (!FindLikesPhotoOwnerManager.this.isStop()) {
                    // The chain starts on a new thread because its steps sleep between requests.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (Map user : users) {

                            }
                            stepsPostsLikedUsers(onServerResult, id, users, 0);
                        }
                    });
                    thread.start();
                }
            }
        }, id);
    }


    /**
     * Post counterpart of stepsPhotoLikedUsers: fetches up to 1000 of the friend's own wall posts
     * (filter owner) and hands them to stepsPosts, or ends the walk past the last friend.
     */
    private void stepsPostsLikedUsers(final OnAnalyticListener onServerResult, final String id,
                                      final List<Map<String, Object>> users, final int indexUser) {
        // This main-looper handler is captured by the response callback for onProgress.
        final Handler handler = new Handler(Looper.getMainLooper());

        if (indexUser >= users.size()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServerResult.onSuccess();
                }
            });
            return;
        }

        final Map<String, Object> user = users.get(indexUser);

        final VKRequest request = new VKRequest("wall.get",
                VKParameters.from("owner_id", "" + ConverterUtil.getIntFromStringDouble(user.get("id").toString()),
                                "count", "1000", "filter", "owner"));
        request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(final VKResponse response) {
                        super.onComplete(response);
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isStop()) {
                                    // Unlike the photo path, onProgress is posted before parsing,
                                    // so it is reported even for a friend whose wall fails to
                                    // parse.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onServerResult.onProgress(indexUser, users.size());
                                        }
                                    });

                                    List<Map<String, Object>> posts = null;
                                    try {
                                        // Parsed with JsonUtils.jsonToMap, where the photo path
                                        // uses toMap. Any failure leaves posts null.
                                        posts = (List) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    L.d("successQuery id = " + user.get("id") + " posts = " + posts);
                                    // A null list skips the friend. An empty list still goes to
                                    // stepsPosts, which skips it there.
                                    if (posts == null) {
                                        try {
                                            Thread.sleep(Define.currentDelay);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        stepsPostsLikedUsers(onServerResult, id, users, indexUser + 1);
                                    } else {
                                        try {
                                            Thread.sleep(Define.currentDelay);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        stepsPosts(onServerResult, id, posts, users, 0, indexUser);
                                    }
                                }
                            }
                        });
                        thread.start();
                    }

                    @Override
                    public void onError(VKError error) {
                        L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage
                                + " errorReason = " + error.errorReason + " id = " + ConverterUtil.getIntFromStringDouble(user.get("id").toString()));
                        // API error 6 repeats the wall.get after 1000 ms; any other error skips
                        // this friend after Define.currentDelay, posted so that the thread that
                        // called onError is not held up.
                        if (error.apiError != null && error.apiError.errorCode == 6) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    request.repeat();
                                }
                            }, 1000);
                        }else{
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stepsPostsLikedUsers(onServerResult, id, users, indexUser + 1);
                                }
                            }, Define.currentDelay);
                        }
                    }
                });
        request.start();
    }


    /**
     * Post version of stepsPhotos with the same batching of 25 per execute call: batch indexBatch
     * covers posts from indexBatch * 25, and result position k maps to post start + k.
     */
    private void stepsPosts(final OnAnalyticListener onServerResult, final String id, final List<Map<String, Object>> posts,
                            final List<Map<String, Object>> users, int indexBatch, final int indexUser) {
        L.d("stepsPhotos indexPhoto = " + indexBatch + " indexUser = " + indexUser);

        // Built on the calling thread but bound to the main looper, so the response callback can
        // post onStep and onSuccess from its worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        // No posts means no execute call; the walk moves to the next friend after
        // Define.currentDelay.
        if (posts.isEmpty()) {
            try {
                Thread.sleep(Define.currentDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stepsPostsLikedUsers(onServerResult, id, users, indexUser + 1);
        } else {
            String code = "var result_array = [];\n";
            // Same script as the photo batch but with type post: user_id is the searched user and
            // owner_id is the friend whose wall is checked.
            code += "var user_id = " + id + ";\n";
            code += "var owner_id = " + ConverterUtil.getIntFromStringDouble(users.get(indexUser).get("id").toString()) + ";\n";

            int i = indexBatch * BaseAnalyticManager.EXECUTE_LIMIT;

            final int start = i;

            int maxI = i + BaseAnalyticManager.EXECUTE_LIMIT;
            int stopI = 0;
            // At most EXECUTE_LIMIT checks are pushed; the last batch stops at posts.size().
            for (; i < maxI; i++) {
                if (i >= posts.size())
                    break;
                code += "result_array.push(API.likes.isLiked({\"user_id\":user_id,\"owner_id\":owner_id,\"item_id\":" +
                        ConverterUtil.getIntFromStringDouble(posts.get(i).get("id").toString()) +
                        ",\"type\":\"post\"}));\n";
                stopI++;
            }

            code += "return result_array;";

            L.d("indexUser == " + indexUser + " code = " + code);

            final VKRequest request = new VKRequest("execute",
                    VKParameters.from("code", code));
            request.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(final VKResponse response) {
                    super.onComplete(response);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // When stopped, returns with no further request or listener call.
                            if (!isStop()) {
                                L.d("VKResponse indexUser = " + indexUser + " response = " + response.responseString);
                                try {
                                    // A JSONException here is only logged; the batch reports
                                    // nothing and the walk goes on below.
                                    JSONArray array = response.json.getJSONArray("response");
                                    for (int i = 0; i < array.length(); i++) {
                                        // A check that failed gives false in its place and is passed over.
                                        JSONObject liked = array.optJSONObject(i);
                                        if (liked != null && ConverterUtil.getIntFromStringDouble(liked.getString("liked")) == 1) {
                                            //add this in result
                                            final int finalI = i;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // start + finalI maps the result position back to
                                                    // the post sent at that position. onStep receives
                                                    // the post map from wall.get.
                                                    onServerResult.onStep(posts.get(start + finalI));
                                                }
                                            });
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                // Same end test as for photos: this was the friend's last batch
                                // once start + EXECUTE_LIMIT reaches posts.size().
                                if (start + BaseAnalyticManager.EXECUTE_LIMIT >= posts.size()) {
                                    // indexUser >= users.size() - 1 means this is the last friend,
                                    // so the walk ends with onSuccess; otherwise the next friend
                                    // follows after the delay.
                                    if (indexUser >= users.size() - 1) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                onServerResult.onSuccess();
                                            }
                                        });
                                    } else {
                                        try {
                                            Thread.sleep(Define.currentDelay);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        stepsPostsLikedUsers(onServerResult, id, users, indexUser + 1);
                                    }
                                } else {
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Next batch of the same friend after Define.currentDelay.
                                    stepsPosts(onServerResult, id, posts, users, indexBatch + 1, indexUser);
                                }
                            }
                        }
                    });
                    thread.start();
                }

                @Override
                public void onError(VKError error) {
                    // API error 6 repeats this execute after 1000 ms. Any other error skips the
                    // remaining batches of this friend and goes on with the next friend.
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request.repeat();
                            }
                        }, 1000);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stepsPostsLikedUsers(onServerResult, id, users, indexUser + 1);
                            }
                        }, Define.currentDelay);
                    }

                    L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage
                            + " errorReason = " + error.errorReason);
                }
            });
            request.start();
        }
    }

}
