/*
 * Serves files from one root directory over HTTP, with a localhost base URL built from the
 * configured port. serve maps the request URI to a path under the root, picks a MIME type from the
 * extension and opens the file. It answers with an internal-error status and no stream when the
 * file is missing, unreadable or outside the root.
 */
package com.belvabex.sdk.controller;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AdHttpServer extends NanoHTTPD {

    private static String HOSTNAME = "localhost";
    private String mRootDirectory;
    private int mPort;

    public AdHttpServer(String rootDirectory, int port) {

        super(port);

        mPort = port;
        mRootDirectory = rootDirectory;
    }

    public String getBaseUrl() {
        return "http://" + HOSTNAME + ":" + mPort;
    }

    @Override
    public Response serve(IHTTPSession session) {
        InputStream contentInputStream = null;
        Response.Status status = Response.Status.OK;
        String mimeType = "";

        try {
            // Resolve the requested file under the root directory
            File rootDirectory = new File(mRootDirectory);
            String filename = session.getUri();

            // Only .html and .js get their own types; anything else, such as .css or images, is
            // sent as text/plain.
            if (filename.endsWith(".html")) {
                mimeType = "text/html";
            } else if (filename.endsWith(".js")) {
                mimeType = "text/javascript";
            } else {
                mimeType = "text/plain";
            }

            File sourceFile = new File(rootDirectory.getAbsolutePath() + filename);
            // Refuse paths that escape the root directory
            if (!sourceFile.getCanonicalPath().startsWith(rootDirectory.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(filename);
            }
            contentInputStream = new FileInputStream(sourceFile);


        } catch (IOException ioe) {
            Log.w("Httpd", ioe.toString());
            // Every IOException, including the not-found raised above, becomes an internal error
            // rather than a not-found status.
            status = Response.Status.INTERNAL_ERROR;
        }

        return new Response(status, mimeType, contentInputStream);
    }
}
