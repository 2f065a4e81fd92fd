package ru.drarira.vksecrets.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * A friend of a tracked favourite, stored so that the next friends load can tell who came and who went.
 * Two rows are the same friend when their VK user ids match.
 */
public class Friend {

    public static final String ID = "id";
    public static final String USER_ID = "userId";

    @DatabaseField(generatedId = true, columnName = ID)
    private int id;
    @DatabaseField(columnName = USER_ID)
    private String userId;
    @DatabaseField
    private String domain;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private String lastName;
    @DatabaseField
    private String photo_50;
    @DatabaseField(foreign = true)
    private Favorite favorite;

    /**
     * No-argument constructor used by ORMLite when loading rows.
     */
    public Friend() {}

    public Friend(Favorite favorite, String userId, String domain, String firstName, String lastName, String photo_50) {
        this.favorite = favorite;
        this.userId = userId;
        this.domain = domain;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photo_50 = photo_50;
    }

    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Friend)) return false;
        Friend friend = (Friend) o;
        return userId != null ? userId.equals(friend.userId) : friend.userId == null;
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }
}
