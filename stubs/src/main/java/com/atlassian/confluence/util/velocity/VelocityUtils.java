package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Stand-in for the Confluence API type of this name: renders classpath templates with Apache Velocity. */
public class VelocityUtils {
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        ENGINE.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        ENGINE.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        ENGINE.init();
    }

    private VelocityUtils() { }

    public static Template getTemplate(final String templateName) {
        return ENGINE.getTemplate(templateName, "UTF-8");
    }

    public static String getRenderedTemplate(final String templateName, final Map<String, Object> context) {
        final StringWriter writer = new StringWriter();
        getTemplate(templateName).merge(new VelocityContext(context), writer);
        return writer.toString();
    }
}
