/*
 * Shows a list of extensions that merges a catalogue fetched through ExtensionApi with the
 * extensions recorded in ExtensionRegistry on this device. onCreate starts the fetch.
 * refreshExtensions rebuilds the whole list and adapter when the fetch succeeds, when the activity
 * resumes, and when a ComponentAddedEvent arrives while the activity is started. The fetched
 * catalogue is kept in the extensions field and reused by every later refresh, so a refresh before
 * the fetch completes shows only registry entries. A successful result from a launched activity
 * starts ExtensionService and closes this screen.
 */
package com.bridatra.palabre.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.ComponentAddedEvent;
import com.bridatra.palabre.core.event.EnabledHolder;
import com.bridatra.palabre.core.palabreapi.ExtensionApi;
import com.bridatra.palabre.core.palabreapi.data.Extension;
import com.bridatra.palabre.core.palabreapi.data.ExtensionResponse;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.service.ExtensionService;
import com.bridatra.palabre.ui.adapter.FeaturedExtensionsAdapter;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeaturedExtensionsActivity extends ThemedActivity {

    private String tag = FeaturedExtensionsActivity.class.getSimpleName();

    private Toolbar toolbar;
    private RecyclerView extensionList;
    /**
     * Catalogue from the last successful fetch; empty until then.
     */
    private List<Extension> extensions = new ArrayList<>();

    /**
     * Matches by comparing each component's flattened string form with cname, as a linear scan
     * over the set.
     */
    private boolean containsComponent(String cname, Set<ComponentName> components) {
        for (ComponentName component : components) {
            if (component.flattenToString().equals(cname)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected TabLayout getTabLayout() {
        return null;
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return null;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return null;
    }

    @Override
    protected ViewPager getViewPager() {
        return null;
    }

    @Override
    protected ThemeStyle getThemeStyle() {
        return ThemeStyle.APP_THEME;
    }

    @Override
    protected FloatingActionButton getFab() {
        return null;
    }

    /**
     * Must run after onCreate has assigned extensionList. Each call builds a fresh adapter rather
     * than updating the previous one.
     */
    public void refreshExtensions() {

        extensionList.setHasFixedSize(true);

        List<ExtensionRegistry.DataStoreItem> items = ExtensionRegistry.getInstance(this).getExtensions();
        Set<ComponentName> enabledComponents = ExtensionRegistry.getInstance(this).getEnabledComponents();

        List<Extension> installedExtensions = new ArrayList<>();
        List<Extension> results = new ArrayList<Extension>();
        // Copies the references, so flags set on these entries below also change the objects held
        // in extensions.
        results.addAll(extensions);

        // Clears installed flags left by a previous refresh before the registry is matched again.
        for (Extension extension : results) {
            extension.setInstalled(false);
        }

        for (ExtensionRegistry.DataStoreItem item : items) {

            boolean found = false;
            for (Extension extension : extensions) {
                if (item.componentName.flattenToString().equals(extension.getCname())) {
                    found = true;
                    extension.setInstalled(true);
                    extension.setIconDrawable(item.icon);
                    extension.setDescription(item.description);
                    // Enabled extensions are collected here and removed after the loop, so they
                    // are not listed.
                    if (containsComponent(extension.getCname(), enabledComponents)) {
                        installedExtensions.add(extension);
                    }
                    break;
                }
            }

            // Did not find a matching extension
            if (!found && !containsComponent(item.componentName.flattenToString(), enabledComponents)) {
                // Entry for an installed extension missing from the fetched list
                Extension extension = new Extension();
                extension.setCname(item.componentName.flattenToString());
                extension.setTitle(item.title);
                extension.setDescription(item.description);
                extension.setPname(null);
                extension.setInstalled(true);
                extension.setIconDrawable(item.icon);

                results.add(extension);
            }
        }

        // After this, the list holds installed-but-not-enabled and not-installed extensions.
        results.removeAll(installedExtensions);

        // Sort extensions
        Collections.sort(results, new Comparator<Extension>() {
            @Override
            public int compare(Extension lhs, Extension rhs) {
                if (lhs.isInstalled() && rhs.isInstalled()) {
                    // Feedly first, RSS second, all others after them
                    int left = 0;
                    int right = 0;
                    if (rhs.getCname().equals(ExtensionComponents.FEEDLY.flattenToString())) {
                        left = 2;
                    }
                    if (rhs.getCname().equals(ExtensionComponents.RSS.flattenToString())) {
                        left = 1;
                    }
                    if (lhs.getCname().equals(ExtensionComponents.FEEDLY.flattenToString())) {
                        right = 2;
                    }
                    if (lhs.getCname().equals(ExtensionComponents.RSS.flattenToString())) {
                        right = 1;
                    }

                    return left - right;
                }

                if (lhs.isInstalled()) return -1;
                if (rhs.isInstalled()) return 1;

                return 0;
            }
        });

        // The top header is marked installed so the scan below does not treat it as the first
        // not-installed row.
        Extension installed = new Extension();
        installed.setTitle(getString(R.string.installed));
        installed.setHeader(true);
        installed.setTitle(getString(R.string.available_extensions));
        installed.setInstalled(true);

        results.add(0, installed);

        // Inserts the featured header just before the first not-installed row. Example: [header, A
        // installed, B not installed] becomes [header, A, featured, B]. If every row is installed,
        // no featured header is added.
        for (int i = 0; i < results.size(); ++i) {
            if (!results.get(i).isInstalled()) {
                Extension featured = new Extension();
                featured.setTitle(getString(R.string.featured_extensions));
                featured.setDescription(getString(R.string.featured_extensions_description));
                featured.setHeader(true);
                featured.setInstalled(false);
                results.add(i, featured);
                // Required: the insert shifts that row to i + 1, where it is still not installed,
                // so without the break the loop would keep inserting headers.
                break;
            }
        }

        FeaturedExtensionsAdapter adapter = new FeaturedExtensionsAdapter(this, results, getSupportFragmentManager());
        extensionList.setAdapter(adapter);
        extensionList.setMinimumHeight(ViewUtils.getScreenHeight(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AppLog.debug(tag, "Extension result code = " + resultCode);

        // Only RESULT_OK acts, and the request code is not checked, so any activity launched from
        // here that returns OK triggers this.
        if (resultCode == RESULT_OK) {

            // Start the service
            startService(new Intent(this, ExtensionService.class));

            // Finish the activity
            finish();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_featured_extensions);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(ViewUtils.dpToPx(this, 5));
        }

        // Callers can pass the boolean extra "hide_toolbar" to hide the toolbar; the action bar is
        // still set up below.
        if (getIntent().getBooleanExtra("hide_toolbar", false)) {
            toolbar.setVisibility(View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        extensionList = (RecyclerView) findViewById(R.id.extension_list);
        extensionList.setLayoutManager(new LinearLayoutManager(getLayoutInflater().getContext()));

        // Fetch all extensions
        ExtensionApi.fetchExtension(new Callback<ExtensionResponse>() {

            @Override
            public void onResponse(Call<ExtensionResponse> call, Response<ExtensionResponse> response) {
                if (!response.isSuccessful()) {
                    return;
                }

                ExtensionResponse extensionResponse = response.body();
                for (Extension extension : extensionResponse.getExtensions()) {
                }
                extensions = extensionResponse.getExtensions();
                refreshExtensions();
            }

            @Override
            public void onFailure(Call<ExtensionResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Delivered on the main thread, which refreshExtensions needs because it touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComponentAddedEvent componentAddedEvent) {
        refreshExtensions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sticky EnabledHolder events tell subscribers whether this screen is in the foreground: false
     * on pause, true on resume.
     */
    @Override
    protected void onPause() {
        EventBus.getDefault().postSticky(new EnabledHolder(false));
        super.onPause();
    }

    @Override
    protected void onResume() {
        EventBus.getDefault().postSticky(new EnabledHolder(true));
        refreshExtensions();
        super.onResume();
    }

    /**
     * Registered in onStart and unregistered in onStop, so component events arrive only while the
     * activity is started.
     */
    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
