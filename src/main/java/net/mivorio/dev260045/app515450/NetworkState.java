package net.mivorio.dev260045.app515450;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the cache can be used now. AudioCacheService hands over the
 * application context when it starts; until then the network counts as connected.
 */
public class NetworkState {
    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Cached files may be used: the storage that holds them is mounted. */
    public static boolean isCacheAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start: the network is connected. */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
