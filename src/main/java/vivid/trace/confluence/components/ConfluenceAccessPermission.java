/*
 * Maps a short label to each administrator level and to the check that asks the permission manager
 * whether the current user holds that level. NAME_MAP lets callers look up a level by its label.
 */
package vivid.trace.confluence.components;

import com.atlassian.confluence.security.PermissionManager;

import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.Stream;

import java.util.Arrays;
import java.util.function.Function;

public enum ConfluenceAccessPermission {

  CONFLUENCE_ADMINISTRATOR("confluence-administrator", Confluence::isConfluenceAdministrator),
  CONFLUENCE_SYSTEM_ADMINISTRATOR("confluence-system-administrator", Confluence::isConfluenceSystemAdministrator);

  private final String label;

  public final Function<PermissionManager, Boolean> assertPermissionFunction;

  ConfluenceAccessPermission(String label, Function<PermissionManager, Boolean> assertPermissionFunction) {
    this.assertPermissionFunction = assertPermissionFunction;
    this.label = label;
  }

  /**
   * Built once from values() when the enum initialises and keyed by label, so
   * "confluence-system-administrator" maps to CONFLUENCE_SYSTEM_ADMINISTRATOR.
   */
  public static final HashMap<String, ConfluenceAccessPermission> NAME_MAP = HashMap.ofEntries(
      Stream.ofAll(Arrays.asList(values())).map(
          v -> Tuple.of(v.label, v)));
}
