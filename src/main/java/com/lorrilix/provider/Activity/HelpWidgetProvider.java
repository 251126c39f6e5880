/*
 * Builds a home-screen widget that shows whether the user is online or offline, offers a toggle
 * button, and can show a static map image of the stored location. Both onUpdate and the success
 * path of callStatusApi queue updateWidgetView on one background executor, so rebuilds run one at
 * a time and off the main thread. updateWidgetView reads the status and coordinates through
 * SharedHelper. It downloads a new map only when ten days have passed since the last saved map
 * and, if a saved map position exists, the device has moved at least 3000 metres. After a
 * successful download it saves the new position and time, and those saved values decide the next
 * refresh. callStatusApi posts the new status, stores it once the server accepts it, and then
 * rebuilds every instance of this widget.
 */
package com.lorrilix.provider.Activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrilix.provider.Helper.SharedHelper;
import com.lorrilix.provider.Helper.URLHelper;
import com.lorrilix.provider.Helper.XuberApplication;
import com.lorrilix.provider.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpWidgetProvider extends AppWidgetProvider {

    /**
     * Set as the action on the button's broadcast intent so the receiver can tell a toggle click
     * apart from other broadcasts.
     */
    public static final String ACTION_TOGGLE_STATUS = "com.lorrilix.ACTION_TOGGLE_STATUS";

    // Updates download the map, which Android forbids on the main thread; they run here in turn.
    static final Executor UPDATE_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Each widget id gets its own task. The executor has a single worker thread, so tasks
            // run in the order they were submitted and never overlap on the shared map keys.
            UPDATE_EXECUTOR.execute(() -> updateWidgetView(context, appWidgetManager, appWidgetId));
        }
    }

    public static void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Carregar Status e Texto
        String status = SharedHelper.getKey(context, "status");
        // Only "active", in any letter case, counts as online. A null status or any other value
        // shows the offline state.
        boolean isOnline = "active".equalsIgnoreCase(status);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_lorrilix);
        // The label describes what a click will do, so an online user sees the offer to go
        // offline.
        views.setTextViewText(R.id.widget_button, isOnline ? "FICAR OFFLINE" : "FICAR ONLINE");
        views.setTextViewText(R.id.widget_status_text, isOnline ? "🟢 Você está ONLINE" : "🔴 Você está OFFLINE");

        // Cores do Botão
        if (isOnline) {
            views.setInt(R.id.widget_button, "setBackgroundColor", Color.RED);
            views.setTextColor(R.id.widget_button, Color.WHITE);
        } else {
            views.setInt(R.id.widget_button, "setBackgroundColor", Color.GREEN);
            views.setTextColor(R.id.widget_button, Color.BLACK);
        }

        // Clique do Botão
        Intent intent = new Intent(context, WidgetActionReceiver.class);
        intent.setAction(ACTION_TOGGLE_STATUS);
        // Request code 0 with the same action gives every widget the same PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes that existing intent instead of creating another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

        // Mapa
        try {
            String latStr = SharedHelper.getKeyByFloat(context, "latitude");
            String lngStr = SharedHelper.getKeyByFloat(context, "longitude");

            // If either coordinate is missing or empty, the map block is skipped, and the widget
            // gets only its text and button this round.
            if (latStr != null && lngStr != null && !latStr.isEmpty() && !lngStr.isEmpty()) {
                double currentLat = Double.parseDouble(latStr);
                double currentLng = Double.parseDouble(lngStr);

                // Recuperar último mapa e tempo salvo
                String lastLatStr = SharedHelper.getKey(context, "last_map_lat");
                String lastLngStr = SharedHelper.getKey(context, "last_map_lng");
                // The default of 0 makes the elapsed time huge when nothing has been saved yet, so
                // the time rule passes on the first run.
                long lastUpdateTime = SharedHelper.getKeyByLong(context, "last_map_timestamp", 0);

                boolean hasEnoughTimePassed = true;
                boolean hasMovedEnough = true;

                // Regra A: Tempo (10 dias)
                long currentTime = System.currentTimeMillis();
                // For example, a map saved 9 days ago gives 777,600,000 ms elapsed. That is below
                // 864,000,000 ms (10 days), so no download happens.
                if ((currentTime - lastUpdateTime) < TimeUnit.DAYS.toMillis(10)) {
                    hasEnoughTimePassed = false;
                }

                // Se já existe um registro anterior de mapa
                if (lastLatStr != null && lastLngStr != null && !lastLatStr.isEmpty() && !lastLngStr.isEmpty()) {

                    // A value that cannot be parsed throws NumberFormatException. The outer catch
                    // logs it, and the text and button are still pushed.
                    double lastLat = Double.parseDouble(lastLatStr);
                    double lastLng = Double.parseDouble(lastLngStr);

                    // Regra B: Distância (3000 metros)
                    float[] results = new float[1];
                    // distanceBetween writes the distance in metres into results[0].
                    Location.distanceBetween(currentLat, currentLng, lastLat, lastLng, results);
                    float distanceInMeters = results[0];

                    // For example, 2,500 m blocks the download, while 3,000 m or more lets it
                    // through.
                    if (distanceInMeters < 3000) { // Mínimo 3000 metros
                        hasMovedEnough = false;
                    }

                    Log.d("HelpWidget", "Distância calculada: " + distanceInMeters + "m");
                }

                // DECISÃO FINAL: Só carrega se o tempo passou E ele se moveu pelo menos 3000m
                // (sem registro anterior, apenas o tempo é verificado)
                if (hasEnoughTimePassed && hasMovedEnough) {

                    String iconUrl = "https://cdn.example/marker.png";

                    // The icon URL is percent-encoded so its ':' and '/' characters don't break
                    // the outer query string.
                    String encodedIcon = Uri.encode(iconUrl);

                    // "center=" is appended directly to STATIC_MAP_API, so that constant must
                    // already end in a query separator. In the markers value, the '|' separates
                    // the icon style from the marker position.
                    String mapUrl = URLHelper.STATIC_MAP_API
                            + "center=" + currentLat + "," + currentLng
                            + "&zoom=15"
                            + "&size=400x300"
                            + "&maptype=roadmap"
                            + "&markers=icon:" + encodedIcon + "|" + currentLat + "," + currentLng
                            + "&key=YOUR_GOOGLE_MAPS_API_KEY";
                    // This is a blocking network read, which is why callers must go through
                    // UPDATE_EXECUTOR. If it throws, the prefs writes below are skipped, so the
                    // next update tries again.
                    try (java.io.InputStream in = new java.net.URL(mapUrl).openStream()) {
                        Bitmap map = BitmapFactory.decodeStream(in);
                        views.setImageViewBitmap(R.id.widget_background_image, map);
                        
                        // ATUALIZA AS SHARED PREFS SE O MAPA FOI MOSTRADO
                        SharedHelper.putKey(context, "last_map_lat", latStr);
                        SharedHelper.putKey(context, "last_map_lng", lngStr);
                        // The timestamp is the time captured before the download started, not the
                        // time it finished.
                        SharedHelper.putKey(context, "last_map_timestamp", currentTime);
                        
                        Log.d("HelpWidget", "Mapa atualizado: " + currentLat + "," + currentLng);
                    }

                } else {
                    Log.d("HelpWidget", "Sem atualização: tempo não atingido ou movimento < 3000m.");
                    // Nenhuma imagem de mapa é definida nesta atualização
                }
            }
        } catch (Exception e) {
            // Any failure in the map block is only logged. The status text and button set above
            // are still applied below.
            Log.e("HelpWidget", "Erro ao carregar mapa: " + e.getMessage());
        }

        // This pushes all the view changes gathered so far in a single call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public static void callStatusApi(Context context, String newStatus) {
        try {
            JSONObject object = new JSONObject();
            object.put("service_status", newStatus);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URLHelper.UPDATE_AVAILABILITY_API, object,
                    response -> {
                        // The local status changes only after the server accepts the request. On
                        // error, both the stored status and the widgets stay as they were.
                        SharedHelper.putKey(context, "status", newStatus);
                        // Notifica todos os widgets
                        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                        ComponentName cn = new ComponentName(context, HelpWidgetProvider.class);
                        // These ids cover every placed instance of this provider, not just the
                        // widget that was clicked.
                        int[] ids = mgr.getAppWidgetIds(cn);
                        for (int appWidgetId : ids) UPDATE_EXECUTOR.execute(() -> updateWidgetView(context, mgr, appWidgetId));
                        Log.i("HelpWidget", "Status atualizado com sucesso para: " + newStatus);
                    },
                    error -> Log.e("HelpWidget", "Erro ao atualizar status: " + error.toString())
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-Requested-With", "XMLHttpRequest");
                    // Volley asks for the headers when the request is sent, so the token is read
                    // at that moment, not when the request is built.
                    headers.put("Authorization", "Bearer " + SharedHelper.getKey(context, "access_token"));
                    return headers;
                }
            };

            // The request runs asynchronously, so this method returns before the status changes.
            XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
