/*
 * Loads VK photos through one of three API calls: an execute script for all of a user's photos,
 * photos.getById for given ids, and photos.get for one album. Each success turns the JSON into
 * maps, stores them in items, and builds idList and photoList from them. It then gives photoList
 * to the OnLoad callback. JSON parse errors and API errors call onLoadFailure instead. The fields
 * are static and each finished request overwrites them, so whichever request completes last
 * decides what the getters return.
 */
package ru.drarira.vksecrets.heap;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;

public class PhotoHeap {

    /**
     * One image URL for each photo that has at least one of the three size fields. It can be
     * shorter than items and idList.
     */
    private static ArrayList<String> photoList;

    /**
     * Raw photo maps from the last successful load, or whatever setItems stored. setItems does not
     * rebuild photoList or idList.
     */
    private static List<Map<String,Object>> items;

    /**
     * One "ownerId_photoId" string per item, in item order. It is null after setPhotoList until
     * the next load.
     */
    private static ArrayList<String> idList;

    public static ArrayList<String> getPhotoList() {
        return photoList;
    }

    /**
     * A photo list supplied by the caller no longer matches the ids from the last response, so
     * idList is cleared.
     */
    public static void setPhotoList(ArrayList<String> photoList) {
        PhotoHeap.photoList = photoList;
        idList = null;
    }

    public static ArrayList<String> getIdList() {
        return idList;
    }

