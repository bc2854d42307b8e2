/*
 * Holds one process-wide HTTP client backed by a thread-safe connection pool, created on the first
 * getInstance call, and two static helpers that share it. ServerApi posts a form-encoded string
 * body and returns the response only on status 200. It turns other statuses and I/O errors into
 * ServerException. FileLoader downloads a URL into a local file and reports the outcome as a
 * boolean. Only the plain http scheme is registered with the pool.
 */
package com.quaratra.griffin;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Multithreaded wrapper for the HTTP client.
 */
public class GriffinHttpClient  {
  /**
   * These are the pool limits: at most 3 concurrent connections to one route, and 20 in total
   * across all routes.
   */
  private static final int MAX_CONNECTIONS_PER_ROUTE = 3;
  private static final int MAX_CONNECTIONS = 20;
  /**
   * Both timeouts are in milliseconds: 8 s to establish a connection and 16 s of socket inactivity
   * while reading.
   */
  private static final int SOCKET_TIMEOUT = 16000;
  private static final int CONNECTION_TIMEOUT = 8000;
  
  private DefaultHttpClient httpClient;
  private static GriffinHttpClient instance;
  
  /**
   * The method is synchronized so that two threads calling it first at the same time cannot build
   * two clients and two pools.
   */
  public static synchronized GriffinHttpClient getInstance() {
    if (instance == null) instance = new GriffinHttpClient();
    return instance;
  }

  private GriffinHttpClient() {

    // register the HTTP protocol scheme
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

    HttpParams params = new BasicHttpParams();
    params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
        new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
    params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, MAX_CONNECTIONS);
    params.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
    params.setParameter(HttpConnectionParams.SO_TIMEOUT, SOCKET_TIMEOUT);
    
    // The thread-safe manager lets the single client be used from several threads at once, within
    // the limits above.
    ThreadSafeClientConnManager cm = 
       new ThreadSafeClientConnManager(params, schemeRegistry);
    httpClient = new DefaultHttpClient(cm, params);
  }

  public static class ServerApi {

    /**
     * On success the caller receives the response with its entity still unread, so the caller must
     * consume the content to free the pooled connection.
     */
    public static HttpResponse sendPrebuiltRequest(
        String servername, String request) throws ServerException {
      
      HttpResponse response;

      HttpPost post = new HttpPost(servername);
      
      try {
        post.setEntity(new StringEntity(request));
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        
        // Any IOException here, timeouts included, reaches the catch below and becomes a
        // ServerException with code -1.
        response = GriffinHttpClient.getInstance().httpClient.execute(post);
        
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        Log.w("ServerApi", "HTTP POST response " + statusCode +
            " (\"" + statusLine.getReasonPhrase() + "\") for " + servername);
        
        // Only exactly 200 counts as success. For example, a 204 response is thrown as
        // ServerException(204, reason).
        if (statusCode != HttpStatus.SC_OK) {
          // Releases the pooled connection, which the caller never gets to release.
          if (response.getEntity() != null) response.getEntity().consumeContent();
          throw new ServerException(statusCode, statusLine.getReasonPhrase());
        }
        
      } catch (IOException e) {
        throw new ServerException(-1, "server error", e);
      }
      return response;
    }

  }
  
  
  
  public static class FileLoader {
    
    /**
     * Returns true only when the whole body was written to the file. Every failure returns false
     * instead of throwing.
     */
    public static boolean getFile(String url, String destinationFileName) {

      HttpResponse response = null;
      boolean result = false;

      try {
        File destinationFile = new File(destinationFileName);
        HttpGet httpget = new HttpGet(url);
        response = GriffinHttpClient.getInstance().httpClient.execute(httpget);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        Log.w("FileLoader", "HTTP GET response " + statusCode +
            " (\"" + statusLine.getReasonPhrase() + "\") for " + url);
        // Any 2xx status passes. A status below 200, or 300 and above, returns false before the
        // file is created, and the finally block still runs.
        if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) return false;
        FileOutputStream fos = new FileOutputStream(destinationFile);
        // On a write failure the stream is closed and the partial file deleted before the
        // exception is rethrown to the outer catch, so no truncated file is left behind.
        try {
          response.getEntity().writeTo(fos);
        } catch (IOException e) {
          fos.close();
          destinationFile.delete();
          throw e;
        }
        fos.close();
        result = true;
      } catch (IOException e) {
        Log.d("FileLoader", "HTTP GET exception for: " + url, e);

      } finally {
        if (response != null) {
          try {
            // Consuming the entity returns the connection to the pool on every path, including the
            // early return for a bad status. Errors raised here are ignored.
            response.getEntity().consumeContent();
          } catch (IOException ioe) {
                          
          }
        }        
      }
      return result;
    }
  }
}
