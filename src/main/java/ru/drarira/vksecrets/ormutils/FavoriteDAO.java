/*
 * Reads Favorite rows through ORMLite: all of them, one by generated id, or one by user id. Both
 * lookups go through getQuery, which turns a column name and a value into a single equality WHERE
 * clause and runs it.
 */
package ru.drarira.vksecrets.ormutils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.drarira.vksecrets.model.Favorite;

public class FavoriteDAO extends BaseDaoImpl<Favorite, Integer> {

    protected FavoriteDAO(ConnectionSource connectionSource,
                          Class<Favorite> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Favorite> getAllFavorites() throws SQLException {
        return queryForAll();
    }

    /**
     * Throws IndexOutOfBoundsException when no row has this id, rather than returning null.
     */
    public Favorite getFavoriteByID(int id) throws SQLException {
        return getQuery("id", id).get(0);
    }

    /**
     * Returns the first matching row. It returns null both when nothing matches and when the query
     * throws, and in the second case the error is only printed.
     */
    public Favorite getFavoriteByVkID(String vk_id) {
        Favorite aFavorite = null;
        List<Favorite> favoriteList;
        try {
            favoriteList = getQuery("userId", vk_id);
            if (!favoriteList.isEmpty()) {
                aFavorite = favoriteList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aFavorite;
    }


    /**
     * field is used as the column name in WHERE field = value; an empty list comes back when
     * nothing matches.
     */
    private List<Favorite> getQuery(String field, Object value) throws SQLException {
        QueryBuilder<Favorite, Integer> queryBuilder = queryBuilder();
        Where<Favorite, Integer> where = queryBuilder.where();
        where.eq(field, value);

        PreparedQuery<Favorite> preparedQuery = queryBuilder.prepare();
        return query(preparedQuery);
    }


}
