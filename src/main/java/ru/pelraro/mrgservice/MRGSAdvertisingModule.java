/*
 * Advertising module that registers itself as the static singleton during init, creates the first
 * advert and subscribes to two transfer-manager actions. Server answers for those actions are
 * parsed and routed to one advert, chosen by an index in the sending params or defaulting to the
 * first. Failed uploads are logged and then go down the same path with no response text. The
 * lifecycle hooks do nothing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

class MRGSAdvertisingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * A list position is the index that callers send back as advertisingid.
     */
    private ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<MRGSAdvertImpl>();

	//
	// MRGSModule
	//

    @Override
    public void onStart(Activity activity) {}

    @Override
    public void onStop(Activity activity) {}

    @Override
    public void onAppStart(Activity activity) {}

    @Override
    public void onAppStop(Activity activity) {}

	// module constants

    @Override
    public String getVersion() {
        return MRGSAdvertisingVersion.FRAMEWORK_VERSION;
    }
    
    @Override
    public String getVersionString() {
    	return getVersion() + ":" + getBuild();
    }
    
    @Override
    public String getBuild() {
        return MRGSAdvertisingVersion.FRAMEWORK_BUILD;
    }
    
    @Override
    public String getName() {
        return "MRGSAdvertisingModule";
    }
    
    // init
    
    @Override
    public boolean init(final MRGService service, Bundle module_params, Bundle sdk_bundles) {
        // self has to be set before the factory call. Otherwise isInitialized would report false
        // and getInstance would be null when the first advert registers itself at index 0.
        self = this;
        
        MRGSIntegrationCheck.getInstance().advertisingEnabled();
        
        MRGSAdvertisingFactory.createMRGSAdvertising(false);
        
  		//
  		// Transfer manager
  		//
        
        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);
        
        return true;
    }
    
    @Override
    public void uploadFinished(String responseJson, MRGSMap sendingParams) {
        MRGSMap answer = MRGSJson.mapWithString(responseJson);
        if (answer == null) {
            // a broken answer ends in "failed" below
            answer = new MRGSMap();
        }
        
        if (_mrgsAdverts.size() > 0) {
        	MRGSAdvertImpl mrgsAdvert = _mrgsAdverts.get(0);
        	
        	// Only an Integer below the list size switches adverts. For example, 1 with two
        	// adverts picks the second, while 5, a string or a missing value keeps the first.
        	Object advIdentifier = sendingParams.getFromPath("SENDING_PARAMS", "advertisingid");
        	if (advIdentifier != null) {
        		if (advIdentifier instanceof Integer) {
        			int advIdentifierInt = (Integer) advIdentifier;
        			if (advIdentifierInt < _mrgsAdverts.size()) {
        				mrgsAdvert = _mrgsAdverts.get(advIdentifierInt);
        			}
        		}
        	}
        	
        	// isRoller is true only when response_type is present and equals "roller". An absent
        	// key gives false.
        	boolean isRoller = answer.containsKey("response_type") ? answer.get("response_type").equals("roller") : false;

        	Object response = answer.get("response");
        	// no campaign in the answer reaches the advert as null and ends in "failed"
        	mrgsAdvert.processContentCheck(
        					response instanceof MRGSMap ? (MRGSMap) response : null, 
        					isRoller);
        }
    }

    @Override
    public void uploadFailed(MRGSMap error,
    		final String action, MRGSMap sendingParams) {
        MRGSLog.error("MRGSAdvertising " + action + " failed: " + error);
        // Reuses uploadFinished with a null answer so the advert is chosen from sendingParams in
        // the same way as for a success.
        uploadFinished(null, sendingParams);
    }
    
	//
	// Internal data
	//

    static private MRGSAdvertisingModule self;
    
    static MRGSAdvertisingModule getInstance() {
        return self;
    }
    
    static boolean isInitialized() {
        return self != null;
    }
    
    /**
     * Returns the new advert's index, always the last position, e.g. 0 after the first add.
     */
    int addAdvertising(MRGSAdvertImpl advertising) {
    	_mrgsAdverts.add(advertising);
    	return _mrgsAdverts.size() - 1;
    }
    
    MRGSAdvertImpl getAdvertising(int position) {
    	return _mrgsAdverts.get(position);
    }
    
    int getAdvertisingCount() {
    	return _mrgsAdverts.size();
    }
}
