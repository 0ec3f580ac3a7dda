package com.atlassian.applinks.api;

import java.util.regex.Pattern;

/** Stand-in for the Atlassian application links API type of this name: an id in UUID form. */
public final class ApplicationId {
    private static final Pattern FORM =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private final String id;

    public ApplicationId(final String id) {
        if (id == null || !FORM.matcher(id).matches()) {
            throw new IllegalArgumentException("Not a valid application id: " + id);
        }
        this.id = id;
    }

    public String get() {
        return id;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ApplicationId && ((ApplicationId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
