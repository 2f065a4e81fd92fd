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

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.JsonUtils;

public class FindLikesPhotoGroupManager implements IAnalyticManager{
    private boolean isStop = false;

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        final VKRequest requestGroupGet = new VKRequest("groups.get", VKParameters.from("user_id", id));
        requestGroupGet.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                // Work after a response moves to a new thread because the chain sleeps for
                // Define.currentDelay between requests, and that must not block the thread the
                // callback arrived on.
                Thread threadFriendList = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The stop flag is checked before each next step, so setStop(true) halts
                        // the chain at the next response. A request already sent may still
                        // complete.
                        if (!isStop()) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = response.json.getJSONObject("response");
                                List<Long> groups = null;
                                try {
                                    groups = (List<Long>) JsonUtils.jsonToMap(jsonObject).get("items");
                                    if (!groups.isEmpty()) {
                                        L.d("test group id = "+groups.get(0));
                                    }
                                    stepsPostsLikedUsers(onServerResult, id, groups, 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                threadFriendList.start();
            }

            @Override
            public void onError(VKError error) {
                if (!isStop()) {
                    // API error 6 makes the same request repeat after 1000 ms. Any other error
                    // here ends the run with onError.
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestGroupGet.repeat();
                            }
                        }, 1000);
                    } else {
                        onServerResult.onError();
                    }
                }
            }
        });
        requestGroupGet.start();
    }

    @Override
    public boolean isStop() {
        return isStop;
    }

    @Override
    public void setStop(boolean stop) {
        isStop = stop;
    }

    @Override
    public List<Map<String, Object>> getResult() {
        // This always returns null. Liked photos are delivered one at a time through onStep
        // instead.
        return null;
    }

    /**
     * Processes the group at indexGroup, then continues by calling itself or stepsPhotos from a
     * callback thread. Each call sends one request, so the chain is spread over callbacks rather
     * than looping.
     */
    private void stepsPostsLikedUsers(final OnAnalyticListener onServerResult, final String id, final List<Long> groups, int indexGroup) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Прекращаем обработку если в списке уже нет записей
        if (!groups.isEmpty() && (indexGroup < groups.size())) {
            // A negative owner_id selects a group's photos rather than a user's. Only the first
            // 200 photos of each group are fetched and checked.
            final VKRequest photosRequest = new VKRequest("photos.getAll", VKParameters.from("owner_id", "-"+String.valueOf(groups.get(indexGroup)), "count", 200));
            photosRequest.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(final VKResponse response) {
                    super.onComplete(response);
                    Thread threadLikes = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStop()) {
                                // Listener calls are posted to the main looper, while the analysis
                                // itself keeps running on worker threads.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Progress counts groups, reporting the index of the
                                        // current group and the total number of groups.
                                        onServerResult.onProgress(indexGroup, groups.size());
                                    }
                                });
                                List<Map<String, Object>> photos = null;
                                try {
                                    photos = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Если фото группы получить не удалось, переходим к следующей группе
                                if (photos == null) {
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);

                                } else {
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Постепенно опрашиваем список фото
                                    stepsPhotos(onServerResult, id, photos, groups, 0, indexGroup);
                                }
                            }
                        }
                    });
                    threadLikes.start();
                }

                @Override
                public void onError(VKError error) {
                    L.d("error.apiError errorCode = "+error.errorCode+" errorMessage = "+error.errorMessage+" errorReason = "+error.errorReason+" id = "+groups.get(indexGroup));
                    // Error 6 retries the same group after 1000 ms.
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                photosRequest.repeat();
                            }
                        }, 1000);
                    }
                    // Обработка случая если сразу не удалось получить данные с сервера или данных нет
                    else {
                        // Переход к следующей группе после паузы, не задерживая поток onError
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
                            }
                        }, Define.currentDelay);
                    }
                }
            });
            photosRequest.start();
        } else {
            // This is reached when the group list is empty or every group has been stepped past,
            // including through the skip paths.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Возвращаем результат в main
                    onServerResult.onSuccess();
                }
            });
        }
    }

    /**
     * Метод опроса фотографий групп, id которых хранятся в списке groups, на предмет лайка(isLiked) целевого пользователя
     */
    private void stepsPhotos(final OnAnalyticListener onServerResult, final String id, final List<Map<String, Object>> photos, final List<Long> groups, final int indexPhoto, final int indexGroup) {
        L.d("stepsPhotos indexPhoto = " + indexPhoto+" indexUser = "+indexGroup);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Прекращаем обработку если в списке фотографий уже нет записей
        if (photos.isEmpty()) {
            try {
                Thread.sleep(Define.currentDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Переход к следующей группе
            stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
        } else {
            // The script is built as text, so id and the group id are inserted into it directly.
            String code = "var result_array = [];\n";
            code += "var user_id = " + id + ";\n";
            code += "var owner_id = -" + String.valueOf(groups.get(indexGroup))+";\n";

            // За один запрос execute проверяется не более 25 фото
            int startI = indexPhoto * BaseAnalyticManager.EXECUTE_LIMIT;
            int endI = startI + BaseAnalyticManager.EXECUTE_LIMIT;
            int testI = 0;
            for (int i = startI; i < endI && i < photos.size(); i++) {
                // Each line adds one likes.isLiked call for the target user on one photo of the
                // group, and its result goes into result_array.
                code +=  "result_array.push(API.likes.isLiked({\"user_id\":user_id,\"owner_id\":owner_id,\"item_id\":" + ConverterUtil.getIntFromStringDouble(photos.get(i).get("id").toString()) + ",\"type\":\"photo\"}));\n";
                testI++;
            }

            code += "return result_array;";

            L.d("indexUser == " + indexGroup+" code = "+code);

            final VKRequest requestExecute = new VKRequest("execute", VKParameters.from("code", code));
            requestExecute.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(final VKResponse response) {
                    super.onComplete(response);

                    Thread threadLikes = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStop()) {
                                L.d("VKResponse indexUser = " + indexGroup+" response = "+response.responseString);
                                try {
                                    JSONArray jsonArray = response.json.getJSONArray("response");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Only entries whose liked value is 1 are reported, each
                                        // through its own onStep call on the main thread.
                                        // A check that failed gives false in its place and is passed over.
                                        JSONObject liked = jsonArray.optJSONObject(i);
                                        if (liked != null && ConverterUtil.getIntFromStringDouble(liked.getString("liked")) == 1) {
                                            final int finalI = i;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Results come back in the same order the isLiked
                                                    // calls were pushed, so startI + finalI maps
                                                    // response item i back to its photo. For example,
                                                    // startI 25 and i 3 gives photo 28.
                                                    L.d("test liked post = "+photos.get(startI + finalI));
                                                    onServerResult.onStep(photos.get(startI + finalI));
                                                }
                                            });
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Проверка наличия фотографий
                                if (endI >= (photos.size())) {
                                    // Фото группы закончились: если это последняя группа, завершаем, иначе переходим к следующей
                                    if (indexGroup >= (groups.size() - 1)) {
                                        // Оповещаем об окончании анализа по группам
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Возвращаем результат в main
                                                onServerResult.onSuccess();
                                            }
                                        });
                                    } else {
                                        try {
                                            Thread.sleep(Define.currentDelay);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
                                    }
                                } else {
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Постепенно опрашиваем список фото
                                    stepsPhotos(onServerResult, id, photos, groups, indexPhoto + 1, indexGroup);
                                }
                            }
                        }
                    });
                    threadLikes.start();
                }

                @Override
                public void onError(VKError error) {
                    // In this execute callback, error 6 repeats the batch after 1000 ms. Other
                    // errors skip the rest of this group and go on with the next group.
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestExecute.repeat();
                            }
                        }, 1000);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
                            }
                        }, Define.currentDelay);
                    }
                    L.d("error.apiError errorCode = "+error.errorCode+" errorMessage = "+error.errorMessage+" errorReason = "+error.errorReason);
                }
            });
            requestExecute.start();
        }
    }
}
