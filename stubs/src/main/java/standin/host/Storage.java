/*
 * Opens one EntityManager per host on the configured JDBC URL, migrates the entity classes at
 * construction, and rethrows each SQLException unchecked.
 */
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.builder.EntityManagerBuilder;

/** Stand-in for the ActiveObjects plug-in: the ActiveObjects 0.9 EntityManager over a JDBC database. */
class Storage implements ActiveObjects {
    private final EntityManager entityManager;

    @SuppressWarnings("unchecked")
    Storage(String jdbcUrl, List<Class<? extends RawEntity<?>>> entities) throws SQLException {
        entityManager = EntityManagerBuilder.url(jdbcUrl).username("SA").password("").none().build();
        entityManager.migrate(entities.toArray(new Class[0]));
    }

    private interface Sql<T> {
        T run() throws SQLException;
    }

    private static <T> T sql(Sql<T> statement) {
        try {
            return statement.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return sql(() -> new Transaction<T>(entityManager) {
            @Override
            protected T run() {
                return callback.doInTransaction();
            }
        }.execute());
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return sql(() -> entityManager.count(type));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return sql(() -> entityManager.find(type, query));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        return sql(() -> entityManager.create(type, params));
    }
}