    /**
     * id is pasted straight into the script text, so it must be a bare numeric id.
     */
    public static void getVkPhotos(final PhotoHeap.OnLoad onLoad, String id){

        // The VKScript runs photos.getAll 25 times for 200 photos each, at offset cycle × 200.
        // That gives at most 25 × 200 = 5000 photos per call; for example, pass 2 asks from offset
        // 400. The total count comes from the first reply only, and the pages are joined with +.
        // The script returns allPhotosCount, currentPhotosCount and items.
        String code = "" +
                "var userId = "+id+";\n" +
                "var count = 200;\n" +
                "\n" +
                "var executeCycleCount = 0;\n" +
                "var totalCountPhotos = 0;\n" +
                "var finalAllPhotos = [];\n" +
                "\n" +
                "while (executeCycleCount<25){\n" +
                "\n" +
                "var request = API.photos.getAll({\n" +
                "\"owner_id\":userId,\n" +
                "\"count\":count,\n" +
                "\"extended\":1,\n" +
                "\"offset\":executeCycleCount*count\n" +
                "});\n" +
                "\n" +
                "\n" +
                "if (executeCycleCount==0) totalCountPhotos = request.count;\n" +
                "\n" +
                "var allPhotos = request.items;\n" +
                "finalAllPhotos = finalAllPhotos + allPhotos;\n" +
                "\n" +
                "executeCycleCount = executeCycleCount+1;\n" +
                "}\n" +
                "\n" +
                "//FinalReturn;\n" +
                "var finalReturn = [];\n" +
                "\n" +
                "if (finalAllPhotos.length ==0) finalAllPhotos = [];\n" +
                "\n" +
                "finalReturn.allPhotosCount = totalCountPhotos;\n" +
                "finalReturn.currentPhotosCount = finalAllPhotos.length;\n" +
                "finalReturn.items = finalAllPhotos;\n" +
                "\n" +
                "return finalReturn;";

        L.d("code = " + code);
        VKRequest request = new VKRequest("execute",
                VKParameters.from("code", code));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // execute wraps the script's return value under "response". Only its "items"
                    // array is read here, and the two counts are ignored.
                    items = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");
                    // idList and photoList are both built from the items just stored, so they
                    // describe the same response.
                    idList = getIdListFromVkRespond(items);
                    photoList = getPhotoListFromVkRespond(items);
                    // The callback gets only the URLs; the matching ids come from getIdList.
                    onLoad.onLoadComplete(photoList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoad.onLoadFailure();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                // On an API error the static fields keep the values from the previous load.
                onLoad.onLoadFailure();
            }
        });
        request.start();
    }

    /**
     * Joins each photo's owner and photo id with an underscore, so owner 123 and photo 456 give
     * "123_456". This is the form photos.getById takes. A null response gives an empty list.
     */
    private static ArrayList<String> getIdListFromVkRespond(List<Map<String, Object>> response){

        ArrayList<String> photoList = new ArrayList<>();

        if (response == null) return photoList;

        for (Map<String, Object> photo : response) photoList.add(photo.get("owner_id") + "_" + photo.get("id"));

        return photoList;
    }

    /**
     * ids is passed as the "photos" parameter of photos.getById, which takes a comma-separated
     * list of ownerId_photoId strings like those in idList.
     */
    public static void getVkPhotosByIdSDK(final PhotoHeap.OnLoad onLoad, String ids){
        L.d("photos ids = " + ids);
        VKRequest request = new VKRequest("photos.getById", VKParameters.from("photos", ids, "extended", 1));

        request.setRequestListener(new VKRequest.VKRequestListener() {
                                       @Override
                                       public void onComplete(VKResponse response) {
                                           super.onComplete(response);
                                           try {
                                               // photos.getById puts its array directly under
                                               // "response", so there is no "items" lookup here as
                                               // in the other two loaders.
                                               items = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json).get("response");
                                               idList = getIdListFromVkRespond(items);
                                               photoList = getPhotoListFromVkRespond(items);
                                               onLoad.onLoadComplete(photoList);
                                           } catch (JSONException e) {
                                               e.printStackTrace();
                                               onLoad.onLoadFailure();
                                           }
                                       }
                                       @Override
                                       public void onError(VKError error) {
                                           L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                                           onLoad.onLoadFailure();
                                       }
                                   }
        );

        request.start();
    }

    public static void getVkPhotosByAlbum(final PhotoHeap.OnLoad onLoad, String ownerId, String albumId){

        // This is one request with count 1000 and no offset, so at most a single page of the album
        // is loaded.
        VKRequest request = new VKRequest("photos.get", VKParameters.from("owner_id", ownerId, "album_id", albumId, "count", 1000, "extended", 1));
        request.setRequestListener(new VKRequest.VKRequestListener() {
                                       @Override
                                       public void onComplete(VKResponse response) {
                                           super.onComplete(response);
                                           try {
                                               items = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");
                                               idList = getIdListFromVkRespond(items);
                                               photoList = getPhotoListFromVkRespond(items);
                                               onLoad.onLoadComplete(photoList);
                                           } catch (JSONException e) {
                                               e.printStackTrace();
                                               onLoad.onLoadFailure();
                                           }
                                       }
                                       @Override
                                       public void onError(VKError error) {
                                           L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                                           onLoad.onLoadFailure();
                                       }
                                   }
        );

        request.start();
    }

    /**
     * For each photo this keeps the largest size present, checking photo_604, then photo_130, then
     * photo_75. For example, a photo with only photo_130 and photo_75 gives its photo_130 URL. A
     * photo with none of them is skipped, so positions here can drift from those in idList.
     */
    public static ArrayList<String> getPhotoListFromVkRespond(List<Map<String, Object>> response){

        ArrayList<String> photoList = new ArrayList<>();
        if (response == null) return photoList;

        for (Map<String, Object> photo : response){

            if (photo.get("photo_604") != null)
                photoList.add(photo.get("photo_604").toString());
            else if (photo.get("photo_130") != null) photoList.add(photo.get("photo_130").toString());
            else if (photo.get("photo_75") != null) photoList.add(photo.get("photo_75").toString());

        }

        return photoList;
    }

    public static List<Map<String,Object>> getItems(){
        return items;
    }

    /**
     * This replaces only items; photoList and idList keep their old values.
     */
    public static void setItems(List<Map<String,Object>> list){
        items = list;
    }

    /**
     * One of these two methods is called once per request, with the URLs or with a failure.
     */
    public interface OnLoad{

        void onLoadComplete(ArrayList<String> photos);
        void onLoadFailure();
    }
}
