/*
 * Queues request maps on one worker thread, so they are sent one at a time in the order they were
 * added. Each request is POSTed to the host, with its "GET" map in the query string and its "POST"
 * map as a JSON body. The answer's Date header updates the server time in MRGService. Every
 * delegate registered under the request's action is then called on that worker thread, with either
 * the response text or an error map.
 */
package ru.pelraro.mrgservice;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to the SDK's server, one after another: a POST to the host with the GET map in the
 * query and the POST map as a JSON body. The answer goes to the delegates registered for the
 * request's action.
 */
public class MRGSTransferManager {
    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String response, MRGSMap request);

        void uploadFailed(MRGSMap error, String action, MRGSMap request);
    }

    /**
     * The single thread keeps the sending order. Delegates run on this thread, not on the main
     * one.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static final Map<String, List<MRGSTransferManagerDelegate>> delegates = new ConcurrentHashMap<>();

    /**
     * A delegate already in an action's list is not added again; contains compares with equals.
     */
    static void registerDelegate(String action, MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManagerDelegate> list = delegates.get(action);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            delegates.put(action, list);
        }
        if (!list.contains(delegate)) {
            list.add(delegate);
        }
    }

    /**
     * MRGService.service calls this on every start, so delegates from an earlier start must
     * register again.
     */
    static void clearDelegates() {
        delegates.clear();
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    public static void addToSendingBuffer(final MRGSMap request) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                send(request);
            }
        });
    }

    private static void send(MRGSMap request) {
        // A missing or non-map "GET" or "POST" part becomes an empty map. A missing action becomes
        // the string "null", under which no delegates are normally registered.
        MRGSMap get = request.get("GET") instanceof MRGSMap ? (MRGSMap) request.get("GET") : new MRGSMap();
        MRGSMap post = request.get("POST") instanceof MRGSMap ? (MRGSMap) request.get("POST") : new MRGSMap();
        String action = String.valueOf(get.get("action"));
        String url = MRGService.getMRGSHost().getMRGSHost() + "?" + MRGS.formatForHTTP(get, null);
        MRGSLog.v("MRGSTransferManager send " + action);

        MRGSRestClient client = new MRGSRestClient(url);
        client.setBody(MRGSJson.stringWithMap(post).getBytes(StandardCharsets.UTF_8), "application/json");
        String failure;
        try {
            client.Execute(MRGSRestClient.RequestMethod.POST);
            if (client.getDate() > 0) {
                MRGService.instance().setServerTime(client.getDate());
            }
            // failure is null for a 200. For any other code it holds the reason phrase, or for a
            // timeout the exception's message.
            failure = client.getResponseCode() == HttpURLConnection.HTTP_OK ? null : client.getErrorMessage();
        } catch (Throwable e) {
            // Any throwable becomes failure text ("null" when it has no message). The code
            // reported with it is whatever the client recorded, 0 when nothing was read.
            failure = String.valueOf(e.getMessage());
        }

        List<MRGSTransferManagerDelegate> list = delegates.get(action);
        if (failure == null) {
            MRGSLog.v("MRGSTransferManager " + action + " answered: " + client.getResponse());
        } else {
            MRGSLog.error("MRGSTransferManager " + action + " failed: " + client.getResponseCode() + " " + failure);
        }
        // The result is logged even when no delegate listens for this action.
        if (list == null) {
            return;
        }
        for (MRGSTransferManagerDelegate delegate : list) {
            if (failure == null) {
                delegate.uploadFinished(client.getResponse(), request);
            } else {
                // The error map carries the numeric code under "code" and the failure text under
                // "text".
                MRGSMap error = new MRGSMap("code", client.getResponseCode());
                error.put("text", failure);
                delegate.uploadFailed(error, action, request);
            }
        }
    }
}
