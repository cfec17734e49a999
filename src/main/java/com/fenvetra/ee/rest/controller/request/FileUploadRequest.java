package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.spi.IFileUploadRequest;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/**
 * Uploads a file to "/controller/FileUploadServlet?name=value&amp;...": the parameters go in the
 * query, URL-encoded, and the file's bytes go in the body as Base64 text.
 */
public class FileUploadRequest extends AControllerRequest implements IFileUploadRequest {

    public static final String FILE_CONTENT_TYPE = "application/octet-stream";

    private File file;

    public FileUploadRequest(String controllerHost, int port, String machineId, ILogger logger, List<NameValuePair> params) {
        super(controllerHost, port, machineId, logger);
        StringBuilder query = new StringBuilder(CONTROLLER_FILE_UPLOAD_URI);
        boolean first = true;
        if (params != null) {
            for (NameValuePair param : params) {
                if (!first) {
                    query.append('&');
                }
                first = false;
                // Encoding each name and value keeps a '&' or '=' inside them from splitting
                // parameters, e.g. "a b&c" becomes "a+b%26c".
                query.append(encode(param.getName())).append('=').append(encode(param.getValue()));
            }
        }
        // Replaces the url the superclass built instead of appending to it.
        this.url = query.toString();
    }

    private static String encode(String text) {
        try {
            // A null name or value is sent as an empty string.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    protected String getContentType() {
        return FILE_CONTENT_TYPE;
    }

    @Override
    protected String getRequestBody() {
        if (file == null) {
            return "";
        }
        try {
            // Reads the whole file into memory, and the Base64 text is 4/3 of its size, e.g. 3 MB
            // becomes 4 MB.
            return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // An unreadable file surfaces as an unchecked exception while the body is built.
            throw new IllegalStateException("Could not read file to upload " + file, e);
        }
    }
}
