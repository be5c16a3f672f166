/*
 * Buffers purchase log lines in one shared list and, on failure, sends them together with the
 * error text as one server request, emptying the buffer.
 */
package ru.pelraro.mrgservice;

/** The log of a purchase, sent to the server ("BankPayLog") when the purchase fails. */
final class MRGSPayLog {
    static final String ACTION = "BankPayLog";
    private static final MRGSPayLog instance = new MRGSPayLog();
    private final MRGSList lines = new MRGSList();

    static MRGSPayLog instance() {
        return instance;
    }

    static void log(String tag, String msg) {
        MRGSLog.v(tag + ": " + msg);
        // Locks the same list that sendToServer and clear lock, so a line added from another
        // thread is never lost between the copy and the clear.
        synchronized (instance.lines) {
            instance.lines.add(tag + ": " + msg);
        }
    }

    static void log(String tag, String msg, MRGSPurchaseItem item) {
        log(tag, item == null ? msg : msg + " [" + item.getSku() + "]");
    }

    void sendToServer(String errorText) {
        MRGSList log = new MRGSList();
        synchronized (lines) {
            // The copy and the clear happen under one lock, so lines logged after this point go to
            // the next report instead of being dropped.
            log.addAll(lines);
            lines.clear();
        }
        MRGSMap post = new MRGSMap("error", errorText).addObject("log", log);
        post.put("platform", "Android");
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION));
        request.put("POST", post);
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
