/*
 * Drives the home-screen widget under Robolectric. Widgets are created through the shadow
 * AppWidgetManager, and state is seeded in the same private "Cache" preferences that SharedHelper
 * uses. The server from stubs answers on PORT. Each read of a widget view first drains
 * HelpWidgetProvider.UPDATE_EXECUTOR, while waitFor pumps the main looper, where Volley delivers
 * responses; after a tap, a test must therefore wait with waitFor before checking the status. The
 * helpers are static so that WidgetStart can reuse them.
 */
package com.lorrilix.provider.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.lorrilix.provider.Helper.SharedHelper;
import com.lorrilix.provider.Helper.URLHelper;
import com.lorrilix.provider.R;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import stubs.ProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class HelpWidgetProviderTest {

    /**
     * The port is taken from the availability URL, so the local server listens where requests go;
     * with the default base URL this is 18089.
     */
    static final int PORT = URI.create(URLHelper.UPDATE_AVAILABILITY_API).getPort();
    private final Application app = RuntimeEnvironment.getApplication();

    static int addWidget() {
        // Returns the new widget id, which the other helpers take.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(HelpWidgetProvider.class, R.layout.widget_lorrilix);
    }

    static <T extends View> T view(int widget, int view) {
        // Drains the update executor first, so the view read reflects every update queued before
        // this call.
        awaitUpdates();
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget).findViewById(view);
    }

    static String text(int widget, int view) {
        return HelpWidgetProviderTest.<TextView>view(widget, view).getText().toString();
    }

    static void storePosition(float latitude) {
        // Stores both coordinates as floats. Only latitude varies and longitude stays at -46.63,
        // so distances in these tests come from latitude alone: 0.01° is about 1.1 km.
        RuntimeEnvironment.getApplication().getSharedPreferences("Cache", Context.MODE_PRIVATE).edit().putFloat("latitude", latitude).putFloat("longitude", -46.63f).apply();
    }

    static void awaitUpdates() {
        // Runs an empty task on the provider's executor and blocks until that task has run.
        CompletableFuture.runAsync(() -> {}, HelpWidgetProvider.UPDATE_EXECUTOR).join();
    }

    /** Runs the main looper, where Volley answers, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds, failing with "timed out" after that; each pass
        // runs pending main-looper work, so Volley callbacks can fire.
        for (long deadline = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean logged(String start) {
        // Searches the log lines Robolectric captured under the tag HelpWidget.
        return ShadowLog.getLogsForTag("HelpWidget").stream().anyMatch(log -> log.msg.startsWith(start));
    }

    private static void assertOnline(int widget, boolean online) {
        assertEquals(online ? "🟢 Você está ONLINE" : "🔴 Você está OFFLINE", text(widget, R.id.widget_status_text));
        TextView button = view(widget, R.id.widget_button);
        assertEquals(online ? "FICAR OFFLINE" : "FICAR ONLINE", button.getText().toString());
        // The cast fails the test if the button background is no longer a plain ColorDrawable.
        assertEquals(online ? Color.RED : Color.GREEN, ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(online ? Color.WHITE : Color.BLACK, button.getCurrentTextColor());
    }

    @Test
    public void showsTheStoredStatusEvenWhenTheMapFails() {
        // No status is stored yet, so the widget shows offline.
        assertOnline(addWidget(), false);
        // The test expects an upper-case "ACTIVE" to count as online.
        SharedHelper.putKey(app, "status", "ACTIVE");
        storePosition(-23.55f); // and no server answers
        assertOnline(addWidget(), true);
        assertTrue(logged("Erro ao carregar mapa"));
        // After the failed map load, the timestamp still reads 0, the default passed here.
        assertEquals(0, SharedHelper.getKeyByLong(app, "last_map_timestamp", 0));
    }

    @Test
    public void tapTogglesTheStatusOnTheServerAndEveryWidget() throws Exception {
        // The server runs on PORT for the whole try block and is closed when it ends. A tap on
        // either widget must change what both widgets show.
        try (MockWebServer server = ProviderStandIn.start(PORT)) {
            SharedHelper.putKey(app, "status", "offline");
            SharedHelper.putKey(app, "access_token", "token-1");
            int first = addWidget(), second = addWidget();
            view(first, R.id.widget_button).performClick();
            // The tap only starts a request; the new status appears once its response is handled
            // on the main looper, which waitFor runs.
            waitFor(() -> "active".equals(SharedHelper.getKey(app, "status")));
            assertOnline(first, true);
            assertOnline(second, true);
            view(second, R.id.widget_button).performClick();
            waitFor(() -> "offline".equals(SharedHelper.getKey(app, "status")));
            assertOnline(first, false);

            // Without a token the server refuses: the status and the widgets stay as they were.
            SharedHelper.putKey(app, "access_token", "");
            // The server answers 401 to an empty token, so only the error log marks the finished
            // call.
            view(first, R.id.widget_button).performClick();
            waitFor(() -> logged("Erro ao atualizar status"));
            assertEquals("offline", SharedHelper.getKey(app, "status"));
            assertOnline(second, false);
        }
    }

    @Test
    public void loadsTheMapOnlyAfterTenDaysAndThreeKilometres() throws Exception {
        try (MockWebServer server = ProviderStandIn.start(PORT)) {
            storePosition(-23.55f);
            int widget = addWidget();
            // The first update with a stored position fetches the map and sets it as a bitmap.
            assertTrue(HelpWidgetProviderTest.<ImageView>view(widget, R.id.widget_background_image).getDrawable() instanceof BitmapDrawable);

            // These latitudes differ from -23.55 by 0.05° and 0.01°, about 5.5 km and 1.1 km at
            // roughly 111 km per degree, so only the last call meets both limits.
            assertMapLoads(widget, false, 9, -23.60f); // 5.5 km away, but within 10 days
            assertMapLoads(widget, false, 11, -23.56f); // after 10 days, but 1.1 km away
            assertMapLoads(widget, true, 11, -23.60f);
        }
    }

    private void assertMapLoads(int widget, boolean loads, int daysAgo, float latitude) {
        // Backdates the last map time; for example, daysAgo 11 puts it eleven days before now.
        long last = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo);
        SharedHelper.putKey(app, "last_map_timestamp", last);
        storePosition(latitude);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, app, HelpWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        // Idling the main looper delivers the broadcast to the provider; awaitUpdates then
        // finishes any work the update handed to UPDATE_EXECUTOR.
        shadowOf(Looper.getMainLooper()).idle();
        awaitUpdates();
        // A load is detected by the stored timestamp having moved off the backdated value.
        assertEquals(loads, SharedHelper.getKeyByLong(app, "last_map_timestamp", 0) != last);
    }
}
