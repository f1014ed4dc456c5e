package app.news;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks shared by the foreground loads and the background updates.
 */
public class NetworkPolicy
{
	//Check if there is an active, connected network
	public static boolean isNetworkAvailable(Context context)
	{
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}
	
	//Check if the active network is a connected Wi-Fi network
	public static boolean isWifiConnected(Context context)
	{
		NetworkInfo info = getActiveNetwork(context);
		// Only a connected network counts, so a Wi-Fi network that is still connecting gives
		// false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	private static NetworkInfo getActiveNetwork(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService can return null; both checks then report no network instead of
		// throwing.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
