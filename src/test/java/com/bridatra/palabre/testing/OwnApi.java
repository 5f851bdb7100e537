package com.bridatra.palabre.testing;

import android.os.Handler;
import android.os.Looper;

import com.bridatra.palabre.core.palabreapi.ApiClient;
import com.bridatra.palabre.core.palabreapi.PalabreService;
import com.bridatra.palabre.stubs.PalabreApiServer;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's own API served by its stand-in on this machine. ApiClient builds its service once per process, on
 * Retrofit's plain-JVM platform; here it is built for each server, its answers handed to the main looper as Retrofit
 * does on a device.
 */
public class OwnApi {

    public static PalabreApiServer start() throws Exception {
        PalabreApiServer server = new PalabreApiServer();
        server.start(0);
        final Handler main = new Handler(Looper.getMainLooper());
        PalabreService service = new Retrofit.Builder()
                .baseUrl(server.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        main.post(command);
                    }
                })
                .build().create(PalabreService.class);
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, service);
        return server;
    }
}
