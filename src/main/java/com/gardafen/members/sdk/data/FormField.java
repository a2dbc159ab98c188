package com.gardafen.members.sdk.data;

import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.Padding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One field of a server screen: what the views read (type, name, texts, colours, params, options,
 * links, layout, action, extra data) and where it sits (screen, footer, hidden fields, conditional,
 * dialog, or a container layout). The lists, data, params, padding and layout are kept in memory;
 * ScreenDatabase writes them through the db* columns and the child tables.
 */
@Table(name = "fields")
public final class FormField extends Model {
	@Column(name = "accessibilityLabel")
	public String accessibilityLabel;
	@Column(name = "action")
	public Action action;
	/** Set by the renderer: false when the view went into an existing row instead of the root. */
	public boolean addedToRoot = true;
	public ClickActionListener clickActionListener;
	@Column(name = "color")
	public String color;
	@Column(name = "conditional")
	public Conditional conditional;
	/** Extra values from the field's "data" object (field_data and others). */
	public HashMap<String, Object> data = new HashMap<>();
	@Column(name = "data")
	public byte[] dbData;
	@Column(name = "params")
	public String dbParams = "";
	@Column(name = "padding")
	public String dbPadding = "";
	@Column(name = "dialog")
	public Dialog2 dialog;
	/** The container layout holding this field, for fields inside another field's layouts. */
	@Column(name = "fieldLayout")
	public FieldLayout fieldLayout;
	public List<FieldLayout> fieldLayouts = new ArrayList<>();
	/** The list this field is part of (the screen's, a conditional's, a dialog's or a layout's). */
	public List<FormField> fields;
	@Column(name = "footer")
	public boolean footer;
	@Column(name = "image")
	public String image = "";
	public FieldLayout2 layout;
	public List<FieldLink> links = new ArrayList<>();
	@Column(name = "name")
	public String name;
	public List<FieldOption> options = new ArrayList<>();
	public Padding padding = new Padding();
	public ArrayList<String> params = new ArrayList<>();
	@Column(name = "placeholder")
	public String placeholder;
	public List<FieldRule> rules = new ArrayList<>();
	@Column(name = "screen")
	public Screen screen;
	@Column(name = "screenFooter")
	public Screen screenFooter;
	@Column(name = "screenHiddenFields")
	public Screen screenHiddenFields;
	@Column(name = "text")
	public String text;
	@Column(name = "textColor")
	public String textColor;
	@Column(name = "title")
	public String title;
	/** Set by the renderer; not stored. */
	public int topMargin;
	@Column(name = "type")
	public String type;
	public View view;

	public static FormField getFieldByName(List<FormField> fields, String name) {
		if (fields == null || name == null) {
			return null;
		}
		for (FormField field : fields) {
			if (field != null && name.equals(field.name)) {
				return field;
			}
		}
		return null;
	}

	/** The field's extra value for key (see FieldUtils.getValue), so Kotlin can write field[key]. */
	public Object get(String key) {
		return FieldUtils.getValue(this, key);
	}

	public boolean isFooter() {
		return footer;
	}

	public void setOnActionListener(ClickActionListener listener) {
		clickActionListener = listener;
	}

	public List<FieldLink> dblinks() {
		return getMany(FieldLink.class, "field");
	}

	public List<FieldOption> dbOptions() {
		return getMany(FieldOption.class, "field");
	}

	public List<FieldRule> dbRules() {
		return getMany(FieldRule.class, "field");
	}

	public List<FieldLayout> dbFieldLayouts() {
		return getMany(FieldLayout.class, "field");
	}

	/**
	 * A copy placed in the given list and parents; options, links, rules, layouts (with their
	 * container fields) and the action are copied too, and data is a new map with the same values.
	 * The view, listener and row ids are not copied.
	 */
	public FormField deepCopy(List<FormField> fields, Screen screen, Screen screenFooter, Screen screenHiddenFields, Conditional conditional) {
		FormField copy = new FormField();
		copy.fields = fields;
		copy.screen = screen;
		copy.screenFooter = screenFooter;
		copy.screenHiddenFields = screenHiddenFields;
		copy.conditional = conditional;
		copy.dialog = this.dialog;
		copy.fieldLayout = this.fieldLayout;
		copy.accessibilityLabel = this.accessibilityLabel;
		copy.color = this.color;
		copy.footer = this.footer;
		copy.image = this.image;
		copy.name = this.name;
		copy.placeholder = this.placeholder;
		copy.text = this.text;
		copy.textColor = this.textColor;
		copy.title = this.title;
		copy.type = this.type;
		copy.topMargin = this.topMargin;
		copy.data = new HashMap<>(this.data);
		copy.params = new ArrayList<>(this.params);
		copy.padding = new Padding(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
		if (this.action != null) {
			copy.action = this.action.deepCopy(screen, copy);
		}
		for (FieldOption option : this.options) {
			copy.options.add(option.deepCopy(copy));
		}
		for (FieldLink link : this.links) {
			copy.links.add(link.deepCopy(copy, null));
		}
		for (FieldRule rule : this.rules) {
			copy.rules.add(rule.deepCopy(copy));
		}
		for (FieldLayout fieldLayout : this.fieldLayouts) {
			copy.fieldLayouts.add(fieldLayout.deepCopy(copy));
		}
		if (this.layout != null) {
			copy.layout = this.layout.deepCopy(copy, null);
		}
		return copy;
	}
}
