/*
 * Holds a single constant: the advertising update timeout, set to 60.
 */
package ru.pelraro.mrgservice;

public class MRGSAdvertisingConsts {

    final public static int ADVERTISING_UPDATE_TIMEOUT = 60;

}
