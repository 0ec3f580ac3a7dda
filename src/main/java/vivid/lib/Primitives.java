/*
 * Converts untyped request values into integers, longs or non-empty strings, reporting bad input
 * either as an empty Option or null or as a VTE-27 malformed-request Message. Either results carry
 * the Message on the left, and asTOrResponse turns such a left into a 400 response through a
 * ResponseAdapter, so validation and response building stay apart. A few generic helpers cover
 * null fallback, unchecked map reads and enum set copies.
 */
package vivid.lib;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Either;
import io.vavr.control.Option;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import vivid.lib.messages.Message;
import vivid.lib.messages.VTE27MalformedRequest;
import vivid.polypara.annotation.Constant;

public class Primitives {
    @Constant public static final String TRUE_VALUE = "true";
    @Constant public static final String FALSE_VALUE = "false";

    private Primitives() {
        // Do not instantiate this.
    }

    /**
     * A null or non-numeric string yields none, since Integer.valueOf throws NumberFormatException
     * for both.
     */
    public static Option<Integer> asInteger(String s) {
        try {
            return Option.of(Integer.valueOf(s));
        } catch (NumberFormatException e) {
            return Option.none();
        }
    }

    /**
     * Only a String value can succeed, e.g. "42" gives Right(42) while "4x2" or an Integer object
     * gives a Left VTE-27 Message quoting the name and value.
     */
    public static Either<Message, Integer> asIntegerOrMessage(
            final String parameterName,
            final Object parameterValue,
            final I18nResolver i18nResolver
    ) {
        final Option<Integer> maybeId;

        if (parameterValue instanceof String) {
            maybeId = Primitives.asInteger((String) parameterValue);
        } else {
            maybeId = Option.none();
        }

        if (!maybeId.isDefined()) {
            return Either.left(VTE27MalformedRequest.message(
                    Option.of(i18nResolver),
                    "Could not interpret "
                            + parameterName
                            + " parameter value ``"
                            + parameterValue
                            + "'' as an integer."
            ));
        }

        return Either.right(maybeId.get());
    }

    /**
     * A Left Message becomes a BAD_REQUEST response built by the adapter; a Right value passes
     * through unchanged.
     */
    public static <T, R> Either<R, T> asTOrResponse(
            final ResponseAdapter<R> responseAdapter,
            final Either<Message, T> asTOrMessage
    ) {
        if (asTOrMessage.isLeft()) {
            return Either.left(responseAdapter.responseWithMessage(Response.Status.BAD_REQUEST, asTOrMessage.getLeft()));
        }

        return Either.right(asTOrMessage.get());
    }

    /**
     * Rejects non-String values and strings that are null, empty or only whitespace; an accepted
     * string is returned untrimmed.
     */
    public static Either<Message, String> asNonEmptyStringOrMessage(
            final String parameterKey,
            final Object parameterValue,
            final I18nResolver i18nResolver
    ) {
        if (parameterValue instanceof String && !Strings.isBlank((String) parameterValue)) {
            return Either.right((String) parameterValue);
        }

        return Either.left(VTE27MalformedRequest.message(
                Option.of(i18nResolver),
                "Could not interpret "
                        + parameterKey
                        + " parameter value ``"
                        + parameterValue
                        + "'' as a non-empty string."
        ));
    }

    /**
     * Returns null rather than throwing for input that does not parse.
     */
    public static Long asLong(String s) {
        try {
            return new Long(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Entries that do not parse are skipped and duplicates collapse, e.g. ["1", "x", "1"] gives
     * {1}; the set has no defined order.
     */
    public static Collection<Long> asLongs(Collection<String> numbers) {
        final Set<Long> longs = new HashSet<>(numbers.size());

        for (String s : numbers) {
            try {
                longs.add(new Long(s));
            } catch (NumberFormatException e) {
                // Ignore.
            }
        }

        return longs;
    }

    public static <T> T coalesce(final T value, final T fallback) {
        return value != null ? value : fallback;
    }

    /**
     * The cast is unchecked, so a value of the wrong type only fails with ClassCastException where
     * the caller uses it as T.
     */
    public static <T> T coerciveGet(final Map<String, ?> decoded, final String key) {
        return (T) decoded.get(key);
    }

    public static <T extends Enum<T>> EnumSet<T> copyOfEnumSet(
            final Class<T> clazz,
            final List<T> coll
    ) {
        // EnumSet.copyOf on a plain collection needs at least one element to learn the enum type,
        // so null or empty lists use clazz to build an empty set instead.
        return ((coll == null) || coll.isEmpty())
                ? EnumSet.noneOf(clazz)
                : EnumSet.copyOf(coll);
    }
}
