/*
 * Tests ExtensionService against DigestExtension, which is installed and loaded into the registry
 * before each test with RSS and its own component enabled. DigestExtension records each call it
 * receives as a string in its requests list, which the tests compare. Start intents go through a
 * ServiceController and the main looper is then idled, so relayed calls have arrived before any
 * assertion. The binder test bypasses start commands: it calls onBind and transacts hand-built
 * parcels.
 */
package com.bridatra.palabre.service;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.extensions.ExtensionAccountStore;

import org.example.newsdigest.DigestExtension;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ExtensionService and the stand-in extension app: refresh requests, marks relayed, the binder extensions report to.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DigestExtension extension;

    @Before
    public void installExtension() {
        // Installed first, so loadExtensions can find the component before setEnabledComponents
        // names it.
        extension = DigestExtension.install(app);
        ExtensionRegistry registry = ExtensionRegistry.getInstance(app);
        registry.loadExtensions();
        registry.setEnabledComponents(new HashSet<>(Arrays.asList(ExtensionComponents.RSS, DigestExtension.COMPONENT)));
    }

    private ServiceController<ExtensionService> start(Intent intent) {
        // Creates the service and delivers one start command (flags 0, startId 1). Idling the main
        // looper then lets posted work reach the extension.
        ServiceController<ExtensionService> controller = Robolectric.buildService(ExtensionService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Builds a start intent with an action and a component extra. A null component leaves that
     * extra null.
     */
    private Intent send(String action, String component) {
        return new Intent(app, ExtensionService.class).setAction(action)
                .putExtra("com.bridatra.palabre.extra.COMPONENT_NAME", component);
    }

    @Test
    public void refreshAsksEachActiveExtensionAppInTheForeground() {
        // Has no action and only the FOREGROUND extra. The expected result is a single "refresh"
        // request and a foreground notification.
        ExtensionService service = start(new Intent(app, ExtensionService.class).putExtra("FOREGROUND", true)).get();

        assertEquals(Arrays.asList("refresh"), extension.requests);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The request is done and the connection let go; the service stops itself once its timer runs out.
        shadowOf(Looper.getMainLooper()).idleFor(121, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.wakeLock.isHeld());
    }

    @Test
    public void disabledExtensionIsNotRefreshed() {
        // Replaces setUp's enabled set with RSS alone, so the extension is still installed but not
        // active.
        ExtensionRegistry.getInstance(app).setEnabledComponents(new HashSet<>(Arrays.asList(ExtensionComponents.RSS)));
        start(new Intent(app, ExtensionService.class).setAction("com.bridatra.palabre.extra.REFRESH_ACTION"));
        assertTrue(extension.requests.isEmpty());
    }

    @Test
    public void marksReachTheNamedExtension() {
        // The short flattened form is what the service expects in the component extra.
        String component = DigestExtension.COMPONENT.flattenToShortString();
        start(send("com.bridatra.palabre.extra.SEND_READ", component)
                .putStringArrayListExtra("com.bridatra.palabre.extra.EXTRA_LIST_UNIQUE_IDS", new ArrayList<>(Arrays.asList("a1", "a2")))
                .putExtra("com.bridatra.palabre.extra.EXTRA_VALUE", true));
        start(send("com.bridatra.palabre.extra.SEND_SAVED", component)
                .putStringArrayListExtra("com.bridatra.palabre.extra.EXTRA_LIST_UNIQUE_IDS", new ArrayList<>(Arrays.asList("a3")))
                .putExtra("com.bridatra.palabre.extra.EXTRA_VALUE", false));
        start(send("com.bridatra.palabre.extra.SEND_READ_AS_OF", component)
                .putExtra("com.bridatra.palabre.extra.EXTRA_TYPE", "all")
                .putExtra("com.bridatra.palabre.extra.EXTRA_ID", "")
                .putExtra("com.bridatra.palabre.extra.EXTRA_TIMESTAMP", 1234L));
        // Without a component nothing is sent.
        start(send("com.bridatra.palabre.extra.SEND_READ", null));

        // Requests arrive in start order. The start with no component adds nothing, so exactly
        // three entries are recorded.
        assertEquals(Arrays.asList("setRead [a1, a2] true", "setSaved [a3] false", "setReadAsOf all  1234"), extension.requests);
    }

    @Test
    public void extensionsReportTheirAccountThroughTheBinder() throws Exception {
        // Created but never started, so only onBind is exercised.
        ExtensionService service = Robolectric.buildService(ExtensionService.class).create().get();
        // An intent whose action is not BIND_SERVICE gets no binder.
        assertNull(service.onBind(new Intent("other")));
        ExtensionBinder binder = (ExtensionBinder) service.onBind(new Intent("com.bridatra.palabre.extension.action.BIND_SERVICE"));

        // The parcel carries the full flattened name, yet the store is read by the short form.
        // Both forms must therefore resolve to the same component.
        assertTrue(binder.transact(ExtensionBinder.TRANSACTION_SET_ACCOUNT_INFO, account(DigestExtension.COMPONENT.flattenToString()), null, 0));
        assertEquals("http://img.example/me.png", ExtensionAccountStore.getInstance(app).getAccounts()
                .get(DigestExtension.COMPONENT.flattenToShortString()).getAvatarUrl());
        Parcel reply = Parcel.obtain();
        // With a reply parcel, the binder writes the exception into it instead of throwing.
        // readException rethrows it, and reaching the next line means nothing was rejected.
        binder.transact(ExtensionBinder.TRANSACTION_SET_ACCOUNT_INFO, account("org.other/.Spy"), reply, 0);
        try {
            reply.readException();
            throw new AssertionError("an unknown component was taken");
        } catch (SecurityException expected) {
            // The rejected call added no entry; only the known component's account is stored.
            assertEquals(1, ExtensionAccountStore.getInstance(app).getAccounts().size());
        }
    }

    /**
     * Write order is interface token, component, name, email, avatar URL. It must match the order
     * in which ExtensionBinder reads the parcel.
     */
    private static Parcel account(String component) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(ExtensionBinder.DESCRIPTOR);
        data.writeString(component);
        data.writeString("Me");
        data.writeString("me@mail.example");
        data.writeString("http://img.example/me.png");
        return data;
    }
}
