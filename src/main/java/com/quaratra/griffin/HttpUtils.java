/*
 * Small HTTP helpers built on HttpURLConnection. ServerApi.post sends a form-encoded POST and
 * returns the body and headers. FileLoader.downloadFile streams a GET into a temp file and moves
 * it into place. Both use isGzipEncoded to decide whether to unwrap the body with GZIPInputStream.
 * post reports every failure as ServerException, while downloadFile reports failure only through
 * its false result and the log.
 */
package com.quaratra.griffin;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpUtils {
  /**
   * Filled in by post only after a 200 reply; the private constructor keeps other code from
   * building one.
   */
  public static class Response {
    public Map<String, List<String>> headers;
    public int responseCode;
    public byte[] body;

    /**
     * Returns the first value for the header, or null when it is absent or has no values; the name
     * must match the map key exactly.
     */
    public String getHeader(String name) {
      List<String> response = headers.get(name);
      if (response != null && response.size() > 0) {
        return response.get(0);
      }
      return null;
    }

    private Response() {}
  }

  public static class ServerApi {
    /**
     * rawPostString must already be form-encoded and is sent as UTF-8. Only status 200 returns
     * normally: any other status, including other 2xx codes, throws ServerException with that
     * code, and every IOException becomes ServerException with code -1.
     */
    public static Response post(String target, String rawPostString)
        throws ServerException {
      try {
        URL url = new URL(target);
        HttpURLConnection postConnection = (HttpURLConnection) url
            .openConnection();
        HttpUtils.Response response = new HttpUtils.Response();
        postConnection.setRequestMethod("POST");
        postConnection.setDoOutput(true);
        postConnection.setDoInput(true);
        postConnection.setRequestProperty("Content-Type",
            "application/x-www-form-urlencoded");
        postConnection.setRequestProperty("Accept-Encoding", "gzip");

        OutputStreamWriter outgoing = new OutputStreamWriter(
            postConnection.getOutputStream(), "utf-8");
        outgoing.write(rawPostString);
        // Closing the writer finishes the request body before the response is read.
        outgoing.close();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
          // getInputStream throws IOException for error statuses, which leads to the catch below.
          InputStream inputRaw = postConnection.getInputStream();
          InputStream input = null;
          try {
            if (isGzipEncoded(postConnection.getHeaderFields())) {
              input = new GZIPInputStream(inputRaw);
            } else {
              input = inputRaw;
            }
            byte[] buf = new byte[1024];
            int read;
            // read returns -1 at end of stream, and the loop also stops on 0.
            while ((read = input.read(buf)) > 0) {
              baos.write(buf, 0, read);
            }
          } finally {
            // Both the raw stream and the gzip stream are closed; the second close is skipped when
            // they are the same object.
            inputRaw.close();
            if (input != null && inputRaw != input) {
              input.close();
            }
          }
          response.body = baos.toByteArray();
        } catch (IOException e) {
          // The error body is read only so it can be logged. The original IOException is rethrown,
          // so the outer catch reports an HTTP error as code -1 rather than as its status.
          InputStream inputRaw = postConnection.getErrorStream();
          // no error body, e.g. when the connection itself failed
          if (inputRaw == null) {
            throw e;
          }
          InputStream input = null;
          try {
            if (isGzipEncoded(postConnection.getHeaderFields())) {
              input = new GZIPInputStream(inputRaw);
            } else {
              input = inputRaw;
            }
            byte[] buf = new byte[1024];
            int read;
            while ((read = input.read(buf)) > 0) {
              baos.write(buf, 0, read);
            }
          } finally {
            inputRaw.close();
            if (input != null && inputRaw != input) {
              input.close();
            }
          }
          String error = new String(baos.toByteArray(), "utf-8");
          Log.e("ServerApi", "Error: " + error);

          throw e;
        }
        response.headers = postConnection.getHeaderFields();
        response.responseCode = postConnection.getResponseCode();
        String msg = "HTTP POST response " + response.responseCode + " for "
            + url;
        if (response.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
          Log.e("ServerApi", msg);
        }
        if (response.responseCode != HttpURLConnection.HTTP_OK) {
          // ServerException is not an IOException, so it passes the outer catch unchanged and
          // keeps the status code.
          throw new ServerException(response.responseCode, "error");
        }
        return response;
      } catch (IOException e) {
        throw new ServerException(-1, "server error", e);
      }
    }
  }

  public static class FileLoader {
    /**
     * Downloads the given URL into a temp file next to destFile, unpacking
     * gzip-encoded responses, and renames it to destFile on a 2xx response.
     * @return true if the file was downloaded and renamed into place.
     */
    public static boolean downloadFile(String urlBase,String destFile) {
      String action = "FileLoader.getFile(\""+urlBase+"\"):";
      HttpURLConnection getConnection;
      File temp=null;
      try {
        URL url = new URL(urlBase);
        getConnection = (HttpURLConnection) url
              .openConnection();
        getConnection.setRequestMethod("GET");
        getConnection.setDoInput(true);
        File desired = new File(destFile);
        // The temp file is created in the destination's own directory so renameTo moves it within
        // one file system; with a null suffix, its name ends in .tmp.
        temp = File.createTempFile("griffin_", null, desired.getParentFile());
        FileOutputStream fos = new FileOutputStream(temp);
        InputStream inputRaw = null;
        InputStream input = null;
        try {
          inputRaw = getConnection.getInputStream();
          if (isGzipEncoded(getConnection.getHeaderFields())) {
            input = new GZIPInputStream(inputRaw);
          } else {
            input = inputRaw;
          }
          byte[] buf = new byte[1024];
          int read;
          while ((read = input.read(buf)) > 0) {
            fos.write(buf, 0, read);
          }
        } finally {
          if (inputRaw != null) {
            inputRaw.close();
          }
          if (input != null && inputRaw != input) {
            input.close();
          }
          fos.close();
        }
        // The status is checked only after the body has been copied.
        int responseCode = getConnection.getResponseCode();
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
          Log.e("FileLoader", "HTTP GET Error "+urlBase);
        }
        // Only statuses 200 to 299 replace destFile; if the rename fails, the temp file is deleted
        // and false is returned.
        if (responseCode >= HttpURLConnection.HTTP_OK &&
            responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
          boolean result = temp.renameTo(desired);
          if(!result && !temp.delete()) {
            Log.e("FileLoader", "failed to cleanup temp file while handling rename failure: "
                +temp.getPath());
          }
          return result;
        }
        return false;
      } catch (Exception e) {
        PlatformUtils.logException(e, action);
        if(temp != null && !temp.delete()) {
          Log.e("FileLoader", "failed to cleanup temp file while handling exception: "
              +temp.getPath());
        }
        return false;
      }
    }
  }

  /**
   * True when any whitespace-separated token of a Content-Encoding value equals gzip, ignoring
   * case; for example, "deflate, gzip" splits into "deflate," and "gzip", so the result is true.
   */
  private static boolean isGzipEncoded(Map<String, List<String>> headerFields) {
    List<String> values = headerFields.get("Content-Encoding");
    if (values != null) {
      for (String value : values) {
        String[] parts = value.split("\\s");
        for (String part : parts) {
          if (part.equalsIgnoreCase("gzip")) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
