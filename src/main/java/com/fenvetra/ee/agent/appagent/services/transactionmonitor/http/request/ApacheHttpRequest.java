package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Servlet-style payload of a request received by an Apache HttpCore NIO server
 * (org.apache.http.HttpRequest): URI and method from the request line, headers from the
 * request's header accessors.
 */
public class ApacheHttpRequest extends ServletRequest {

    public ApacheHttpRequest() {
        super(new ApacheRequestReflector(), null);
    }

    /**
     * Reads org.apache.http.HttpRequest through its own accessor names.
     */
    static class ApacheRequestReflector extends RequestReflector {

        /**
         * The request line holds the method and the request target. A missing line makes every
         * derived value null.
         */
        private Object requestLine(Object request) {
            return call(request, "getRequestLine");
        }

        private String fullUri(Object request) {
            Object line = requestLine(request);
            Object uri = line == null ? null : call(line, "getUri");
            return uri == null ? null : uri.toString();
        }

        @Override
        public String getURI(Object request) {
            String uri = fullUri(request);
            if (uri == null) {
                return null;
            }
            // For example, "/a/b?x=1" gives the URI "/a/b" and the query "x=1". The URL is the
            // whole target "/a/b?x=1", without host or scheme.
            int query = uri.indexOf('?');
            return query < 0 ? uri : uri.substring(0, query);
        }

        @Override
        public String getURL(Object request) {
            return fullUri(request);
        }

        @Override
        public String getQueryString(Object request) {
            String uri = fullUri(request);
            int query = uri == null ? -1 : uri.indexOf('?');
            // Without '?' the query is null. "/a?" gives the empty string.
            return query < 0 ? null : uri.substring(query + 1);
        }

        @Override
        public String getHTTPMethod(Object request) {
            Object line = requestLine(request);
            Object method = line == null ? null : call(line, "getMethod");
            return method == null ? null : method.toString();
        }

        @Override
        public String getHeader(Object request, String headerName) {
            // Only the first header of that name is read. Later repeats are not returned.
            Object header = call(request, "getFirstHeader", new Class<?>[]{String.class}, headerName);
            Object value = header == null ? null : call(header, "getValue");
            return value == null ? null : value.toString();
        }

        @Override
        public List<String> getHeaderNames(Object request) {
            List<String> names = new ArrayList<String>();
            Object headers = call(request, "getAllHeaders");
            // Anything but an array gives an empty list. A name appears once for each header that
            // carries it, so repeats stay in the list.
            if (headers instanceof Object[]) {
                for (Object header : (Object[]) headers) {
                    Object name = call(header, "getName");
                    if (name != null) {
                        names.add(name.toString());
                    }
                }
            }
            return names;
        }
    }
}
