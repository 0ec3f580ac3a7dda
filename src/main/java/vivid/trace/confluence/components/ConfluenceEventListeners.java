/*
 * Keeps stored embedded views pointing at the right application link when that link's id changes.
 * The bean subscribes itself to the event publisher once Spring has set it up, and unsubscribes on
 * disposal. On each application-link id change event it passes the old and new ids to
 * EmbeddedViews for rewriting.
 */
package vivid.trace.confluence.components;

import com.atlassian.applinks.api.event.ApplicationLinksIDChangedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Named;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import vivid.lib.Strings;

@ExportAsService
@Named
public class ConfluenceEventListeners implements InitializingBean, DisposableBean {

  private final EmbeddedViews embeddedViews;
  private final EventPublisher eventPublisher;

  public ConfluenceEventListeners(final EmbeddedViews embeddedViews,
                                  @ComponentImport final EventPublisher eventPublisher) {
    this.embeddedViews = embeddedViews;
    this.eventPublisher = eventPublisher;
  }

  @Override
  public void destroy() throws Exception {
    // Unregistering stops the publisher from delivering further events to this instance after it
    // has been disposed.
    eventPublisher.unregister(this);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    eventPublisher.register(this);
  }

  @EventListener
  public void onApplicationLinksIDChangedEvent(final ApplicationLinksIDChangedEvent event) {
    String fromApplicationId = event.getOldApplicationId().toString();
    String toApplicationId = event.getApplicationId().toString();
    // Equal ids leave nothing to rewrite, so the scan over every embedded view is skipped.
    if (!Strings.stringEq(fromApplicationId, toApplicationId)) {
      embeddedViews.rewriteApplicationId(fromApplicationId, toApplicationId);
    }
  }
}
