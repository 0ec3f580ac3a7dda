package vivid.lib;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Either;
import io.vavr.control.Option;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.ws.rs.core.Response;

import org.junit.Test;

import vivid.lib.messages.Message;
import vivid.lib.messages.MessageType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LibRulesTest {
    public static final I18nResolver I18N = (key, args) -> key + Arrays.toString(args);

    @Test
    public void integerParsingRejectsWhatIsNoInt() {
        assertEquals(Option.of(42), Primitives.asInteger("42"));
        assertEquals(Option.none(), Primitives.asInteger("x"));
        assertEquals(Option.none(), Primitives.asInteger(null));
        assertEquals(Option.none(), Primitives.asInteger("2147483648"));
        assertEquals(Either.right(7), Primitives.asIntegerOrMessage("id", "7", I18N));

        // Only strings are parsed: an Integer value is refused, quoted in a VTE-27 message.
        final Message m = Primitives.asIntegerOrMessage("id", 7, I18N).getLeft();
        assertEquals(Option.of("VTE-27"), m.getCodeOption());
        assertEquals(MessageType.ERROR, m.getType());
        assertEquals("vivid.trace.error.vte-27-malformed-request[Could not interpret id parameter value ``7'' as an integer.]",
                m.getMessage());
    }

    @Test
    public void nonEmptyStringsPassUntrimmedAndBlanksBecomeBadRequests() {
        assertEquals(Either.right(" a "), Primitives.asNonEmptyStringOrMessage("k", " a ", I18N));
        assertTrue(Primitives.asNonEmptyStringOrMessage("k", " \t", I18N).isLeft());
        assertTrue(Primitives.asNonEmptyStringOrMessage("k", 3, I18N).isLeft());

        final ResponseAdapter<Response.Status> statusOf = (status, message) -> status;
        assertEquals(Either.left(Response.Status.BAD_REQUEST), Primitives.asTOrResponse(statusOf,
                Primitives.asNonEmptyStringOrMessage("k", null, I18N)));
        assertEquals(Either.right("v"), Primitives.asTOrResponse(statusOf, Either.right("v")));
    }

    @Test
    public void longsDropWhatDoesNotParseAndCollapseEqualValues() {
        assertEquals(Collections.singleton(1L), new HashSet<>(Primitives.asLongs(Arrays.asList("1", "01", "x"))));
        assertEquals(null, Primitives.asLong("x"));
        assertTrue(Primitives.copyOfEnumSet(MessageType.class, null).isEmpty());
    }

    @Test
    public void quotingNeedsOneCharacterBetweenMatchingQuotes() {
        assertFalse(Strings.isQuoted("''", '\''));
        assertTrue(Strings.isQuoted("'a'", '\''));
        assertEquals("a", Strings.unquoted("' a '"));
        assertEquals("a b", Strings.unquoted("\" a b \""));
        assertEquals(" 'a\" ", Strings.unquoted(" 'a\" "));
        assertTrue(Strings.isBlank(" "));
        assertTrue(Strings.isBlank(null));
    }

    @Test
    public void csvSkipsEmptyEntriesAndKeepsTheirSpaces() {
        assertEquals(new HashSet<>(Arrays.asList("a", " b")), Strings.readFromCsvString("a,, b,a"));
        assertEquals("x,y", Strings.writeToCsvString(Arrays.asList("x", "y")));
    }

    @Test
    public void sqlFragmentsHaveOnePlaceholderPerValue() {
        assertEquals(" IN ()", ActiveObjectz.buildInStr(Collections.emptyList()));
        assertEquals(" IN (?, ?, ?)", ActiveObjectz.buildInStr(Arrays.asList("a", "b", "c")));
        assertEquals(" IN (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                ActiveObjectz.buildInStr(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11")));
        assertEquals("A = ? AND B = ?", ActiveObjectz.buildWhereStr("A", "B"));
        assertEquals("", ActiveObjectz.buildWhereStr());
    }
}
