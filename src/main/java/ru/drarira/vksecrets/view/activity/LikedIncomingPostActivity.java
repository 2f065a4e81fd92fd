package ru.drarira.vksecrets.view.activity;

import java.util.Map;

import ru.drarira.vksecrets.restutils.analytic.FindLikesOtherPostManager;
import ru.drarira.vksecrets.restutils.analytic.IAnalyticManager;
import ru.drarira.vksecrets.utils.ConverterUtil;

/**
 * The post twin of LikesIncomingPhotoActivity: the users who liked the given user's posts, grouped
 * by the liker; a tap opens the posts that this liker liked. The screen is LikedOutgoingPostActivity's.
 */
public class LikedIncomingPostActivity extends LikedOutgoingPostActivity {

    @Override
    protected IAnalyticManager createManager() {
        return new FindLikesOtherPostManager();
    }

    @Override
    protected void onLiker(Map<String, Object> post, Integer userLike) {
        addLiked("" + userLike, userId + "_" + ConverterUtil.getIntFromStringDouble(post.get("id").toString()));
    }
}
