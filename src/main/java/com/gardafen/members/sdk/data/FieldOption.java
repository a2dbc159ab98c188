package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.utils.ActionJsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One option of a field: a choice in a dropdown, check group, list or slider. */
@Table(name = "field_options")
public final class FieldOption extends Model {
	@Column(name = "field")
	public FormField field;
	public List<FieldLink> links = new ArrayList<>();
	@Column(name = "name")
	public String name;
	@Column(name = "score")
	public int score;
	@Column(name = "selected")
	public boolean selected;
	@Column(name = "text")
	public String text;
	@Column(name = "value")
	public String value;
	/** The view showing this option, set by the field view that builds it; not stored. */
	public View view;
	/** A suggestion chip's action when tapped, and its dismiss button's action; null when absent; not stored. */
	public Action action;
	public Action dismissAction;

	public List<FieldLink> dbLinks() {
		return getMany(FieldLink.class, "option");
	}

	/** A copy belonging to the given field, with copies of the links. */
	public FieldOption deepCopy(FormField field) {
		FieldOption copy = new FieldOption();
		copy.field = field;
		copy.name = this.name;
		copy.score = this.score;
		copy.selected = this.selected;
		copy.text = this.text;
		copy.value = this.value;
		for (FieldLink link : this.links) {
			copy.links.add(link.deepCopy(null, copy));
		}
		return copy;
	}

	public static final class Factory {
		private Factory() {
		}

		/**
		 * Options from a JSON array of {name, text, value, selected, score, links}; entries that are
		 * not objects are skipped. The options belong to no field until one is set.
		 */
		public static List<FieldOption> fromJson(JSONArray array) {
			List<FieldOption> options = new ArrayList<>();
			if (array == null) {
				return options;
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				if (json == null) {
					continue;
				}
				FieldOption option = new FieldOption();
				option.name = json.optString("name", null);
				option.text = json.optString("text", null);
				option.value = json.optString("value", null);
				option.selected = json.optBoolean("selected");
				option.score = json.optInt("score");
				option.links = FieldLink.fromJson(json.optJSONArray("links"), null, option);
				option.action = ActionJsonUtils.parseAction(json.optJSONObject("action"));
				option.dismissAction = ActionJsonUtils.parseAction(json.optJSONObject("dismissAction"));
				options.add(option);
			}
			return options;
		}
	}

	/** A suggestion chip's label: the option's text. */
	public String getTitle() {
		return text;
	}

	public boolean isSelected() {
		return selected;
	}

	/** The value a suggestion chip gives its field: the option's value. */
	public String getOptionValue() {
		return value;
	}
}
