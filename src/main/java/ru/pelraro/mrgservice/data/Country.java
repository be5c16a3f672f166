/*
 * Holds a country and region pair read from an MRGSMap, with a readable toString for logging.
 */
package ru.pelraro.mrgservice.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Country {
	private static final String COUNTRY_KEY = "country";
	private static final String REGION_KEY = "region";

	public String country;
	public String region;

	/**
	 * Reads the country and region keys as Strings. A missing key leaves its field null, and a
	 * non-String value throws ClassCastException at the cast.
	 */
	public static Country fromMap(@NonNull MRGSMap map) {
		Country country = new Country();
		country.country = (String) map.get(COUNTRY_KEY);
		country.region = (String) map.get(REGION_KEY);
		return country;
	}

	@Override
	@NonNull
	public String toString() {
		return "Country{" +
			"country='" + country + '\'' +
			", region='" + region + '\'' +
			'}';
	}
}
