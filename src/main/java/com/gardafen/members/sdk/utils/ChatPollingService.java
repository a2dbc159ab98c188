/*
 * Runs a chat polling loop on its own thread inside a Service. The loop posts the configured poll
 * action to the server again and again and hands each successful response to the static
 * ConsultHost on the main thread. onStartCommand must run first, because it reads the intervals
 * and the action from a JSON intent extra and starts the thread. The loop times how long the
 * device has been offline and how long the server has failed or answered with no fields; when
 * either passes its timeout, it tells the host and stops the service. It also stops when SdkCore
 * is not set up, when the host is gone, or when a response carries a chatPollingStop action.
 */
package com.gardafen.members.sdk.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;

import app.api.ApiClient;
import app.api.ApiManager;
import app.screens.ConsultHost;
import app.ui.TdLog;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatPollingService extends Service {
    /**
     * Set by other code; the loop exits when it is null. Each pass copies it into a local, so
     * posted callbacks reach the same host the request was made for.
     */
    public static ConsultHost host;

    private Thread pollThread;
    /**
     * Volatile because onDestroy clears it on the main thread while the poll thread reads it.
     */
    private volatile boolean running = true;
    /**
     * The start times stay -1 while no outage is being timed; elapsedNoResponse stays -1 until the
     * first empty or failed response.
     */
    private long noConnectionStart = -1;
    private long noResponseStart = -1;
    private long elapsedNoResponse = -1;
    /**
     * All three intervals are in seconds and are multiplied by 1000 where they are compared with
     * millisecond times.
     */
    private int waitSeconds;
    private int noConnectionTimeout;
    private int noResponseTimeout;
    private Action pollAction;

    public static String chatPollingExtra = "intent_chat_polling_service";

    public ChatPollingService() {
        // The thread is only created here; onStartCommand starts it.
        pollThread = ThreadUtils.Companion.newThread(this::pollLoop, "chatPolling");
    }

    private void pollLoop() {
        while (running) {
            if (SdkCore.analytics == null) {
                stopSelf();
                return;
            }
            if (SdkCore.lastTrackedName == null) {
                running = false;
                stopSelf();
                return;
            }
            if (SdkCore.httpClient == null) {
                running = false;
                stopSelf();
                return;
            }

            if (host == null) {
                running = false;
                stopSelf();
                return;
            }

            // check connection
            boolean hasConnection = FieldUtils.isNetworkAvailable(getApplicationContext());
            // Uses the offline start recorded on earlier passes, because this check runs before a
            // restored connection resets it. With the default 15 s wait and 180 s timeout, the
            // first offline pass records the time and the check passes after about 13 sleeps (195
            // s).
            if (noConnectionStart != -1 && System.currentTimeMillis() - noConnectionStart > noConnectionTimeout * 1000) {
                final ConsultHost currentHost = host;
                if (currentHost != null) {
                    currentHost.mainActivity.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            currentHost.onNoConnectionTimeout();
                        }
                    });
                }
                running = false;
                stopSelf();
                return;
            }
            if (!hasConnection) {
                if (noConnectionStart == -1) {
                    noConnectionStart = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(waitSeconds * 1000);
                } catch (Exception e) {
                }
                continue;
            } else {
                noConnectionStart = -1;
            }

            long start = System.currentTimeMillis();

            // perform api request
            if (pollAction == null) {
                continue;
            }

            // build api params from action data
            HashMap<String, Object> params = new HashMap<>();
            try {
                // If converting the action data fails, the request is sent with empty params and
                // the loop keeps going.
                params.putAll(JsonLists.toMap(pollAction.data));
            } catch (Exception e) {
            }
            TdLog.infoChunked(this, " sending poll request with params: " + params);
            Pair pair = SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, pollAction.value, params, false);
            TdLog.infoChunked(this, pair.first + " response time: " + (System.currentTimeMillis() - start));
            // onDestroy may clear running during the blocking call; the response is then dropped
            // without notifying the host.
            if (!running) {
                TdLog.warn(this, "shouldRun=false, exiting! ");
                return;
            }

            final ConsultHost currentHost = host;
            if (currentHost == null) {
                continue;
            }
            if ((boolean) pair.first) {
                // success
                ApiManager apiManager = new ApiManager(currentHost.mainActivity, (JSONObject) pair.second);

                // A stop action only clears running and requests the stop. The rest of this pass
                // still delivers the response to the host before the loop ends.
                for (Action action : apiManager.actions) {
                    if (action.type.equals("chatPollingStop")) {
                        running = false;
                        stopSelf();
                    }
                }

                TdLog.infoChunked(this, " response success, received " + apiManager.fields.size() + " fields");
                // Any field resets the no-response timer. An empty success starts or extends the
                // timer without sleeping, so the next poll follows at once.
                if (apiManager.fields.size() > 0) {
                    noResponseStart = -1;
                    elapsedNoResponse = -1;
                } else {
                    if (noResponseStart == -1) {
                        noResponseStart = System.currentTimeMillis();
                    }
                    elapsedNoResponse = System.currentTimeMillis() - noResponseStart;
                }
                if (currentHost != null) {
                    currentHost.mainActivity.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            currentHost.onPollResponse(apiManager);
                        }
                    });
                }
            } else {
                // failure: wait and retry
                TdLog.error(this, " response FAILED: " + pair.second);
                // A failed call starts the same timer as an empty answer and waits waitSeconds
                // before retrying. With the defaults of 15 s and 300 s, repeated failures reach
                // the timeout after about 20 retries.
                if (noResponseStart == -1) {
                    noResponseStart = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(waitSeconds * 1000);
                } catch (Exception e) {
                }
                elapsedNoResponse = System.currentTimeMillis() - noResponseStart;
            }
            TdLog.infoChunked(this, " elapsedNoResponse: " + elapsedNoResponse);
            if (elapsedNoResponse != -1 && elapsedNoResponse > noResponseTimeout * 1000) {
                // no more response
                if (currentHost != null) {
                    currentHost.mainActivity.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            currentHost.onNoResponseTimeout();
                        }
                    });
                }
                running = false;
                stopSelf();
                return;
            }
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TdLog.infoChunked(this, " chat polling service stopped");
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        String rawJson = intent != null ? intent.getStringExtra(chatPollingExtra) : null;
        JSONObject json = null;
        try {
            if (rawJson != null) {
                json = new JSONObject(rawJson);
            }
        } catch (JSONException e) {
        }
        // Returns START_NOT_STICKY when the extra is missing or is not valid JSON, so the system
        // does not recreate the service for a broken start; otherwise defaults fill any missing
        // interval.
        if (json == null) {
            return START_NOT_STICKY;
        }
        waitSeconds = json.optInt("interval_no_connection_wait", 15);
        noResponseTimeout = json.optInt("interval_no_response_timeout", 5 * 60);
        noConnectionTimeout = json.optInt("interval_no_connection_timeout", 3 * 60);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the service runs in the foreground under notification id 3,
            // showing the chat-in-progress text.
            startForeground(3, FieldUtils.createNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION", json.optString("notification_chat_in_progress", null)));
        }

        pollAction = ActionJsonUtils.parseAction(json.optJSONObject("action"));
        TdLog.infoChunked(this, " chat polling service started, action: " + pollAction);

        // A repeated start command updates the intervals and the action that the loop reads, but
        // the thread itself can be started only once.
        try {
            pollThread.start();
        } catch (IllegalThreadStateException e) {
            TdLog.error(this, " worker thread already started. ");
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
