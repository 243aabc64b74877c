/*
 * For each request, builds a new JmsfContext in a fixed order. Every header is copied under its
 * lower-cased name into the upstream tags, and those whose names match a system tag code also go
 * to the upstream system tags. This service's own metadata goes to the system tags, and the tag
 * map starts as a copy of the upstream tags. The context is set in the holder for the rest of the
 * chain and removed afterwards.
 */
package com.quanorio.jmsf.core.filter;

import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.meshware.context.JmsfContext;
import com.quanorio.jmsf.meshware.context.JmsfContextHolder;
import com.quanorio.jmsf.meshware.entity.SystemTag;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Gives each request a fresh context, filled from its headers (names in lower case) and this
 * service's metadata, and drops it afterwards.
 */
public class JmsfContextFilter extends OncePerRequestFilter {

    private final Metadata metadata;

    public JmsfContextFilter(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        JmsfContext context = new JmsfContext();
        // Names are lower-cased so a header matches its tag code whatever its case; getHeader
        // keeps only the first value, and names that differ only in case overwrite one another.
        for (String name : Collections.list(request.getHeaderNames())) {
            context.getUpstreamTagMap().put(name.toLowerCase(Locale.ROOT), request.getHeader(name));
        }
        for (SystemTag tag : SystemTag.values()) {
            String value = context.getUpstreamTagMap().get(tag.getCode());
            if (value != null) {
                context.getUpstreamSystemTagMap().put(tag.getCode(), value);
            }
        }
        // Null metadata fields are skipped, so the system tag map holds only values that exist.
        putIfPresent(context, SystemTag.SERVICE_NAME, metadata.getServiceName());
        putIfPresent(context, SystemTag.NAMESPACE, metadata.getNamespace());
        putIfPresent(context, SystemTag.APP, metadata.getApp());
        putIfPresent(context, SystemTag.SERVICE_GROUP, metadata.getGroup());
        putIfPresent(context, SystemTag.SERVICE_VERSION, metadata.getServiceVersion());
        context.getTagMap().putAll(context.getUpstreamTagMap());
        JmsfContextHolder.set(context);
        try {
            filterChain.doFilter(request, response);
        } finally {
            // Removed in finally so the thread's next request never sees this context, even when
            // the chain throws.
            JmsfContextHolder.remove();
        }
    }

    private static void putIfPresent(JmsfContext context, SystemTag tag, String value) {
        if (value != null) {
            context.getSystemTagMap().put(tag.getCode(), value);
        }
    }
}
