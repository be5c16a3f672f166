/*
 * Packs one metric into a POST map, nests it under GET with the addMetric action, and queues it on
 * MRGSTransferManager's sending buffer, so nothing is sent directly from here.
 */
package ru.pelraro.mrgservice;

/** Reports a metric (id, value, level, object id) to the SDK's server. */
public final class MRGSMetrics {
    private MRGSMetrics() {}

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MRGSLog.v("MRGSMetrics addMetric " + metricId + " value: " + value + " level: " + level + " object: " + objectId);
        MRGSMap metric = new MRGSMap("id", metricId);
        metric.put("value", value);
        metric.put("level", level);
        metric.put("objectId", objectId);
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "addMetric"));
        request.put("POST", metric);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
