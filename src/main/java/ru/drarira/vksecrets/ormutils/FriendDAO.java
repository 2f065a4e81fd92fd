/*
 * Reads Friend rows through ORMLite: all of them, or every row matching an id or a user id. Each
 * lookup is built by getQuery as a single equality WHERE clause, and the lookups return lists
 * rather than single rows.
 */
package ru.drarira.vksecrets.ormutils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.drarira.vksecrets.model.Friend;

public class FriendDAO extends BaseDaoImpl<Friend, Integer> {

    protected FriendDAO(ConnectionSource connectionSource,
                          Class<Friend> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Friend> getAllFriends() throws SQLException {
        return queryForAll();
    }

    /**
     * Returns a list, which is empty when no row has this id.
     */
    public List<Friend> getFriendsByID(int id) throws SQLException {
        return getQuery("id", id);
    }

    /**
     * Returns null if the query fails, with the error printed, and an empty list if nothing
     * matches, so callers have to check for both.
     */
    public List<Friend> getFriendsByVkID(String vk_id) {
        List<Friend> friendList = null;
        try {
            friendList = getQuery("userId", vk_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return friendList;
    }


    /**
     * Builds WHERE field = value, where field is a column name, and returns every matching row.
     */
    private List<Friend> getQuery(String field, Object value) throws SQLException {
        QueryBuilder<Friend, Integer> queryBuilder = queryBuilder();
        Where<Friend, Integer> where = queryBuilder.where();
        where.eq(field, value);

        PreparedQuery<Friend> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }


}
