/*
 * Listens for crash data sent over the Wearable Data API. getInstance creates one shared listener,
 * and its constructor builds and connects a GoogleApiClient. Once connected, the listener
 * registers itself for data events. Each changed item whose path contains "/EXCEPTION" is
 * deserialized into a Throwable and, if a callback is set, wrapped in a CrashReport and handed to
 * that callback. The callback should be set before data arrives, because events that came in
 * without a callback are not replayed.
 */
package app.crash.wear;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

public class WearCrashListener implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {

    private GoogleApiClient client = null;
    private Context context;
    private Throwable lastException;
    private CrashReportCallback callback;

    private static WearCrashListener instance;

    private CrashReport report;

    /**
     * connect returns at once; onConnected runs later, and no data events are delivered before it
     * does.
     */
    private WearCrashListener(Context context) {
        this.context = context;
        client = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        client.connect();
    }

    private WearCrashListener() {

    }

    public static WearCrashListener getInstance(Context context) {
        // The context given on the first call is kept for the listener's whole life; later calls
        // ignore their argument.
        if(instance == null)
            instance = new WearCrashListener(context);
        return instance;
    }

    public void setCallback(CrashReportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Wearable.DataApi.addListener(client, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent event :dataEventBuffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                if(event.getDataItem().getUri().getPath().contains("/EXCEPTION")) {
                    DataMapItem item = DataMapItem.fromDataItem(event.getDataItem());
                    // If the "ex" bytes cannot be read, the result is null and the event is
                    // skipped; an object that deserializes but is not a Throwable throws
                    // ClassCastException at this cast.
                    Throwable e = (Throwable) ObjectDeserializer.deserialize(item.getDataMap().getByteArray("ex"));
                    if (e != null) {
                        if (callback != null) {
                            // A missing versionCode reads as 0 and missing strings read as null.
                            report = new CrashReport.CrashReportBuilder(e).setFingerprint(item.getDataMap().getString("fingerprint"))
                                                .setManufacturer(item.getDataMap().getString("manufacturer"))
                                                .setModel(item.getDataMap().getString("model"))
                                                .setProduct(item.getDataMap().getString("product"))
                                                .setVersionCode(item.getDataMap().getInt("versionCode"))
                                                .setVersionName(item.getDataMap().getString("versionName")).build();
                            callback.onCrashReport(report);
                        }
                        // lastException is recorded even when no callback is set.
                        this.lastException = e;
                    }
                }
            }
        }
    }

    public interface CrashReportCallback {
        void onCrashReport(CrashReport report);
    }
}
