/*
 * Sends POST requests to the report server: plain bodies through getPostData and multipart uploads
 * to UPLOAD_PATH through uploadFile. Both go through open, which sets POST, output and 15 s
 * connect / 30 s read timeouts, and through read, which returns the response text even for error
 * statuses and always disconnects. getKey builds a daily key from the user id and the local date,
 * as 32 lowercase hex digits of MD5.
 */
package no.melnebex.utils;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Talks to the report server: text POSTs and multipart file uploads. */
public class HttpsURLConnectionHelper
{
    /**
     * Appended directly to AppConfiguration.BASE_DOMAIN, so that value needs its trailing slash.
     */
    private static final String UPLOAD_PATH = "backend.php?r=report/api/upload";

    /** POSTs the body (JSON, form-encoded or "") and returns the response text. */
    public String getPostData(String url, String body) throws Exception
    {
        HttpURLConnection connection = open(url);
        // The content type follows the first character: "{" or "[" means JSON, anything else
        // (including "") is sent as form data; a null body throws here.
        boolean json = body.startsWith("{") || body.startsWith("[");
        connection.setRequestProperty("Content-Type", (json ? "application/json" : "application/x-www-form-urlencoded") + "; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        return read(connection);
    }

    /** Uploads the bytes as file remoteFileName in form field fileField, with {name, value} form fields. */
    public String uploadFile(byte[] data, String remoteFileName, List<? extends Object[]> params, String fileField) throws Exception
    {
        // A random boundary makes it very unlikely that the same text appears inside the fields or
        // the file bytes.
        String boundary = "----hseq" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = open(AppConfiguration.BASE_DOMAIN + UPLOAD_PATH);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder fields = new StringBuilder();
        // Each entry holds the field name at index 0 and its value at index 1, both written as
        // their string forms.
        for (Object[] param : params)
        {
            fields.append("--").append(boundary).append("\r\n");
            fields.append("Content-Disposition: form-data; name=\"").append(param[0]).append("\"\r\n\r\n");
            fields.append(param[1]).append("\r\n");
        }
        fields.append("--").append(boundary).append("\r\n");
        fields.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(remoteFileName).append("\"\r\n");
        fields.append("Content-Type: application/octet-stream\r\n\r\n");
        OutputStream out = connection.getOutputStream();
        out.write(fields.toString().getBytes(StandardCharsets.UTF_8));
        out.write(data);
        // The closing boundary, with its trailing "--", follows the raw file bytes.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        out.close();
        return read(connection);
    }

    /** The hr_hash request key: MD5 of the user id and today's date. */
    public static String getKey(Context context)
    {
        // The date uses the device's default time zone, so the key changes at local midnight; user
        // id 42 hashes "42" followed by the eight digits of year, month and day.
        String source = AppConfiguration.getUserId(context) + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8)))
            {
                // A byte formats as two hex digits even when negative, giving 32 characters for
                // the 16-byte digest.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            // Returns "" if MD5 is not available.
            return "";
        }
    }

    private static HttpURLConnection open(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception
    {
        try
        {
            // For status 400 and above, the error stream is read so the server's error text comes
            // back instead of an IOException; a null error stream gives "".
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) return "";
            return new String(CommonUtil.inputStream2Byte(in), StandardCharsets.UTF_8);
        }
        finally
        {
            // Disconnects in finally, so the connection is released even when reading throws.
            connection.disconnect();
        }
    }
}
