package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.io.File;

/**
 * Uploads a file (for example a heap or thread dump) to the controller.
 */
public interface IFileUploadRequest {

    void setFile(File file);

    File getFile();

    /**
     * Unlike the requests that extend IAgentRequest, this one sends itself and returns the HTTP
     * result.
     */
    IHttpExecutionResponse sendRequest();
}
