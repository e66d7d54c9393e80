/*
 * Builds a multipart/form-data POST body piece by piece over one HttpURLConnection. The
 * constructor opens the connection and its output stream, addFormField and addFilePart append
 * parts separated by the boundary, and finish writes the closing boundary, reads the status and
 * body, and disconnects. Text goes through the PrintWriter and file bytes go straight to the
 * shared OutputStream, so every write into out follows a flush of the writer. All parts must be
 * added before finish, which closes the stream.
 */
package de.ralvavo.simplevfr.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * POSTs a multipart/form-data request: form fields and file parts, then finish() reads the answer.
 */
public class MultipartUtility {
    private static final String LINE = "\r\n";

    public static class Response {
        public int responseCode;
        /** Body lines; the error body when the status is an error. */
        public List<String> answer = new ArrayList<>();
    }

    /**
     * The boundary is fixed per instance from the creation time and must not occur inside any
     * part's content.
     */
    private final String boundary = "----SimpleVFR" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;
    private final PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so the request properties above must be set before
        // this line.
        out = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(out, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE)
                .append("Content-Type: text/plain; charset=").append(charset).append(LINE).append(LINE)
                .append(value).append(LINE).flush();
    }

    public void addFilePart(String fieldName, File file, String contentType) throws IOException {
        writer.append("--").append(boundary).append(LINE)
                .append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE)
                .append("Content-Type: ").append(contentType).append(LINE).append(LINE).flush();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        // File bytes bypass the writer, so out is flushed before the writer appends the line break
        // that ends the part, keeping that break after the data.
        out.flush();
        writer.append(LINE).flush();
    }

    public Response finish() throws IOException {
        // Closing the writer also closes the underlying output stream, which ends the request body
        // before the status is read.
        writer.append("--").append(boundary).append("--").append(LINE).close();
        Response response = new Response();
        response.responseCode = connection.getResponseCode();
        // A status of 400 or above carries its body on the error stream, which can be null, hence
        // the check below.
        InputStream in = response.responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset))) {
                String line;
                while ((line = reader.readLine()) != null) response.answer.add(line);
            }
        }
        connection.disconnect();
        return response;
    }
}
