// Stand-in for the LinkedME deep-link SDK: names of its service endpoints.
package com.microquation.linkedme.android.util;

public final class ApiEndpoints {
    private ApiEndpoints() {
    }

    public enum Endpoint {
        GetURL("v1/url");

        private final String path;

        Endpoint(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
