package vivid.lib.messages;

import io.vavr.control.Option;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static vivid.lib.LibRulesTest.I18N;

public class MessagesTest {
    static class VTW7Sample extends CodedMessage { }

    static class Sample extends CodedMessage { }

    @Test
    public void codeAndTypeComeFromTheClassName() {
        final VTW7Sample warning = new VTW7Sample();
        assertEquals("VTW-7", warning.getMessageCode());
        assertEquals(MessageType.WARNING, warning.getMessageType());
        try {
            new Sample();
            fail("a class name without a VTE or VTW prefix must be refused");
        } catch (ExceptionInInitializerError expected) {
            // refused
        }
    }

    @Test
    public void messageSetKeepsOrderAndTheLaterTextOfARepeatedCode() {
        final MessageSet set = MessageSet.of(VTE27MalformedRequest.message(Option.none(), "first"));
        set.add(Message.of(MessageType.WARNING, "w"));
        final MessageSet other = new MessageSet();
        other.add(VTE27MalformedRequest.message(Option.of(I18N), "second"));
        MessageSet.addMessageTo(Option.none(), Message.of(MessageType.ERROR, "dropped"));
        set.addAll(other);

        assertEquals(3, set.messages.size());
        assertEquals("w", set.joinMessagesOfTypes("|", MessageType.WARNING));
        assertTrue(set.hasMessagesOfTypes(MessageType.WARNING, MessageType.ERROR));
        assertFalse(set.hasMessagesOfTypes());
        set.messages.remove(1);
        assertEquals("vivid.trace.error.vte-27-malformed-request[second]", set.asMap().get("VTE-27"));
    }

    @Test
    public void aMessageSerializesAsOneObjectOfItsDetails() throws Exception {
        final Message m = VTE19InternalError.message(Option.none(), "details");
        final Map<String, String> expected = new HashMap<>();
        expected.put("type", "ERROR");
        expected.put("code", "VTE-19");
        expected.put("message", "i18nKey vivid.trace.error.vte-19-internal-error with params: ");
        expected.put("supplementary-message", "details");
        final ObjectMapper mapper = new ObjectMapper();
        assertEquals(expected, mapper.readValue(mapper.writeValueAsString(m), Map.class));
        assertEquals("{\"messages\":[{\"code\":\"VTE-19\",\"message\":\"i18nKey vivid.trace.error.vte-19-internal-error with params: \","
                        + "\"supplementary-message\":\"details\",\"type\":\"ERROR\"}]}",
                mapper.writeValueAsString(MessageSet.of(m)));
    }

    @Test
    public void licenceMessageLinksOnlyForAdministratorsInHtmlWithAUrl() {
        final String admin = "vivid.trace.error.vte-17-license-invalid-admin";
        assertEquals(admin + "[<a href=\"/licence\">, </a>]", VTE17LicenseInvalid.message(
                Option.of(I18N), true, MessageFormat.HTML, Option.of("/licence")).getMessage());
        assertEquals(admin + "[, ]", VTE17LicenseInvalid.message(
                Option.of(I18N), true, MessageFormat.PLAIN_TEXT, Option.of("/licence")).getMessage());
        assertEquals(admin + "[, ]", VTE17LicenseInvalid.message(
                Option.of(I18N), true, MessageFormat.HTML, Option.none()).getMessage());
        final Message user = VTE17LicenseInvalid.message(Option.of(I18N), false, MessageFormat.HTML, Option.of("/licence"));
        assertEquals("vivid.trace.error.vte-17-license-invalid[]", user.getMessage());
        assertEquals(Option.of("VTE-17"), user.getCodeOption());
    }
}
