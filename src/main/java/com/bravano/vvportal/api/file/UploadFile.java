/*
 * Holds one upload's file name and raw bytes for a multipart file part.
 */
package com.bravano.vvportal.api.file;

public class UploadFile {

    public String fileName;
    public byte[] fileData;

    public UploadFile(String _fileName, byte[] _fileData) {
        fileName = _fileName;
        fileData = _fileData;
    }
}
