package app.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Date;

public class AppUtils {

    /**
     * Returns the date of app installation or null if it cannot be retrieved.
     *
     * @param packageManager
     *            An instance of the {@link PackageManager}.
     * @param packageName
     *            The package name of the current app.
     * @return The date of app installation or null if it cannot be retrieved.
     */
    public static Date getFirstInstallTime(PackageManager packageManager, String packageName) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            long firstInstallTime = PackageInfo.class.getField("firstInstallTime").getLong(
                    packageInfo);
            return new Date(firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (IllegalAccessException | NoSuchFieldException | IllegalArgumentException | SecurityException e) {
        }
        return null;
    }


    /**
     * Returns true if the given number is power of 2 e.g. 4, 16, 256... (also true for 0).
     *
     * @param num
     *            The number to check.
     * @return true if the given number is power of 2.
     */
    public static boolean isPowerOfTwo(int num) {
        return ((num & (num - 1)) == 0);
    }

    /**
     * Checks if the user has a network connection. Also returns true if the permission was
     * not granted.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return true;
    }

}
