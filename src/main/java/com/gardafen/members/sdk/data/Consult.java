/*
 * ActiveAndroid model for a row in "consults" in which only consultId, methodRaw and statusRaw are
 * columns. The diagnosis text, names, date, excuse flag, raw JSON and prescription live only in
 * memory and start empty, false or null.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import com.activeandroid.Model;

import org.json.JSONObject;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "consults")
public final class Consult extends Model {
	@Column(name = "consultId")
	public String consultId = "";
	public SpannableStringBuilder diagnosis = new SpannableStringBuilder();
	public String doctorsName = "";
	public String doctorsSpecialty = "";
	public String formattedDate = "";
	public boolean hasExcuse;
	@Column(name = "methodRaw")
	public int methodRaw;
	public String patientName = "";
	public JSONObject rawData;
	public String rxPrescribed = "";
	@Column(name = "statusRaw")
	public int statusRaw;
	public String specialtyName = "";
}
