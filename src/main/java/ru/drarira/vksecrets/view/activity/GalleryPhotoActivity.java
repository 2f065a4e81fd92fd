/*
 * Shows photos full screen in a swipeable pager, one fragment per photo map held by PhotoHeap.
 * Item maps and "owner_item" ids come from PhotoHeap as two lists read by the same index. Each
 * PageFragment shows the image, date and like and comment counts from its map. When the page has
 * an id, it also asks VK whether the current user liked the photo, trying likes.isLiked first and
 * then likes.getList. Its like button sends a VKScript execute call that adds or removes the like,
 * then flips the button and the shown count. The activity's info icon opens LikesPhotoActivity for
 * the current page's id.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.heap.PhotoHeap;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.utils.DateHandler;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.utils.view.ZoomImageView;
import ru.drarira.vksecrets.view.activity.base.BaseTransparentABActivity;

public class GalleryPhotoActivity extends BaseTransparentABActivity {

    /**
     * Intent key for the page to open first; a missing value gives page 0.
     */
    public static final String SELECT_POSITION = "SELECT_POSITION";

    @Bind(R.id.imageVP)
    ViewPager pager;
    private ImagePagerAdapter pagerAdapter;
    private int selectPosition;
    /**
     * Photo maps from PhotoHeap; the fragment for index i shows items[i].
     */
    private List<Map<String, Object>> items;
    /**
     * "owner_item" ids that pair with items by index; the info icon and getImageFragments both
     * rely on that pairing.
     */
    private ArrayList<String> idList;
    private ArrayList<PageFragment> fImageList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portfolio_image);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        // Both lists are taken from PhotoHeap once, at creation, so later changes to what
        // PhotoHeap returns do not reach this pager.
        idList = PhotoHeap.getIdList();
        items = PhotoHeap.getItems();
        selectPosition = intent.getIntExtra(SELECT_POSITION, 0);

        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), getImageFragments());
        pager.setAdapter(pagerAdapter);
        // setCurrentItem must come after setAdapter, because the pager has no pages to select
        // before then.
        pager.setCurrentItem(selectPosition);
    }


    /**
     * Builds one fragment per item, pairing item i with id i; when items is null a single empty
     * fragment is created, with an empty item and no id.
     */
    private List<PageFragment> getImageFragments() {
        L.d("getImageFragments");
        // The list is rebuilt on each call and also kept in fImageList.
        fImageList = new ArrayList<>();
        PageFragment imageFragment;
        if (items == null) {
            imageFragment = new PageFragment();
            imageFragment.setItem(new HashMap<String, Object>());
            fImageList.add(imageFragment);
        } else {
            int i = 0;
            for (Map<String, Object> item : items) {
                imageFragment = new PageFragment();
                imageFragment.setItem(item);
                // When idList is null or shorter than items, get throws and the error is dropped,
                // so that page keeps a null photoId and onCreateView hides its like and comment
                // controls.
                try {
                    imageFragment.setPhotoId(idList.get(i));
                } catch (Exception e) {

                }
                fImageList.add(imageFragment);
                i++;
            }
        }
        return fImageList;
    }

    /**
     * Returns the prebuilt fragments rather than creating new ones, so each fragment gets its item
     * and id before the pager asks for it.
     */
    private class ImagePagerAdapter extends FragmentPagerAdapter {

        private List<PageFragment> fragments;

        public ImagePagerAdapter(FragmentManager fm, List<PageFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            L.d("position = " + position);
            // position runs from 0 to getCount() - 1, so the index is always within the list.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            L.d("imageLinks.size() = " + fragments.size());
            // The count comes from the fragment list, so a null items list still shows its one
            // empty page.
            return fragments.size();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The info icon is added only when PhotoHeap holds an id list at this resume and no right
        // icon exists yet.
        if (rightIcon == null && PhotoHeap.getIdList() != null) {
            addInfoIcon(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The id of the visible page is split on "_", so "123_456" gives owner
                        // "123" and item "456"; a null list, a missing index or an id without "_"
                        // throws, and the click then does nothing.
                        String[] splitLink = idList.get(pager.getCurrentItem()).split("_");
                        String userId = splitLink[0];
                        String itemId = splitLink[1];
                        Intent intent = new Intent(getActivity(), LikesPhotoActivity.class);
                        intent.putExtra("OWNER_ID", userId);
                        intent.putExtra("ITEM_ID", itemId);
                        startActivity(intent);
                    } catch (Exception ignored) {

                    }
                }
            });
        }
    }

    /**
     * The class is public and static so the framework can re-create it with its no-argument
     * constructor after a restore.
     */
    public static class PageFragment extends Fragment {

        public static final String LINK = "LINK";
        private ZoomImageView myImage;
        private TextView likeCountTV;
        private TextView commentCountTV;
        private TextView dateTV;
        private ImageButton likeIB;
        private ImageView commentIB;
        private Map<String, Object> item;
        /**
         * Like state as last set by setLiked or setUnliked; it stays false until the like check
         * answers, so a tap before then sends likes.add.
         */
        private boolean isLiked;
        /**
         * An "owner_item" string; when it is null, the page shows no like or comment actions.
         */
        private String photoId;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A page restored after rotation or a process restart gets its item and id back from
            // its saved state, as the pager reuses it without setItem.
            if (savedInstanceState != null) {
                item = (Map<String, Object>) savedInstanceState.getSerializable("ITEM");
                photoId = savedInstanceState.getString("PHOTO_ID");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The cast needs a Serializable map; a map type that is not Serializable throws
            // ClassCastException here.
            outState.putSerializable("ITEM", (Serializable) item);
            outState.putString("PHOTO_ID", photoId);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            L.d("onCreateView");
            View view = inflater.inflate(R.layout.fragment_portfolio_image, null);
            myImage = (ZoomImageView) view.findViewById(R.id.photoSIV);

            likeIB = (ImageButton) view.findViewById(R.id.likeIB);
            commentIB = (ImageView) view.findViewById(R.id.commentIB);
            dateTV = (TextView) view.findViewById(R.id.dateTV);
            likeCountTV = (TextView) view.findViewById(R.id.likeCountTV);
            commentCountTV = (TextView) view.findViewById(R.id.commentCountTV);
            // With an id, the page wires the comment button, checks like state and wires the like
            // button; without one, it hides the like button, comment button and like count, and
            // the comment count follows the item data below.
            if (photoId != null) {
                // Same split as the info icon: "123_456" gives owner "123" and item "456". An id
                // without "_" throws here and stops the view from being created.
                final String[] splitLink = photoId.split("_");
                final String userId = splitLink[0];
                final String itemId = splitLink[1];

                commentIB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CommentsActivity.class);
                        intent.putExtra("OWNER_ID", userId);
                        intent.putExtra("ITEM_ID", itemId);
                        startActivity(intent);
                    }
                });

                // likes.isLiked reports whether the current user liked this photo; liked == 1
                // marks it liked, and any other value marks it unliked.
                VKRequest request = new VKRequest("likes.isLiked", VKParameters.from("owner_id", userId, "item_id", itemId, "type", "photo"));
                request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        L.d("multi like response = " + response.json);
                        try {
                            int liked = response.json.getJSONObject("response").getInt("liked");
                            if (liked == 1) {
                                setLiked();
                            } else {
                                setUnliked();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        L.d("error.apiError errorCode = " + error);
                        // Fall back to checking whether the current user is in the list of likers
                        VKRequest request = new VKRequest("likes.getList", VKParameters.from("owner_id", userId, "item_id", itemId, "type", "photo", "count", 1000));
                        request.setRequestListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                super.onComplete(response);
                                L.d("multi like response = " + response.json);
                                try {
                                    // items is the list of user ids that liked the photo, and at
                                    // most 1000 are requested. The photo counts as liked only if
                                    // the stored own id, parsed as an int, is among them. Any
                                    // parse or cast failure is logged and leaves the button
                                    // unchanged.
                                    Map<String, Object> response_map = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                                    List<Integer> items = (List<Integer>) response_map.get("items");
                                    if (items.contains(Integer.parseInt(AppPreferences.getMyId(getActivity())))) {
                                        setLiked();
                                    } else {
                                        setUnliked();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(VKError error) {
                                L.d("error.apiError errorCode = " + error);
                            }
                        });
                        request.start();
                    }
                });
                request.start();


                likeIB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a small VKScript for execute. For owner 123, item 456 and not yet
                        // liked, it pushes
                        // API.likes.add({"owner_id":owner_id,"item_id":456,"type":"photo"}) into
                        // result_array and returns that array.
                        String code = "var result_array = [];\n";

                        code += "var owner_id = " + userId + ";\n";

                        if (isLiked) {
                            code += "result_array.push(API.likes.delete({\"owner_id\":owner_id,\"item_id\":" + itemId + ",\"type\":\"" + "photo" + "\"}));\n";
                        } else {
                            code += "result_array.push(API.likes.add({\"owner_id\":owner_id,\"item_id\":" + itemId + ",\"type\":\"" + "photo" + "\"}));\n";
                        }

                        code += "return result_array;";

                        L.d("code = " + code);
                        VKRequest request = new VKRequest("execute", VKParameters.from("code", code));
                        request.setRequestListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                super.onComplete(response);
                                L.d("multi like response = " + response.json);
                                try {
                                    // A false first result stops here and leaves the UI as it is.
                                    // If reading it as a boolean fails, the error is dropped and
                                    // the UI still flips below.
                                    boolean result_boolean = response.json.getJSONArray("response").getBoolean(0);
                                    if (!result_boolean) {
                                        return;
                                    }
                                } catch (Exception ignored) {

                                }
                                // The toggle reads isLiked when the response arrives and moves the
                                // shown count by one, for example "5" to "6" after a like.
                                if (isLiked) {
                                    setUnliked();
                                    Integer likeCount = Integer.parseInt(likeCountTV.getText().toString());
                                    likeCountTV.setText(likeCount - 1 + "");
                                } else {
                                    setLiked();
                                    Integer likeCount = Integer.parseInt(likeCountTV.getText().toString());
                                    likeCountTV.setText(likeCount + 1 + "");
                                }

                            }

                            @Override
                            public void onError(VKError error) {
                                L.d("error.apiError errorCode = " + error);
                            }
                        });
                        request.start();
                    }
                });
            } else {
                likeIB.setVisibility(View.GONE);
                commentIB.setVisibility(View.GONE);
                likeCountTV.setVisibility(View.GONE);
            }


            // The like count comes from item.likes.count. A missing key leaves the inflated text,
            // and a wrong type throws and is dropped.
            try {
                if (item.get("likes") != null) {
                    Map<String, Object> likesMap = (Map<String, Object>) item.get("likes");
                    if (likesMap != null && likesMap.get("count") != null) {
                        likeCountTV.setText("" + likesMap.get("count"));
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                if (item.get("comments") != null) {
                    Map<String, Object> commentsMap = (Map<String, Object>) item.get("comments");
                    if (commentsMap != null && commentsMap.get("count") != null) {
                        commentCountTV.setText("" + commentsMap.get("count"));
                        // The comment count view is made visible only when a count exists.
                        commentCountTV.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ignored) {
            }

            // item is used without a null check, so every page needs setItem first (the empty
            // fallback page gets an empty item) or its saved state.
            if (item.get("date") != null) {
                // date is in Unix seconds and Date takes milliseconds, so 1500000000 becomes
                // 1500000000000.
                long dateLong = Long.parseLong(item.get("date").toString());
                Date date = new Date(dateLong * 1000);
                dateTV.setText(DateHandler.convertOnlyDateToString(date));
            }

            // Uses the largest size present: photo_604, then photo_130, then photo_75. If none is
            // present, the link stays empty.
            String link = "";
            if (item.get("photo_604") != null) {
                link = item.get("photo_604").toString();
            } else if (item.get("photo_130") != null) {
                link = item.get("photo_130").toString();
            } else if (item.get("photo_75") != null) {
                link = item.get("photo_75").toString();
            }

            // Glide is tied to the host activity and shows the placeholder until the image loads.
            Glide.with(getActivity())
                    .load(link)
                    .placeholder(R.drawable.ic_account_box_56dp)
                    .fitCenter()
                    .crossFade()
                    .into(myImage);


            return view;
        }

        public void setItem(Map<String, Object> item) {
            this.item = item;
        }


        /**
         * isLiked is updated first. If the fragment is detached, getActivity() is null, the
         * drawable lookup throws and the error is dropped, so only the flag changes.
         */
        private void setUnliked() {
            isLiked = false;
            try {
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.button_like_circle);
                setBackgroundInView(likeIB, drawable);
            } catch (Exception e) {
            }
        }

        /**
         * Mirrors setUnliked: it sets the flag, then tries to switch to the enabled background.
         */
        private void setLiked() {
            isLiked = true;
            try {
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.button_like_circle_enable);
                setBackgroundInView(likeIB, drawable);
            } catch (Exception ignored) {
            }
        }

        private void setBackgroundInView(View view, Drawable drawable) {
            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(drawable);
            } else {
                view.setBackground(drawable);
            }
        }

        /**
         * The value is expected in "owner_item" form, since onCreateView splits it on "_".
         */
        public void setPhotoId(String idPhoto) {
            this.photoId = idPhoto;
        }
    }

}
