package com.atlassian.event.api;

/** Stand-in for the Atlassian events API type of this name. */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
