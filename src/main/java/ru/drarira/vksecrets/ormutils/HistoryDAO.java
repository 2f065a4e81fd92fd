/*
 * Queries History rows by user, event type and read state. The public methods fix the column names
 * from History's constants and the type codes 0 to 3. They pass these to one of three getQuery
 * overloads that join one, two or three equality tests with AND. getFirstQuery adds a one-row
 * limit, and getAllWithoutDuplicate groups rows by user. Every method lets SQLException through to
 * the caller.
 */
package ru.drarira.vksecrets.ormutils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.drarira.vksecrets.model.History;

public class HistoryDAO extends BaseDaoImpl<History, Integer> {

    protected HistoryDAO(ConnectionSource connectionSource,
                         Class<History> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<History> getAllHistory() throws SQLException {
        return queryForAll();
    }

    /**
     * Throws IndexOutOfBoundsException when no row has this id.
     */
    public History getHistoryByID(int id) throws SQLException {
        return getQuery(History.ID, id).get(0);
    }

    /**
     * Returns one row per distinct userId; for example, three rows for one user and one row for
     * another give two results. SQLite chooses which of a user's rows is returned, because no
     * aggregate or ordering is given.
     */
    public List<History> getAllWithoutDuplicate() throws SQLException {
        List<History> historyList;
        QueryBuilder<History, Integer> queryBuilder = queryBuilder();
        queryBuilder.groupBy(History.USER_ID);
        PreparedQuery<History> preparedQuery = queryBuilder.prepare();
        historyList = query(preparedQuery);

        return historyList;
        //using query builder  "SELECT * FROM  history group by userId;"

    }


    public List<History> getAllByVkID(String vk_id) throws SQLException {
        return getQuery(History.USER_ID, vk_id);
    }


    /**
     * Unlike getFirstQuery, which returns null, this reports a user with no rows as an
     * SQLException.
     */
    public History getFirstHistoryVkID(String vk_id) throws SQLException {
        History aHistory;
        aHistory = getFirstQuery(History.USER_ID, vk_id);
        if(aHistory == null) throw new SQLException("history is null");
        return aHistory;
    }

    /**
     * Type 0 in History's coding; the four getAllType methods differ only in this number (0, 1, 2,
     * 3).
     */
    public List<History> getAllTypeActivity(String vk_id) throws SQLException {
        return getQuery(History.USER_ID, vk_id, History.TYPE, 0);
    }

    public List<History> getAllTypeData(String vk_id) throws SQLException {
        return getQuery(History.USER_ID, vk_id, History.TYPE, 1);
    }

    public List<History> getAllTypeFriends(String vk_id) throws SQLException {
        return getQuery(History.USER_ID, vk_id, History.TYPE, 2);
    }

    public List<History> getAllTypeFollowers(String vk_id) throws SQLException {
        return getQuery(History.USER_ID, vk_id, History.TYPE, 3);
    }

    /**
     * Matches unread rows of every user and type. History's constructors create rows with isRead
     * set to false.
     */
    public List<History> getAllNoRead() throws SQLException {
        return getQuery(History.IS_READ, false);
    }

    public List<History> getNoReadByVkID(String vk_id) throws SQLException {
        return getQuery(History.USER_ID, vk_id, History.IS_READ, false);
    }

    /**
     * A three-way AND of this user, unread and type 0; the Data, Friends and Followers variants
     * below change only the type, to 1, 2 and 3.
     */
    public List<History> getNoReadByVkIDActivity(String vk_id) throws SQLException {
        return getQuery(History.USER_ID, vk_id, History.IS_READ, false, History.TYPE, 0);
    }

    public List<History> getNoReadByVkIDData(String vk_id) throws SQLException {
        return getQuery(History.USER_ID, vk_id, History.IS_READ, false, History.TYPE, 1);
    }

    public List<History> getNoReadByVkIDFriends(String vk_id) throws SQLException {
        return getQuery(History.USER_ID, vk_id, History.IS_READ, false, History.TYPE, 2);
    }

    public List<History> getNoReadByVkIDFollowers(String vk_id) throws SQLException {
        return getQuery(History.USER_ID, vk_id, History.IS_READ, false, History.TYPE, 3);
    }


    private List<History> getQuery(String field, Object value) throws SQLException {
        List<History> historyList;

        QueryBuilder<History, Integer> queryBuilder = queryBuilder();
        Where<History, Integer> where = queryBuilder.where();
        where.eq(field, value);

        PreparedQuery<History> preparedQuery = queryBuilder.prepare();
        historyList = query(preparedQuery);

        return historyList;
    }


    /**
     * Joins two equality tests with AND; for example, getAllTypeFriends gives userId = vk_id AND
     * type = 2.
     */
    private List<History> getQuery(String field1, Object value1, String field2, Object value2) throws SQLException {
        List<History> historyList;

        QueryBuilder<History, Integer> queryBuilder = queryBuilder();
        Where<History, Integer> where = queryBuilder.where();
        where.eq(field1, value1).and().eq(field2, value2);

        PreparedQuery<History> preparedQuery = queryBuilder.prepare();
        historyList = query(preparedQuery);
        return historyList;
    }

    /**
     * Works like the two-field form with a third AND test, as used for user, read state and type.
     */
    private List<History> getQuery(String field1, Object value1, String field2, Object value2, String field3, Object value3) throws SQLException {
        List<History> historyList;

        QueryBuilder<History, Integer> queryBuilder = queryBuilder();
        Where<History, Integer> where = queryBuilder.where();
        where.eq(field1, value1).and().eq(field2, value2).and().eq(field3, value3);

        PreparedQuery<History> preparedQuery = queryBuilder.prepare();
        historyList = query(preparedQuery);
        return historyList;
    }

    // first record matching the field, or null if there is none
    private History getFirstQuery(String field, Object value) throws SQLException {
        QueryBuilder<History, Integer> queryBuilder = queryBuilder();
        queryBuilder.offset(0);
        // No ORDER BY is set, so the row returned is whichever match SQLite yields first; the
        // empty check below turns no match into null.
        queryBuilder.limit(1);
        Where<History, Integer> where = queryBuilder.where();
        where.eq(field, value);

        PreparedQuery<History> preparedQuery = queryBuilder.prepare();
        List<History> historyList = query(preparedQuery);
        return (!historyList.isEmpty()) ?  historyList.get(0) : null;
    }


}
