/*
 * Plays the Wearable data layer for tests as a GoogleApiClient. Each wearable API call hands its
 * operation object to enqueue, which reads the call's arguments from the object's fields by type.
 * It records sent messages and put data items in public lists, and completes every call at once
 * with a successful result. Results, nodes, items and events are reflective proxies built by
 * answer: each returns the values given for its method names and defaults for everything else.
 * message and received build what the other side's listener would get, and both name the single
 * peer node "node". The connection methods report a permanent connection and otherwise do nothing.
 */
package com.bridatra.palabre.common;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The data layer between the watch and the phone, which Play Services carries on a device, as a client that is always
 * connected to one other node: it records the messages and data items the app hands to it, serves assets by their
 * digest, and makes the message or data event that the other side's listener receives.
 */
public class DataLayer extends GoogleApiClient {
    /**
     * Each sent message as its path, a space, then the payload as text; for example, path "/open"
     * with the bytes of "42" gives "/open 42".
     */
    public final List<String> messages = new ArrayList<>();
    /**
     * Every data item request put through the client, in the order of the calls.
     */
    public final List<PutDataRequest> items = new ArrayList<>();
    /**
     * Asset bytes by digest; enqueue reads them when a call carries an Asset and answers with an
     * input stream over them.
     */
    public final Map<String, byte[]> assets = new HashMap<>();

    /**
     * The source node id "node" matches the one connected node that enqueue's results report.
     */
    public static MessageEvent message(String path, byte[] data) {
        return answer(MessageEvent.class, "getPath", path, "getData", data, "getSourceNodeId", "node");
    }

    /** The event that a data item put on one side makes on the other, its assets as references to their digests. */
    public DataEventBuffer received(PutDataRequest request) {
        Map<String, DataItemAsset> refs = new HashMap<>();
        for (Map.Entry<String, Asset> asset : request.getAssets().entrySet()) {
            // An asset made from bytes has no digest yet: the layer names it by its place.
            String digest = asset.getValue().getDigest() != null ? asset.getValue().getDigest()
                    : request.getUri().getPath() + "/" + asset.getKey();
            // For example, key "image" on a request at path "/article/7" with no digest gets the
            // id "/article/7/image".
            refs.put(asset.getKey(), answer(DataItemAsset.class, "getId", digest, "getDataItemKey", asset.getKey()));
        }
        DataItem item = answer(DataItem.class, "getUri", request.getUri(), "getData", request.getData(), "getAssets", refs);
        final List<DataEvent> events = Collections.singletonList(
                answer(DataEvent.class, "getType", DataEvent.TYPE_CHANGED, "getDataItem", item));
        // Only iterating the buffer yields the single changed event; the data holder underneath is
        // empty.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return events.iterator();
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
        // The call's fields are matched by exact type: an Asset marks an asset fetch, a byte array
        // a message, and a PutDataRequest a data item put.
        Asset asset = (Asset) field(call, Asset.class);
        byte[] data = (byte[]) field(call, byte[].class);
        PutDataRequest item = (PutDataRequest) field(call, PutDataRequest.class);
        // The message is checked first, so a call carrying both a byte array and a request is
        // recorded only as a message.
        if (data != null) {
            messages.add(field(call, String.class) + " " + new String(data));
        } else if (item != null) {
            items.add(item);
        }
        // Every call completes at once with one result object that can serve as any of the three
        // result types; getInputStream is non-null only when the call carried an Asset.
        call.setResult((R) answer(Result.class, "getStatus", Status.RESULT_SUCCESS,
                "getNodes", Collections.singletonList(answer(Node.class, "getId", "node", "isNearby", true)),
                "getInputStream", asset == null ? null : new ByteArrayInputStream(assets.get(asset.getDigest()))));
        return call;
    }

    /** The call's argument of the given type; of the strings, the path. */
    private static Object field(Object call, Class<?> type) {
        // Only the concrete call class's own fields are scanned, not inherited ones, and the first
        // match in reflection order wins.
        for (Field field : call.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            try {
                Object value = field.get(call);
                // A String qualifies only if it is non-null and starts with "/", which picks the
                // path over other strings such as the node id "node".
                if (field.getType() == type && (type != String.class || value != null && ((String) value).startsWith("/"))) {
                    return value;
                }
            } catch (IllegalAccessException e) {
                // Rethrown unchecked, because enqueue's signature allows no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** An object of the type (results: of every wearable result type) whose methods answer the values given by name. */
    @SuppressWarnings("unchecked")
    private static <T> T answer(Class<T> type, Object... namesAndValues) {
        // A Result proxy implements all three result interfaces, so the same object can be cast to
        // whichever result the calling API expects.
        Class<?>[] types = type == Result.class ? new Class<?>[]{DataApi.GetFdForAssetResult.class,
                NodeApi.GetConnectedNodesResult.class, MessageApi.SendMessageResult.class} : new Class<?>[]{type};
        return (T) Proxy.newProxyInstance(DataLayer.class.getClassLoader(), types, (proxy, method, args) -> {
            // Only the method name is matched, not its arguments, and the first pair with that
            // name wins.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (namesAndValues[i].equals(method.getName())) {
                    return namesAndValues[i + 1];
                }
            }
            // freeze returns the proxy itself, so a frozen item or event keeps answering the same
            // values.
            if (method.getName().equals("freeze")) {
                return proxy;
            }
            // Unnamed methods answer true, 0 or null by return type; for example, a Node proxy's
            // getDisplayName gives null.
            return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
        });
    }

    @Override
    public Looper getLooper() {
        return Looper.getMainLooper();
    }

    /**
     * Always connected, so callers never wait for a connection; connect, disconnect and reconnect
     * do nothing.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public ConnectionResult blockingConnect() {
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public boolean hasConnectedApi(Api<?> api) {
        return true;
    }

    @Override
    public ConnectionResult getConnectionResult(Api<?> api) {
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void reconnect() {
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        return null;
    }

    @Override
    public void stopAutoManage(FragmentActivity activity) {
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        return false;
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return false;
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
