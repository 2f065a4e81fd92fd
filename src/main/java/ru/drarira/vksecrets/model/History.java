/*
 * Describes one stored change event about a user as a row of a local ORMLite table. It records who
 * the event concerns (userId, domain, name, avatar), when it happened (date string), what kind of
 * change it is (type) and whether it has been seen (isRead). The string constants are also the
 * column names, and HistoryDAO builds its WHERE clauses from them, so renaming one changes the
 * schema and the queries together. Each constructor marks the event unread, and getOnlyDate
 * reduces the stored timestamp to a calendar day.
 */
package ru.drarira.vksecrets.model;

import com.j256.ormlite.field.DatabaseField;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.drarira.vksecrets.utils.DateHandler;

public class History {

    public static final String ID = "id";
    public static final String USER_ID = "userId";
    public static final String IS_ONLINE = "isOnline";
    public static final String NAME = "name";
    public static final String DOMAIN = "domain";
    public static final String DATE = "date";
    public static final String AVATAR = "avatar";
    public static final String DESCRIPTION = "description";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String IS_READ = "isRead";
    /**
     * Assigned by the database on insert; it stays 0 on objects that have not been created in the
     * table yet.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    private int id;
    @DatabaseField(canBeNull = true, columnName = USER_ID)
    private String userId;
    @DatabaseField(canBeNull = true, columnName = NAME)
    private String name;
    /**
     * Boxed, so a row built with one of the description-based constructors stores null here rather
     * than false.
     */
    @DatabaseField(canBeNull = true, columnName = IS_ONLINE)
    private Boolean isOnline;
    @DatabaseField(canBeNull = true, columnName = DOMAIN)
    private String domain;
    /**
     * Kept as text; getOnlyDate parses it with DateHandler, so it must be in a format that
     * DateHandler.convertStringToDate accepts.
     */
    @DatabaseField(canBeNull = true, columnName = DATE)
    private String date;
    @DatabaseField(canBeNull = true, columnName = AVATAR)
    private String avatar;


    // type 0 = online
    // type 1 = data
    // type 2 = добавил в друзья/ удалил
    // type 3 = добавил в подписчики/ отписался


    @DatabaseField(canBeNull = true, columnName = TYPE)
    private Integer type;


    /**
     * Every constructor sets this to false. HistoryDAO's no-read queries select rows where it is
     * false, so setIsRead(true) removes a row from those results.
     */
    @DatabaseField(canBeNull = true, columnName = IS_READ)
    private Boolean isRead;
    @DatabaseField(canBeNull = true, columnName = DESCRIPTION)
    private String description;
    /**
     * Filled only by the eight-argument constructor; the other constructors leave it null.
     */
    @DatabaseField(canBeNull = true, columnName = VALUE)
    private Integer value;

    /**
     * No-argument constructor that ORMLite uses to build objects when it reads rows.
     */
    public History() {
    }

    /**
     * For events that carry an online flag; description and value stay null.
     */
    public History(String user_id, String domain, String name, Boolean isOnline, String date, String avatar, int type) {
        this.userId = user_id;
        this.name = name;
        this.isOnline = isOnline;
        this.domain = domain;
        this.date = date;
        this.avatar = avatar;
        this.type = type;
        this.isRead = false;
    }

    /**
     * For events described by text; isOnline and value stay null.
     */
    public History(String user_id, String domain, String name, String description, String date, String avatar, int type) {
        this.userId = user_id;
        this.name = name;
        this.description = description;
        this.domain = domain;
        this.date = date;
        this.avatar = avatar;
        this.type = type;
        this.isRead = false;
    }

    public History(String user_id, String domain, String name, String description, String date, String avatar, int type, int value) {
        this.userId = user_id;
        this.name = name;
        this.description = description;
        this.domain = domain;
        this.date = date;
        this.avatar = avatar;
        this.type = type;
        this.value = value;
        isRead = false;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String user_id) {
        this.userId = user_id;
    }

    /**
     * Returns the boxed value, so callers that unbox it get a NullPointerException for rows stored
     * without an online flag.
     */
    public Boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns only the day part of the stored timestamp as yyyy-MM-dd, so two events from the same
     * day give equal strings whatever their times. A null date gives the marker "-1" instead.
     */
    public String getOnlyDate(){
        String stringDate;
        if(date == null) stringDate = "-1";
        else {
            Date mDate = DateHandler.convertStringToDate(date);
            // A new formatter is made on each call, and it uses the device's default locale and
            // time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            stringDate = sdf.format(mDate);
            if (stringDate == null) stringDate = "-1";
        }
        return stringDate;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }
}
