/*
 * Streams a multipart/form-data POST body straight into a connection opened by RESTMethods.open.
 * The constructor opens the connection and its output stream. addFilePart may be called any number
 * of times, and each call writes a part header, the file bytes and a line end. finish must come
 * last: it writes the closing boundary, reads the status and body, and disconnects, after which
 * the object cannot be used again.
 */
package com.callavex.network;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A multipart/form-data POST of files. finish() returns the server's answer, a result word such
 * as "OK" or "TRIP_EXISTS".
 */
public class MultipartRequest {

    private static final String LINE_END = "\r\n";

    /**
     * The boundary is built from the current time in milliseconds. It must not occur inside any
     * file's bytes, or the server would split the body there.
     */
    private final String mBoundary = "----callavex" + System.currentTimeMillis();
    private final String mCharset;
    private final HttpURLConnection mConnection;
    private final DataOutputStream mOutput;

    public MultipartRequest(String url, String charset) throws IOException {
        mCharset = charset;
        mConnection = RESTMethods.open(url);
        mConnection.setRequestMethod("POST");
        mConnection.setDoOutput(true);
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        // getOutputStream connects, and headers cannot be set after that, so the method and
        // Content-Type are set first.
        mOutput = new DataOutputStream(mConnection.getOutputStream());
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        mOutput.write(("--" + mBoundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes(mCharset));
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at end of file, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            mOutput.write(buffer, 0, n);
        }
        in.close();
        // The CRLF ends this part's data before the next boundary line.
        mOutput.write(LINE_END.getBytes(mCharset));
    }

    /** Ends the request and returns the server's result word; a failing HTTP status throws. */
    public String finish() throws IOException {
        mOutput.write(("--" + mBoundary + "--" + LINE_END).getBytes(mCharset));
        mOutput.close();
        int status = mConnection.getResponseCode();
        String answer = RESTMethods.readBody(mConnection).trim();
        mConnection.disconnect();
        // Any status other than 200 throws, including other 2xx codes, with the server's answer in
        // the message.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Upload failed with HTTP " + status + ": " + answer);
        }
        return answer;
    }
}
