package com.gardafen.members;

import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import javax.inject.Named;

/**
 * The Android host for every test and the start: Robolectric's, which also starts the manifest's content
 * providers with the app, before its onCreate, as Android does (Robolectric leaves that off unless asked).
 * Named in META-INF/services, where Robolectric looks for its test environment.
 */
public class AndroidHost extends AndroidSandbox.TestEnvironmentSpec {

    public AndroidHost() {
        super(Environment.class);
    }

    public static class Environment extends AndroidTestEnvironment {
        public Environment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] plugins) {
            super(runtimeSdk, compileSdk, shadowProviders, plugins);
            setInstallContentProviders(true);
        }
    }
}
