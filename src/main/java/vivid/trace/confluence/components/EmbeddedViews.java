/*
 * Stores and reads embedded-view records through Active Objects, where each record pairs an
 * application link id with an object id. Creation, lookup by numeric id and the bulk rewrite of a
 * link id each run inside their own transaction.
 */
package vivid.trace.confluence.components;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import vivid.lib.ActiveObjectz;
import vivid.lib.Strings;
import vivid.trace.confluence.ao.EmbeddedViewAO;

@Named // Component
public class EmbeddedViews {

  private final ActiveObjects activeObjects;

  @Inject
  public EmbeddedViews(@ComponentImport ActiveObjects activeObjects) {
    this.activeObjects = activeObjects;
  }

  public Option<EmbeddedViewAO> getEmbeddedView(final int embeddedViewId) {
    return get(activeObjects, embeddedViewId);
  }

  /**
   * Create a new embedded view.
   */
  public EmbeddedViewAO createEmbeddedView(
      String applicationLinkId,
      String objectId
  ) {
    return activeObjects.executeInTransaction(() -> {
      // The entity's column-name constants key the initial values handed to create, so the map
      // keys match the table's columns.
      final Map<String, Object> map = HashMap.<String, Object>of(
          EmbeddedViewAO.APPLICATION_LINK_ID_COLUMN_NAME, applicationLinkId,
          EmbeddedViewAO.OBJECT_ID_COLUMN_NAME, objectId
      ).toJavaMap();

      return activeObjects.create(EmbeddedViewAO.class, map);
    });
  }

  /**
   * Retrieve an embedded view by its id.
   */
  private static Option<EmbeddedViewAO> get(ActiveObjects activeObjects, final int entityId) {
    return activeObjects.executeInTransaction(() -> {
      final EmbeddedViewAO[] entities = activeObjects.find(EmbeddedViewAO.class, Query
          .select()
          .where(ActiveObjectz.buildWhereStr("ID"), entityId));
      // A lookup by ID yields at most the first match, and an empty or null result becomes none
      // rather than an error.
      return entities != null && entities.length >= 1 ? Option.of(entities[0]) : Option.none();
    });
  }

  /**
   * Rewrites a changed application link id.
   */
  public void rewriteApplicationId(final String fromApplicationId,
                                   final String toApplicationId) {

    activeObjects.executeInTransaction(() -> {
      // Each entity handed to the callback is compared with the old id. Only records whose link id
      // equals fromApplicationId are changed, and each one is saved on its own; the others are
      // left untouched.
      ActiveObjectz.<EmbeddedViewAO, Integer>pagedExecution(activeObjects, EmbeddedViewAO.class, (ev) -> {
        if (Strings.stringEq(ev.getApplicationLinkId(), fromApplicationId)) {
          ev.setApplicationLinkId(toApplicationId);
          ev.save();
        }
      }, this.getClass());
      // The transaction callback has a return type but no result is needed, so it returns null.
      return null;
    });
  }


}
