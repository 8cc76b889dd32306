/*
 * Mutable holder of an HTTP request's URL, form fields and upload files, exposed through the
 * HttpRequest interface so a sender can read them. One constructor builds a plain field request
 * and the other builds a file upload that carries a tag.
 */
package com.bravano.vvportal.api;

import com.bravano.vvportal.api.file.HttpRequest;
import com.bravano.vvportal.api.file.UploadFile;
import com.bravano.vvportal.api.file.UrlSigner;

import java.util.Map;

public class RequestData implements HttpRequest {
    private String url;
    private Map<String, String> params;
    private Map<String, UploadFile> files;
    private Map<String, String> headers;
    private String tag;//上传文件的标识
    private UrlSigner body;

    /**
     * Plain field request: files and tag stay null until their setters are called.
     */
    public RequestData(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }


    /**
     * Upload request. The headers and signer are still left null by this constructor.
     */
    public RequestData(String url, Map<String, String> params, Map<String, UploadFile> files, String tag) {
        this.url = url;
        this.params = params;
        this.files = files;
        this.tag = tag;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url){this.url = url;}

    @Override
    public Map<String, String> getFields() {
        return params;
    }
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public Map<String, UploadFile> getFiles() {
        return files;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public UrlSigner getSigner() {
        return body;
    }

    /**
     * The upload tag doubles as the file field name reported through the interface.
     */
    @Override
    public String getFileFieldName() {
        return tag;
    }

    public void setFiles(Map<String, UploadFile> files) {
        this.files = files;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }



}
