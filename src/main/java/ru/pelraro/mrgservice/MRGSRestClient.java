/*
 * Performs one blocking HTTP request to a fixed URL and keeps what came back in fields that the
 * getters read afterwards. The caller sets timeouts, an optional output stream and, for a POST, a
 * body, then calls Execute. The status line, reason phrase and Date header are recorded first. The
 * body is then read from the input stream for codes below 400 and from the error stream otherwise.
 * It goes to the output stream only on 200; in every other case it is decoded as UTF-8 into the
 * response text.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/** A synchronous HTTP call. */
public class MRGSRestClient {
    public enum RequestMethod {
        GET, POST, DELETE
    }

    private final String url;
    /**
     * Both timeouts are in milliseconds and default to 30 000 (30 s); Execute hands them to the
     * connection before anything is sent.
     */
    private int connectionTimeout = 30_000;
    private int socketTimeout = 30_000;
    private OutputStream outputStream;
    private byte[] body;
    private String contentType;

    /**
     * Result fields are written only by Execute; before it runs they hold the Java defaults (0,
     * null, false).
     */
    private int responseCode;
    private String response;
    private String errorMessage;
    private boolean timeout;
    private long date;

    public MRGSRestClient(String url) {
        this.url = url;
    }

    public void setConnectionTimeout(int milliseconds) {
        connectionTimeout = milliseconds;
    }

    public void setSocketTimeout(int milliseconds) {
        socketTimeout = milliseconds;
    }

    /** A successful answer's body goes to this stream instead of {@link #getResponse()}. */
    public void setOutputStream(OutputStream stream) {
        outputStream = stream;
    }

    /**
     * Execute uses the body and content type only for POST; they are ignored for GET and DELETE.
     */
    void setBody(byte[] body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    /** Sends the request; a timeout is recorded (see {@link #isTimeout()}) instead of thrown. */
    public void Execute(RequestMethod method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            // setDoOutput must come before getOutputStream. A POST with a null body still opens
            // and closes the stream, so an empty body is sent.
            if (method == RequestMethod.POST) {
                connection.setDoOutput(true);
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                // Closing the stream at the end of this block finishes the request body before
                // getResponseCode waits for the answer.
                try (OutputStream out = connection.getOutputStream()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            }
            responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            // getDate gives the Date header in milliseconds since the epoch, or 0 when there is
            // none; MRGSTransferManager checks for a value above 0.
            date = connection.getDate();
            // For example, a 404 is read from the error stream. That stream can be null when the
            // answer has no body, which is why it is checked next.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                // With no body to read, the response is "" rather than null.
                response = "";
                return;
            }
            try {
                // Only a 200 goes to the output stream. A 206 or a 404 is buffered into the
                // response text instead, and the output stream receives nothing.
                if (outputStream != null && responseCode == HttpURLConnection.HTTP_OK) {
                    MRGSStreamUtils.copy(in, outputStream);
                } else {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    MRGSStreamUtils.copy(in, buffer);
                    response = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                in.close();
            }
        } catch (SocketTimeoutException e) {
            timeout = true;
            responseCode = 0;
            errorMessage = e.getMessage();
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    /** The HTTP reason phrase. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isTimeout() {
        return timeout;
    }

    long getDate() {
        return date;
    }
}
