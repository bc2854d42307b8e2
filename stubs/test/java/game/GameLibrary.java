/*
 * Stand-in for the game's native library ("game"), which cannot be had here. Robolectric turns the
 * library's loading into a no-op (instrumentedPackages in robolectric.properties), and these
 * shadows, listed there, answer the native methods that the Java side calls: each call is logged
 * under the tag "game" and recorded with its arguments, so that runs and tests can read what
 * reached the game.
 */
package game;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

public final class GameLibrary {
    /** Each call that reached the game: its name, then its arguments. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    private static void record(Object... call) {
        Log.i("game", Arrays.toString(call));
        calls.add(call);
    }

    /** The arguments of the latest call of that name, or null when there was none. */
    public static Object[] last(String name) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i)[0].equals(name)) {
                    return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
                }
            }
        }
        return null;
    }

    @Implements(className = "com.quaratra.griffin.PlatformUtils", isInAndroidSdk = false)
    public static class NativePlatformUtils {
        @Implementation
        protected static void onPurchaseComplete(String skuJson) {
            record("onPurchaseComplete", skuJson);
        }

        @Implementation
        protected static void onProductsLoaded(String productInfo) {
            record("onProductsLoaded", productInfo);
        }

        @Implementation
        protected static void onNewUri(String uri) {
            record("onNewUri", uri);
        }

        @Implementation
        protected static void setLaunchUri(String uri) {
            record("setLaunchUri", uri);
        }

        @Implementation
        protected static void onLowMemory() {
            record("onLowMemory");
        }
    }

    /** Hands over the callback, the request id, success, the checksum and the body. */
    @Implements(className = "com.quaratra.griffin.PlatformUtils$WebRequest", isInAndroidSdk = false)
    public static class NativeWebRequest {
        @RealObject
        private Object request;

        @Implementation
        protected void doCallback() {
            record("WebRequest.doCallback", field(request, "callback"), field(request, "requestId"),
                    field(request, "success"), field(request, "checksum"), field(request, "body"));
        }
    }

    /** Hands over the callback, success and the target path. */
    @Implements(className = "com.quaratra.griffin.PlatformUtils$DownloaderRequest", isInAndroidSdk = false)
    public static class NativeDownloaderRequest {
        @RealObject
        private Object request;

        @Implementation
        protected void doCallback() {
            record("DownloaderRequest.doCallback", field(request, "callback"), field(request, "success"),
                    field(request, "targetPath"));
        }
    }

    private static Object field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }
}
