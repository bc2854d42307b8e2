/*
 * Declares a set of static calls with no behavior behind them. Every Java method either has an
 * empty body or returns a fixed value: null, false or true. Only the two native methods reach code
 * outside Java. They need a loaded library that defines them, or calling them throws
 * UnsatisfiedLinkError. GameActivity calls authorizeCallback on every activity result, and that
 * call does nothing.
 */
package com.quaratra.griffin;

import android.content.Intent;
import android.net.Uri;

public class PlatformFacebook {

  public static void authorize(String facebookAppId, boolean readPermissions) {}

  public static void callOGAction(String action, String id, int callback) {}

  public static void deleteNotification(String notificationId, int callback) {}

  /**
   * All three getters return null, so callers must handle a missing token, id and app id.
   */
  public static String getAccessToken() { return null; }

  public static String getAttributionId() { return null; }

  public static String getFacebookAppId() { return null; }

  /**
   * Always false, so no session ever counts as valid.
   */
  public static boolean isSessionValid() { return false; }

  public static void logout() {}

  public static void publishInstall() {}

  public static void requestFqlQuery(String fqlQuery, int callback) {}

  public static void requestGraph(String graphPath, int callback) {}

  public static void requestGraphBatch(String batchRequest, int callback) {}

  public static void requestGraphForFriends(int callback) {}

  public static void requestGraphForFriendsInfoWithFields(String fields, int callback, int lastTotalItems, int firstVisibleItem) {}

  public static void requestNotifications(int callback) {}

  public static void requestPostToFeed(String profileId, String message, String pictureUrl, String link, String linkName, String linkCaption, String linkDescription, int callback) {}

  public static void requestUploadImage(String path, String child, String placement, String source, String partnerId, String appId, int callback) {}

  /**
   * Always returns true, though nothing is sent.
   */
  public static boolean sendAttributionId(String attributionId, int dialogId) { return true; }

  public static void showAppRequestDialog(String message, String profileId, String requestType, boolean force) {}

  public static void showTargetedAppRequestDialog(String title, String message, String requestType, String gift) {}

  public static void showTargetedFeedDialog(String appId, String message, String name, String caption, String link) {}

  /**
   * The varargs parameters may be empty and are ignored, as is EventParameter, which has no
   * members.
   */
  public static void trackEvent(String category, String event, String action, EventParameter... parameters) {}

  public static void trackNanigansEvent(String eventType, String eventName, String value) {}

  public static void trackNanigansEvent(String appId, String eventType, String eventName, String valueToSum) {}

  public static class EventParameter {}

  /**
   * Uri.parse only builds the object; nothing here queries this content provider.
   */
  public static final Uri attributionUri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

  public static void authorizeCallback(int requestCode, int resultCode, Intent data) {}

  public static native void handleDialogClosed(int dialogId);

  public static native void handleResponse(int requestId, String response, boolean error);
}
