/*
 * Produces the query string that buildUrl appends after the URL's "?".
 */
package com.bravano.vvportal.api.file;

import java.util.Map;

public interface UrlSigner {
    String sign(String url, Map<String, String> fields);
}
