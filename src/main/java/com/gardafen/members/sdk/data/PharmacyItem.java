package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

/**
 * A pharmacy as the pharmacy lists and map show it: name, address (its parts, the raw text and the
 * text shown), phone and fax, the ids sent back when it is chosen, its badges (24 hours, mail
 * order, branded), distance, coordinates (-1 when unknown) and its map marker. rawData is the JSON
 * it was read from.
 */
public final class PharmacyItem {
	public String addressLine1 = "";
	public String addressLine2 = "";
	public final SpannableStringBuilder addressString = new SpannableStringBuilder();
	public String addressStringRaw = "";
	public String city = "";
	public String distance = "";
	public String erxVendorCode = "";
	public String erxVendorId = "";
	public String formattedFaxNumber = "";
	public String formattedPhoneNumber = "";
	public boolean is24hr;
	public String is24hrLabel = "";
	public String isBranded = "";
	public boolean isMailOrder;
	public double lat = -1.0;
	public double lng = -1.0;
	public Marker marker;
	public String pharmacy_id = "";
	public String primaryPhone = "";
	public JSONObject rawData;
	public String state = "";
	public String storeName = "";
	public String zip = "";
}
