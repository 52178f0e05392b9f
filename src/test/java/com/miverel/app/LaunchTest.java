/*
 * Launches SplashActivity and checks that it shows its layout, finishes itself and starts
 * MainActivity. It then opens that same intent as a Page to confirm that every listed plugin is
 * registered on the bridge. It also checks that the WebView uses EncryptedAssetsWebViewClient.
 */
package com.miverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.miverel.app.security.EncryptedAssetsWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The ids as the bridge registers them; getPlugin must return non-null for each one.
     */
    private static final String[] PLUGINS = {
        "AuthPlugin", "AlarmPhoto", "PermissionGate", "ImageSave", "OceanEngine", "VendorPushPlugin", "HeartbeatPlugin"
    };

    @Test
    public void splashShowsItsLayoutAndOpensMainActivityWithEveryPlugin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // ResourceIds must point at the same layout id that the generated R class holds.
        assertEquals(R.layout.activity_splash, ResourceIds.layout.activity_splash);
        assertNotNull(shadowOf(splash).getContentView());
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Page page = Page.open(next);
        StringBuilder loaded = new StringBuilder();
        for (String plugin : PLUGINS) {
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
            loaded.append(' ').append(plugin);
        }
        assertTrue(page.webView.getWebViewClient() instanceof EncryptedAssetsWebViewClient);
        // Prints the plugin ids that were found, as a record in the test output.
        System.out.println("MainActivity is up; the bridge loaded:" + loaded);
    }
}
