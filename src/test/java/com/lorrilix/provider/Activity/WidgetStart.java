/*
 * Runs the widget end to end against the local server. It seeds a token and a position, adds one
 * widget and prints its status text, its button label and whether a map image is set. It then taps
 * the button and prints again once the label reads "FICAR OFFLINE", the label of the online state.
 * With no stored status, the tap asks for "active".
 */
package com.lorrilix.provider.Activity;

import static com.lorrilix.provider.Activity.HelpWidgetProviderTest.*;

import android.widget.ImageView;

import com.lorrilix.provider.Helper.SharedHelper;
import com.lorrilix.provider.R;

import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import stubs.ProviderStandIn;

/** The start: Robolectric, as the launcher, adds the widget; its button is tapped. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {

    @Test
    public void start() throws Exception {
        try (MockWebServer server = ProviderStandIn.start(PORT)) {
            // As the app's sign-in and location parts do.
            SharedHelper.putKey(RuntimeEnvironment.getApplication(), "access_token", "provider-token");
            storePosition(-23.55f);
            int widget = addWidget();
            print(widget);
            view(widget, R.id.widget_button).performClick();
            // The label changes only after Volley's response is handled on the main looper, which
            // waitFor keeps running.
            waitFor(() -> text(widget, R.id.widget_button).equals("FICAR OFFLINE"));
            print(widget);
        }
    }

    /**
     * "map shown" is true when the background ImageView holds any drawable.
     */
    private static void print(int widget) {
        System.out.println(text(widget, R.id.widget_status_text) + " [" + text(widget, R.id.widget_button) + "] map shown: "
                + (((ImageView) view(widget, R.id.widget_background_image)).getDrawable() != null));
    }
}
