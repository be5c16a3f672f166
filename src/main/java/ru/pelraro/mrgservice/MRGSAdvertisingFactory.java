/*
 * Creates advert objects, registers them in the advertising module singleton and reads back the
 * first one. Both methods only log when the module is not initialised and then carry on, so
 * calling them before init hits a null module instance.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

public class MRGSAdvertisingFactory {
	/**
	 * Creates MRGSAdvertising and registers it in the advertising module.
	 * 
	 * @return MRGSAdvert instance
	 * @see MRGSAdvert
	 */

    public static MRGSAdvert createMRGSAdvertising(boolean isChild) {
        if (!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.createMRGSAdvertising called before init!!!");
        }

        // The last argument is the current list size, which equals the index addAdvertising
        // assigns to this advert, e.g. 0 for the first one.
        MRGSAdvertImpl mrgsAdvert = new MRGSAdvertImpl(
        													MRGService.getAppContext(), 
        													isChild, 
        													true, 
        													MRGSAdvertisingModule.getInstance().getAdvertisingCount());
        
        MRGSAdvertisingModule.getInstance().addAdvertising(mrgsAdvert);
        
        return mrgsAdvert;
    }

    public static MRGSAdvert getMRGSAdvertising() {
        if (!MRGSAdvertisingModule.isInitialized()) {
        	MRGSLog.error("MRGSAdvertisingFactory.getMRGSAdvertising called before init!!!");
        }
		
		// Index 0 is the advert that the module's init creates. If the list is empty, get throws.
		return MRGSAdvertisingModule.getInstance().getAdvertising(0);
		
	}
}
