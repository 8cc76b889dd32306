/*
 * Supplies the URL, signer, form fields, upload files, headers and file field name for one
 * request.
 */
package com.bravano.vvportal.api.file;

import java.util.Map;

public interface HttpRequest {
    String getUrl();

    UrlSigner getSigner();

    Map<String, String> getFields();

    Map<String, UploadFile> getFiles();

    Map<String, String> getHeaders();

    String getFileFieldName();
}
