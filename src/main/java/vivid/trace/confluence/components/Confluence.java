package vivid.trace.confluence.components;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

/**
 * Static access checks only, so the private constructor keeps the class from being instantiated.
 */
public class Confluence {

  private Confluence() {
  }

  /**
   * Confluence Administrator check.
   *
   * @return {@code true} if the currently logged in user has confluence administrator rights, {@code false} otherwise
   */
  public static boolean isConfluenceAdministrator(final PermissionManager permissionManager) {
    // Both checks use the user bound to the current thread, so they answer for whoever made the
    // current request.
    return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get());
  }

  /**
   * Confluence System Administrator check.
   *
   * @return {@code true} if the currently logged in user has confluence system administrator rights, {@code false} otherwise
   */
  public static boolean isConfluenceSystemAdministrator(final PermissionManager permissionManager) {
    return permissionManager.isSystemAdministrator(AuthenticatedUserThreadLocal.get());
  }
}
