package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A link inside a field's or an option's text: the part of the text (string) that opens url. A
 * field's own links have field set; an option's links have option set.
 */
@Table(name = "field_links")
public final class FieldLink extends Model {
	@Column(name = "field")
	public FormField field;
	@Column(name = "option")
	public FieldOption option;
	@Column(name = "string")
	public String string;
	@Column(name = "url")
	public String url;

	public FieldLink deepCopy(FormField field, FieldOption option) {
		FieldLink copy = new FieldLink();
		copy.field = field;
		copy.option = option;
		copy.string = this.string;
		copy.url = this.url;
		return copy;
	}

	/** Links from a JSON array of {string, url}; entries that are not objects are skipped. */
	public static List<FieldLink> fromJson(JSONArray array, FormField field, FieldOption option) {
		List<FieldLink> links = new ArrayList<>();
		if (array == null) {
			return links;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json == null) {
				continue;
			}
			FieldLink link = new FieldLink();
			link.field = field;
			link.option = option;
			link.string = json.optString("string", null);
			link.url = json.optString("url", null);
			links.add(link);
		}
		return links;
	}
}
