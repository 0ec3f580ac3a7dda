/*
 * Helpers for Active Objects data access: building SQL fragments with positional placeholders,
 * deleting entities inside one transaction, and walking all rows of an entity table in fixed-size
 * pages while feeding each entity to a consumer. The string builders return only placeholder text,
 * so callers must bind one parameter per '?' in the same order as the values or columns they
 * passed.
 */
package vivid.lib;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveObjectz {
    private ActiveObjectz() { }

    /**
     * Upper bound on rows fetched per query in pagedExecution.
     */
    public static final int PAGED_EXECUTION_MAX_PAGE_SIZE = 1024;

    /**
     * Yields one '?' per value, e.g. three values give " IN (?, ?, ?)"; sizes 1 to 10 return a
     * fixed string, larger ones are joined from the stream, and an empty collection yields " IN
     * ()".
     */
    public static String buildInStr(Collection<String> values) {
        final int size = values.size();

        if (size == 1) {
            return " IN (?)";
        } else if (size == 2) {
            return " IN (?, ?)";
        } else if (size == 3) {
            return " IN (?, ?, ?)";
        } else if (size == 4) {
            return " IN (?, ?, ?, ?)";
        } else if (size == 5) {
            return " IN (?, ?, ?, ?, ?)";
        } else if (size == 6) {
            return " IN (?, ?, ?, ?, ?, ?)";
        } else if (size == 7) {
            return " IN (?, ?, ?, ?, ?, ?, ?)";
        } else if (size == 8) {
            return " IN (?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (size == 9) {
            return " IN (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else if (size == 10) {
            return " IN (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }

        String qs = values.stream().map(v -> "?").collect(Collectors.joining(", "));
        return " IN (" + qs + ")";
    }

    /**
     * Joins each column as an equality test, e.g. ("A", "B") gives "A = ? AND B = ?"; no columns
     * give an empty string.
     */
    public static String buildWhereStr(String... columnNames) {
        final StringBuilder where = new StringBuilder();
        boolean first = true;

        for (String c : columnNames) {
            if (!first) {
                where.append(" AND ");
            }

            where.append(c);
            where.append(" = ?");

            first = false;
        }

        return where.toString();
    }

    /**
     * Deletes all given entities as one transaction, so they are removed together or not at all.
     */
    public static void deleteEntities(final ActiveObjects activeObjects, final Entity[] entities)  {
        activeObjects.executeInTransaction(() -> {
            activeObjects.delete(entities);
            return null;
        });
    }

    public static <T extends RawEntity<K>, K> void pagedExecution(
            final ActiveObjects activeObjects,
            final Class<T> clazz,
            final Consumer<T> task,
            final Class<?> caller
    ) {
        // The total is read once before paging, so rows added later are not visited; the loop also
        // stops early if a page comes back empty.
        final int count = activeObjects.count(clazz);
        final long startTime = System.nanoTime();

        T[] page = null;

        // offset grows by the size of the page just processed, e.g. 2500 rows give pages at
        // offsets 0, 1024 and 2048 holding 1024, 1024 and 452 rows; page is always assigned before
        // this update runs because the empty check breaks out first.
        for (int offset = 0; offset < count; offset += page.length) {
            page = activeObjects.find(
                    clazz,
                    Query.select().order("ID ASC").offset(offset).limit(PAGED_EXECUTION_MAX_PAGE_SIZE)
            );

            if (page == null || page.length < 1) {
                break;
            }

            Arrays.stream(page).forEach(task);
        }

        final long endTime = System.nanoTime();
        final long nanos = endTime - startTime;
        // Nanoseconds to milliseconds with three decimals, e.g. 12345678 ns gives "12.346".
        final String millis = String.format("%.03f", nanos / 1E06);
        // Logs under the caller's class, at warn level, so the timing follows that class's logging
        // settings.
        final Logger log = LoggerFactory.getLogger(caller);

        log.warn(
                "INFO: Paged execution for {} ActiveObjects objects took {} ms",
                count,
                millis
        );
    }
}
