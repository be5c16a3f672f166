package ru.pelraro.mrgservice;

/** A request to the SDK's server: its GET and POST parameters and the local sending parameters. */
public class MRGSRequest {
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        request.put("SENDING_PARAMS", mSendingParams);
        return request;
    }
}
