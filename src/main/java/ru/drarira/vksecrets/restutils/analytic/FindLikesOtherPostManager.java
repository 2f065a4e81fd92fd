package ru.drarira.vksecrets.restutils.analytic;

import com.vk.sdk.api.VKParameters;

/**
 * Who liked the posts of one user: the post twin of FindLikesOtherPhotoManager over the posts the
 * user wrote on the own wall (wall.get, pages of 100, filter owner).
 */
public class FindLikesOtherPostManager extends FindLikesOtherPhotoManager {

    @Override
    protected String getItemsMethod() {
        return "wall.get";
    }

    @Override
    protected VKParameters getItemsParameters(String id, int offset) {
        return VKParameters.from("owner_id", id, "count", 100, "offset", offset, "filter", "owner");
    }

    @Override
    protected String getType() {
        return "post";
    }
}
