/*
 * Builds the coded ambiguous-artifact-type error message from the match criteria and the set of
 * candidates that matched them.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import java.util.Set;

import vivid.lib.I18n;

public class VTE32ArtifactTypeAmbiguous extends CodedMessage {

  private static final String I18N_KEY =
      "vivid.trace.error.vte-32-artifact-type-is-ambiguous";
  private static final VTE32ArtifactTypeAmbiguous M =
      new VTE32ArtifactTypeAmbiguous();

  private VTE32ArtifactTypeAmbiguous() {
  }

  public static Message message(
      final Option<I18nResolver> i18nResolver,
      final String matchCriteria,
      final Set<String> ambiguities) {
    // The set is joined with a comma and a space in the set's iteration order, e.g. {story, task}
    // becomes "story, task", and that string is the second format argument.
    return new Message.MessageBuilder(
        M.getMessageType(),
        I18n.getText(i18nResolver,
            I18N_KEY,
            matchCriteria,
            String.join(", ", ambiguities)))
        .code(M.getMessageCode())
        .build();
  }

}
