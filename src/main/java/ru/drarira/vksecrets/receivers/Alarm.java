/*
 * Polls the VK profiles of every stored favorite on a repeating alarm and records changes.
 * SetAlarm schedules the broadcast and shows an ongoing status notification, and CancelAlarm
 * removes both; each broadcast runs onReceive, which stores its Context in the static field and
 * calls checkTask. checkTask joins the favorite ids into one profile query; for each returned user
 * it saves the online flag and photo, logs a history entry and notifies on a status change, then
 * hands the map to checkChangeFields to copy profile fields into the favorite and signal listeners
 * in the process.
 */
package ru.drarira.vksecrets.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.Define.VkUser;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.ormutils.HelperFactory;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.ormutils.managers.HistoryManager;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.ArrayManager;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.DateHandler;
import ru.drarira.vksecrets.view.activity.SettingsActivity;

/**
 * Broadcast receiver that the alarm fires; the same class also schedules and cancels that alarm.
 */
public class Alarm extends BroadcastReceiver {   // my timer - BroadcastReceiver

    /**
     * Static so that checkTask, the query callback and sendMessageReceivePush can reach the
     * Context of the current broadcast; it must be set before checkTask runs.
     */
    public static Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A partial wake lock keeps the CPU running while checkTask executes on this thread, since
        // an RTC_WAKEUP alarm alone does not hold the device awake after onReceive starts.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        // Assigned before checkTask, which reads the static field instead of taking a parameter.
        Alarm.context = context;
        checkTask();
        wl.release();
    }

    /**
     * Replaces any earlier schedule with the same PendingIntent and shows the status notification.
     */
    public void SetAlarm(Context context)   // задаем периодические действия (setRepeating)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The explicit component Intent plus request code 1567 must match CancelAlarm exactly, or
        // cancel will not find this PendingIntent.
        Intent i = new Intent(context, Alarm.class); // создаем периодическое действие Alarm
        // First delivery is at the current time; the repeat period is the minutes setting times
        // 60000 ms, e.g. 15 minutes gives 900000 ms.
        PendingIntent pi = PendingIntent.getBroadcast(context, 1567, i, 0);
        // интервал из настроек задается в минутах
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1 * AppPreferences.Settings.getInterval(context) * 60000, pi);
        enableStatusIcon(context);
    }

    /**
     * Rebuilds an equal PendingIntent (same class, request code 1567, flags 0) so AlarmManager can
     * match and cancel it.
     */
    public void CancelAlarm(Context context)  // отключаем / останавливаем периодическое действие
    {
        Intent intent = new Intent(context, Alarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 1567, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        disableStatusIcon(context);
    }

    /**
     * Posts notification id 19, which disableStatusIcon cancels; tapping it opens
     * SettingsActivity.
     */
    private void enableStatusIcon(Context context) {
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SettingsActivity.class), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Notification notification = builder.
                setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.logo_alpha)
                .setTicker("Включен сбор истории вк")
                .setAutoCancel(true)
                .setContentTitle("Секреты вк")
                .setContentText("Включен сбор истории вк")
                .setOngoing(true)
                .build();
        // Assigning replaces every flag the builder set, so the auto-cancel flag from
        // setAutoCancel is dropped and only FLAG_ONGOING_EVENT stays.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(19, notification);
    }

    private void disableStatusIcon(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(19);
    }

    private void checkTask() {
        // The database helper is set up from the broadcast Context before any FavoriteManager
        // access.
        HelperFactory.setHelper(context);

        L.d("CheckChangeStatusService tick check status");

        List<Favorite> favoriteList = FavoriteManager.getAll();

        // Builds a comma-joined id list with a trailing comma, e.g. favorites 5 and 7 give "5,7,";
        // with no favorites it stays empty.
        String ids = "";
        for (Favorite favorite : favoriteList) {
            ids += (favorite.getUserId() + ",");
        }

        // All favorites go in one request; the results are handled per user in successQuery.
        ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
            @Override
            public void successQuery(List<Map<String, Object>> result, Response response) {
                for (Map<String, Object> user : result) {
                    // The id is turned into an integer with ConverterUtil and then back into a
                    // string, which is the key used to look up the stored favorite.
                    String id = "" + ConverterUtil.getIntFromStringDouble(user.get("id").toString());
                    // A deleted or banned page comes without "online" (and sex): it counts as offline.
                    Integer onOffline = user.get("online") != null ? ConverterUtil.getIntFromStringDouble(user.get("online").toString()) : 0;
                    Integer sex = user.get(VkUser.sex) != null ? ConverterUtil.getIntFromStringDouble(user.get(VkUser.sex).toString()) : 0;
                    // Only a value of exactly 1 counts as online; a missing field gives 0 and so
                    // offline.
                    Boolean isOnline = onOffline == 1;
                    Favorite favorite = FavoriteManager.getFavoriteDAO().getFavoriteByVkID(id);
                    // The old status is read before setOnline overwrites it, so the comparison
                    // below sees the change.
                    Boolean oldStatus = favorite.isOnline();
                    favorite.setOnline(isOnline);
                    favorite.setPhoto_50(user.get("photo_50") != null ? user.get("photo_50").toString() : null);
                    // Online flag and photo are saved on every poll, even when the status has not
                    // changed.
                    FavoriteManager.update(favorite);
                    // History and notifications happen only on a transition; both branches add the
                    // same entry with the new status as its flag, so offline-to-online and
                    // online-to-offline are each logged once per change.
                    if (!oldStatus.equals(isOnline)) {
                        if (isOnline) {
                            HistoryManager.add(favorite.getUserId(), favorite.getDomain(), favorite.getName(), isOnline, DateHandler.getDate(), user.get("photo_50") != null ? user.get("photo_50").toString() : null, 0);
                            // Passes the profile's sex field as an int.
                            ru.drarira.vksecrets.utils.NotificationManager.sendNotif(context.getApplicationContext(), favorite, sex);
                        } else {
                            HistoryManager.add(favorite.getUserId(), favorite.getDomain(), favorite.getName(), isOnline, DateHandler.getDate(), user.get("photo_50") != null ? user.get("photo_50").toString() : null, 0);
                            ru.drarira.vksecrets.utils.NotificationManager.sendNotif(context.getApplicationContext(), favorite, sex);
                        }
                    }
                    // Runs after the update above; checkChangeFields looks the favorite up again
                    // by id and works on that fresh copy.
                    checkChangeFields(user);
                }
            }

            // A failed request changes nothing; the next alarm tick tries again.
            @Override
            public void failureQuery(RetrofitError error) {

            }
        }, ids);

    }

    /**
     * Copies the profile fields of one user map into its stored favorite.
     */
    private void checkChangeFields(Map<String, Object> user) {
        String id = "" + ConverterUtil.getIntFromStringDouble(user.get("id").toString());
        Favorite favorite = FavoriteManager.getFavoriteDAO().getFavoriteByVkID(id);

        // Every field starts as null; a key absent from the response stays null and overwrites the
        // stored value, so missing data clears the field.
        Integer sex = null;
        String first_name = null;
        String last_name = null;
        String deactivated = null;
        String photo_id = null;
        Integer verified = null;
        String city = null;
        String site = null;
        String status = null;
        Integer followers_count = null;
        String nickname = null;
        Integer relatives = null;
        Integer relation = null;
        Integer political = null;
        String langs = null;
        String religion = null;
        String inspired_by = null;
        Integer people_main = null;
        Integer life_main = null;
        Integer smoking = null;
        Integer alcohol = null;
        String skype = null;
        String facebook = null;
        String twitter = null;
        String livejournal = null;
        String instagram = null;
        Integer wall_comments = null;
        String activities = null;
        String interests = null;
        String music = null;
        String movies = null;
        String tv = null;
        String books = null;
        String games = null;
        String about = null;
        String quotes = null;
        Integer can_post = null;
        Integer can_write_private_message = null;
        // A deactivated page stores only that marker; all other stored fields, the friend list and
        // follower count stay as they were, and no broadcast is sent.
        if (user.get(VkUser.deactivated) != null) {
            deactivated = user.get(VkUser.deactivated).toString();
            favorite.setDeactivated(deactivated);
            FavoriteManager.update(favorite);
        } else {
            if (user.get(VkUser.sex) != null) {
                sex = ConverterUtil.getIntFromStringDouble(user.get(VkUser.sex).toString());
            }
            if (user.get(VkUser.first_name) != null) {
                first_name = user.get(VkUser.first_name).toString();
            }
            if (user.get(VkUser.last_name) != null) {
                last_name = user.get(VkUser.last_name).toString();
            }
            if (user.get(VkUser.photo_id) != null) {
                photo_id = user.get(VkUser.photo_id).toString();
            }
            if (user.get(VkUser.verified) != null) {
                verified = ConverterUtil.getIntFromStringDouble(user.get(VkUser.verified).toString());
            }
            if (user.get(VkUser.city) != null) {
                // City arrives as a nested map; only its "title" entry is kept.
                Map<String, String> cityMap = (Map<String, String>) user.get(VkUser.city);
                city = cityMap.get("title").toString();
            }
            if (user.get(VkUser.site) != null) {
                site = user.get(VkUser.site).toString();
            }
            if (user.get(VkUser.status) != null) {
                status = user.get(VkUser.status).toString();
            }
            if (user.get(VkUser.followers_count) != null) {
                followers_count = ConverterUtil.getIntFromStringDouble(user.get(VkUser.followers_count).toString());
            }
            if (user.get(VkUser.nickname) != null) {
                nickname = user.get(VkUser.nickname).toString();
            }
            if (user.get(VkUser.relatives) != null) {
                // Only the number of relatives is kept, not the list itself.
                relatives = ((List<Map<String, String>>) user.get(VkUser.relatives)).size();
            }
            if (user.get(VkUser.relation) != null) {
                relation = ConverterUtil.getIntFromStringDouble(user.get(VkUser.relation).toString());
            }
            if (user.get(VkUser.personal) != null) {
                // Nested personal block; if a cast or conversion fails, the fields read before the
                // failure keep their values, the rest stay null, and processing goes on.
                try {
                    Map<String, Object> personal = (Map<String, Object>) user.get(VkUser.personal);
                    if (personal.get(VkUser.political) != null) {
                        // Unlike the other numbers, political is cast straight from a Double, so
                        // another value type throws and ends the personal block.
                        political = (int) ((double) personal.get(VkUser.political));
                    }
                    if (personal.get(VkUser.langs) != null) {
                        // Languages arrive as a list and are stored as one string built by
                        // ArrayManager.
                        List<String> langList = (List<String>) personal.get(VkUser.langs);
                        langs = ArrayManager.listToString(langList);
                    }
                    if (personal.get(VkUser.religion) != null) {
                        religion = personal.get(VkUser.religion).toString();
                    }
                    if (personal.get(VkUser.inspired_by) != null) {
                        inspired_by = personal.get(VkUser.inspired_by).toString();
                    }
                    if (personal.get(VkUser.people_main) != null) {
                        people_main = ConverterUtil.getIntFromStringDouble(personal.get(VkUser.people_main).toString());
                    }
                    if (personal.get(VkUser.life_main) != null) {
                        life_main = ConverterUtil.getIntFromStringDouble(personal.get(VkUser.life_main).toString());
                    }
                    if (personal.get(VkUser.smoking) != null) {
                        smoking = ConverterUtil.getIntFromStringDouble(personal.get(VkUser.smoking).toString());
                    }
                    if (personal.get(VkUser.alcohol) != null) {
                        alcohol = ConverterUtil.getIntFromStringDouble(personal.get(VkUser.alcohol).toString());
                    }
                } catch (Exception e) {

                }
            }
            if (user.get(VkUser.skype) != null) {
                skype = user.get(VkUser.skype).toString();
            }
            if (user.get(VkUser.facebook) != null) {
                facebook = user.get(VkUser.facebook).toString();
            }
            if (user.get(VkUser.twitter) != null) {
                twitter = user.get(VkUser.twitter).toString();
            }
            if (user.get(VkUser.livejournal) != null) {
                livejournal = user.get(VkUser.livejournal).toString();
            }
            if (user.get(VkUser.instagram) != null) {
                instagram = user.get(VkUser.instagram).toString();
            }
            if (user.get(VkUser.wall_comments) != null) {
                wall_comments = ConverterUtil.getIntFromStringDouble(user.get(VkUser.wall_comments).toString());
            }
            if (user.get(VkUser.activities) != null) {
                activities = user.get(VkUser.activities).toString();
            }
            if (user.get(VkUser.interests) != null) {
                interests = user.get(VkUser.interests).toString();
            }
            if (user.get(VkUser.music) != null) {
                music = user.get(VkUser.music).toString();
            }
            if (user.get(VkUser.movies) != null) {
                movies = user.get(VkUser.movies).toString();
            }
            if (user.get(VkUser.tv) != null) {
                tv = user.get(VkUser.tv).toString();
            }
            if (user.get(VkUser.books) != null) {
                books = user.get(VkUser.books).toString();
            }
            if (user.get(VkUser.games) != null) {
                games = user.get(VkUser.games).toString();
            }
            if (user.get(VkUser.about) != null) {
                about = user.get(VkUser.about).toString();
            }
            if (user.get(VkUser.quotes) != null) {
                quotes = user.get(VkUser.quotes).toString();
            }
            if (user.get(VkUser.can_post) != null) {
                can_post = ConverterUtil.getIntFromStringDouble(user.get(VkUser.can_post).toString());
            }
            if (user.get(VkUser.can_write_private_message) != null) {
                can_write_private_message = ConverterUtil.getIntFromStringDouble(user.get(VkUser.can_write_private_message).toString());
            }

            favorite.setSex(sex);
            favorite.setFirstName(first_name);
            favorite.setLastName(last_name);
            // deactivated is null on this path, so a page that returned from deactivation has its
            // stored marker cleared.
            favorite.setDeactivated(deactivated);
            favorite.setPhotoId(photo_id);
            favorite.setVerified(verified);
            favorite.setCityTitle(city);
            favorite.setSite(site);
            favorite.setStatus(status);
            favorite.setNickName(nickname);
            favorite.setRelativeCount(relatives);
            favorite.setRelation(relation);
            favorite.setPolitical(political);
            favorite.setLangs(langs);
            favorite.setReligion(religion);
            favorite.setInspiredBy(inspired_by);
            favorite.setPeopleMain(people_main);
            favorite.setLifeMain(life_main);
            favorite.setSmoking(smoking);
            favorite.setAlcohol(alcohol);
            favorite.setSkype(skype);
            favorite.setFacebook(facebook);
            favorite.setTwitter(twitter);
            favorite.setLiveJournal(livejournal);
            favorite.setInstargam(instagram);
            favorite.setWallComments(wall_comments);
            favorite.setActivities(activities);
            favorite.setInterests(interests);
            favorite.setMusic(music);
            favorite.setMovies(movies);
            favorite.setTv(tv);
            favorite.setBooks(books);
            favorite.setGames(games);
            favorite.setAbout(about);
            favorite.setQuotes(quotes);
            favorite.setCanPost(can_post);
            favorite.setCanWritePrivateMessage(can_write_private_message);

            // The friend list is reloaded at most once per calendar day: it runs when no load date
            // is stored or the stored date differs from today.
            if (favorite.getDateFriendsLoaded() == null || !favorite.getDateFriendsLoaded().equals(DateHandler.getOnlyDate())) {
                favorite.updateFriendList();
            }
            // Follower count is also updated at most once per day; on later polls the same day the
            // freshly read count is dropped.
            if (favorite.getDateFollowersLoaded() == null || !favorite.getDateFollowersLoaded().equals(DateHandler.getOnlyDate())) {
                favorite.setFollowersCount(followers_count);
                favorite.setDateFollowersLoaded(DateHandler.getOnlyDate());
            }

            // Sent before the favorite is saved below.
            sendMessageReceivePush();

            FavoriteManager.update(favorite);
        }
    }

    /**
     * Local broadcast with action RECEIVE_PUSH and extra "message" = "send", seen only by
     * receivers registered in this process through LocalBroadcastManager.
     */
    private void sendMessageReceivePush() {
        Intent intent = new Intent(Define.RECEIVE_PUSH);
        intent.putExtra("message", "send");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
