/*
 * Lists friends in a ListView, one row per profile map, with name, online mark, avatar and a text
 * naming the apps each friend uses. getView looks up the friend's app ids in usedApps by the
 * profile's "id", and getAppsText groups them under each category of UsedAppsActivity.groupApps,
 * naming every app that the category's map knows. The adapter keeps the caller's map and list
 * themselves, so changes made to them show on the next redraw.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.utils.PicassoCrutch;
import ru.drarira.vksecrets.view.activity.UsedAppsActivity;

/**
 * Friends who use the watched apps: one row per friend (the profiles of apps.get) with the apps
 * that the friend uses, by the categories of UsedAppsActivity.groupApps ("Слежка: Гости вк, ...").
 */
public class UsedAppsAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    /**
     * friend id -> ids of the apps the friend uses
     */
    private Map<String, List<String>> usedApps;
    private List<Map<String, Object>> profiles;

    public UsedAppsAdapter(Context context, Map<String, List<String>> usedApps, List<Map<String, Object>> profiles) {
        this.ctx = context;
        this.usedApps = usedApps;
        this.profiles = profiles;
        // With a null context lInflater stays null, and getView then fails as soon as it has to
        // inflate a new row.
        if (ctx != null)
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null profile list counts as no rows.
        return profiles == null ? 0 : profiles.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_used_app, parent, false);
        }
        // Online shows for "1" or "1.0" (a number read as a double) once ".0" is stripped; the
        // apps are looked up by the id in its plain text form, so an id held as 123.0 is looked up
        // as "123.0".
        Map<String, Object> user = getItem(position);

        ((TextView) view.findViewById(R.id.nameTV)).setText(user.get("first_name") + " " + user.get("last_name"));
        ((TextView) view.findViewById(R.id.onlineTV)).setText(
                user.get("online") != null && user.get("online").toString().replace(".0", "").equals("1") ? "В сети" : "");
        ((TextView) view.findViewById(R.id.appsTV)).setText(getAppsText(usedApps.get("" + user.get("id"))));
        if (user.get("photo_50") != null) {
            PicassoCrutch.loadRoundedImage(ctx, user.get("photo_50").toString(), (RoundedImageView) view.findViewById(R.id.avatarIV));
        }
        return view;
    }

    /**
     * One line per category the apps belong to; an app of two categories shows in both.
     */
    private static String getAppsText(List<String> appIds) {
        String text = "";
        // A friend with no entry in usedApps gets an empty text.
        if (appIds == null) return text;
        // Each category value is cast to a map of app id to app name. Example: category "Слежка"
        // with {"1":"A","2":"B"} and appIds ["2","1","9"] gives "Слежка: B, A"; names follow the
        // order of appIds, and "9", in no category, is dropped.
        for (Map.Entry<String, Object> group : UsedAppsActivity.groupApps.entrySet()) {
            Map<String, String> apps = (Map<String, String>) group.getValue();
            String names = "";
            for (String appId : appIds) {
                if (apps.get(appId) != null) names += (names.isEmpty() ? "" : ", ") + apps.get(appId);
            }
            // A category with no match adds nothing, so the newline only ever goes between two
            // filled lines.
            if (!names.isEmpty()) text += (text.isEmpty() ? "" : "\n") + group.getKey() + ": " + names;
        }
        return text;
    }
}
