package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Dialog2;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldLayout2;
import com.gardafen.members.sdk.data.FieldLink;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FieldRule;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.views.Padding;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.typography.Dimension;
import app.typography.FontFamily;
import app.typography.HorizontalPosition;
import app.typography.RelativePosition;
import app.typography.TextAlignment;
import app.typography.TextAlignment2;
import app.typography.VerticalAlignment;

/**
 * Builds the model from the server's JSON: screens with their fields, footer and hidden fields,
 * conditionals, dialogs, layouts and child screens; fields with their options, links, rules, layout,
 * container layouts and action; and actions. Every parsed object points at its parent, the way
 * ScreenDatabase stores it.
 */
public final class ActionJsonUtils {
	private ActionJsonUtils() {
	}

	/** The string at key, or null when the key is missing or null (a field's and a screen's texts, colour and image names are "" then: callers use them as non-null). */
	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	private static Float number(JSONObject json, String key) {
		if (json.isNull(key)) {
			return null;
		}
		double value = json.optDouble(key);
		return Double.isNaN(value) ? null : (float) value;
	}

	private static ArrayList<String> strings(JSONArray array) {
		ArrayList<String> list = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				if (!array.isNull(i)) {
					list.add(array.optString(i));
				}
			}
		}
		return list;
	}

	private static List<JSONObject> objects(JSONArray array) {
		List<JSONObject> list = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				if (json != null) {
					list.add(json);
				}
			}
		}
		return list;
	}

	/** The entries of a "data" object, with JSON values kept as they are (null for JSON null). */
	private static void putData(JSONObject data, java.util.Map<String, Object> into) {
		if (data == null) {
			return;
		}
		for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = data.opt(key);
			into.put(key, value == JSONObject.NULL ? null : value);
		}
	}

	/** An action without parents; a null json gives null. */
	public static Action parseAction(JSONObject json) {
		return parseAction(json, null, null);
	}

	/**
	 * {type, value, method, trackingKey, needsValidation, data, preNavigation[], postNavigation[]};
	 * a null json gives null.
	 */
	public static Action parseAction(JSONObject json, Screen screen, FormField field) {
		if (json == null) {
			return null;
		}
		Action action = new Action();
		action.screen = screen;
		action.field = field;
		action.type = string(json, "type");
		action.value = string(json, "value");
		action.method = string(json, "method");
		action.trackingKey = string(json, "trackingKey");
		action.needsValidation = json.optBoolean("needsValidation");
		action.data = json.optJSONObject("data");
		action.preNavigation = strings(json.optJSONArray("preNavigation"));
		action.postNavigation = strings(json.optJSONArray("postNavigation"));
		return action;
	}

	public static ArrayList<Action> parseActions(List<JSONObject> actions, Screen screen, FormField field) {
		ArrayList<Action> list = new ArrayList<>();
		if (actions != null) {
			for (JSONObject json : actions) {
				Action action = parseAction(json, screen, field);
				if (action != null) {
					list.add(action);
				}
			}
		}
		return list;
	}

	/**
	 * A field of the given list. A footer field belongs to the screen as screenFooter, any other
	 * field as screen (null for fields of dialogs and container layouts); a conditional's field
	 * belongs to it too. Keys: name, type, title, text, placeholder, image, color, textColor,
	 * accessibility{label}, params[], padding ("{top,left,bottom,right}"), data{}, action{},
	 * options[], links[], rules[], layout{}, fieldLayouts[].
	 */
	public static FormField parseFormField(JSONObject json, List<FormField> fields, boolean isFooter, Screen screen, Conditional conditional) {
		FormField field = new FormField();
		field.fields = fields;
		field.footer = isFooter;
		if (isFooter) {
			field.screenFooter = screen;
		} else {
			field.screen = screen;
		}
		field.conditional = conditional;

		field.name = string(json, "name");
		field.type = string(json, "type");
		field.title = json.optString("title");
		field.text = json.optString("text");
		field.placeholder = json.optString("placeholder");
		field.image = json.optString("image");
		field.color = json.optString("color");
		field.textColor = json.optString("textColor");
		JSONObject accessibility = json.optJSONObject("accessibility");
		if (accessibility != null) {
			field.accessibilityLabel = string(accessibility, "label");
		}
		field.params = strings(json.optJSONArray("params"));
		String padding = string(json, "padding");
		if (padding != null && !padding.isEmpty()) {
			field.padding = new Padding(padding);
		}
		putData(json.optJSONObject("data"), field.data);

		field.action = parseAction(json.optJSONObject("action"), screen, field);

		field.options = FieldOption.Factory.fromJson(json.optJSONArray("options"));
		for (FieldOption option : field.options) {
			option.field = field;
		}
		field.links = FieldLink.fromJson(json.optJSONArray("links"), field, null);

		for (JSONObject ruleJson : objects(json.optJSONArray("rules"))) {
			FieldRule rule = new FieldRule();
			rule.setField(field);
			rule.setType(string(ruleJson, "type"));
			rule.setComparator(string(ruleJson, "comparator"));
			rule.setScore(ruleJson.isNull("score") ? null : ruleJson.optInt("score"));
			rule.setQuestions(strings(ruleJson.optJSONArray("questions")));
			field.rules.add(rule);
		}

		JSONObject layout = json.optJSONObject("layout");
		if (layout != null) {
			field.layout = parseLayout(layout);
			field.layout.field = field;
		}

		for (JSONObject page : objects(json.optJSONArray("fieldLayouts"))) {
			addFieldLayout(page, field);
		}
		return field;
	}

	/** Adds a container layout {layoutId, containerFields[]} to the field's fieldLayouts. */
	public static FieldLayout addFieldLayout(JSONObject json, FormField field) {
		FieldLayout fieldLayout = new FieldLayout();
		fieldLayout.field = field;
		fieldLayout.layoutId = string(json, "layoutId");
		for (JSONObject containerJson : objects(json.optJSONArray("containerFields"))) {
			FormField containerField = parseFormField(containerJson, fieldLayout.containerFields, false, null, null);
			containerField.fieldLayout = fieldLayout;
			fieldLayout.containerFields.add(containerField);
		}
		field.fieldLayouts.add(fieldLayout);
		return fieldLayout;
	}

	/**
	 * A "layout" block, keys named like its members: width/height ("content", "parent", "50%" or
	 * dp), font ("effra-medium"...), fontSize, fontSizeMax, lineHeight, letterSpacing, textAlign,
	 * cornerRadius, backgroundColor (a colour name), borderColor (0xAARRGGBB, #RRGGBB or a number),
	 * borderThickness, elevation, aspectRatio, innerPadding ("{top,left,bottom,right}"), visible,
	 * alignXParent/alignYParent, anchorXAlign/anchorXTo, anchorYAlign/anchorYTo, the edge anchors
	 * and belowMultiple[].
	 */
	public static FieldLayout2 parseLayout(JSONObject json) {
		FieldLayout2 layout = new FieldLayout2();
		String width = string(json, "width");
		if (width != null) {
			layout.width = Dimension.parse(width);
		}
		String height = string(json, "height");
		if (height != null) {
			layout.height = Dimension.parse(height);
		}
		String font = string(json, "font");
		if (font != null) {
			layout.font = FontFamily.fromName(font);
		}
		layout.fontSize = number(json, "fontSize");
		layout.fontSizeMax = number(json, "fontSizeMax");
		layout.lineHeight = number(json, "lineHeight");
		layout.letterSpacing = number(json, "letterSpacing");
		String textAlign = string(json, "textAlign");
		if (textAlign != null) {
			layout.textAlign = TextAlignment2.fromLabel(textAlign);
		}
		layout.cornerRadius = number(json, "cornerRadius");
		layout.backgroundColor = string(json, "backgroundColor");
		layout.borderColor = color(json, "borderColor");
		layout.borderThickness = number(json, "borderThickness");
		layout.elevation = number(json, "elevation");
		layout.aspectRatio = number(json, "aspectRatio");
		String innerPadding = string(json, "innerPadding");
		if (innerPadding != null) {
			layout.innerPadding = new Padding(innerPadding);
		}
		layout.visible = json.optBoolean("visible", true);
		String alignX = string(json, "alignXParent");
		if (alignX != null) {
			layout.alignXParent = TextAlignment.fromValue(alignX);
		}
		String alignY = string(json, "alignYParent");
		if (alignY != null) {
			layout.alignYParent = VerticalAlignment.fromValue(alignY);
		}
		String anchorXAlign = string(json, "anchorXAlign");
		if (anchorXAlign != null) {
			layout.anchorXAlign = HorizontalPosition.fromValue(anchorXAlign);
		}
		layout.anchorXTo = string(json, "anchorXTo");
		String anchorYAlign = string(json, "anchorYAlign");
		if (anchorYAlign != null) {
			layout.anchorYAlign = RelativePosition.fromValue(anchorYAlign);
		}
		layout.anchorYTo = string(json, "anchorYTo");
		layout.anchorLeftToLeft = string(json, "anchorLeftToLeft");
		layout.anchorLeftToRight = string(json, "anchorLeftToRight");
		layout.anchorRightToRight = string(json, "anchorRightToRight");
		layout.anchorRightToLeft = string(json, "anchorRightToLeft");
		layout.anchorTopToTop = string(json, "anchorTopToTop");
		layout.anchorTopToBottom = string(json, "anchorTopToBottom");
		layout.anchorBottomToBottom = string(json, "anchorBottomToBottom");
		layout.anchorBottomToTop = string(json, "anchorBottomToTop");
		JSONArray below = json.optJSONArray("belowMultiple");
		if (below != null) {
			layout.belowMultiple = strings(below);
		}
		return layout;
	}

	/** A colour given as a number or as "0x"/"#" hex (six digits opaque, eight with alpha). */
	private static Integer color(JSONObject json, String key) {
		if (json.isNull(key)) {
			return null;
		}
		Object value = json.opt(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String hex = value.toString().replaceFirst("^(0x|#)", "");
		try {
			if (hex.length() == 6) {
				return 0xFF000000 | Integer.parseInt(hex, 16);
			}
			if (hex.length() == 8) {
				return (int) Long.parseLong(hex, 16);
			}
		} catch (NumberFormatException ignored) {
		}
		return null;
	}

	/**
	 * A screen definition and everything under it. Keys: name, identifier, hashCode, appVersion,
	 * osController, title, progress, barColor, backgroundColor, backgroundImage, saveScreen,
	 * params[], data{}, action{}, fields[], footer_fields[], hiddenFields[], conditionals[]
	 * {fieldName, type, value, fields[]}, dialogs[] {name, duration, transition, data, layout,
	 * fields[]}, screenLayouts[] {layoutId, minWidth, sections[] {name, fields[] (field names)}},
	 * childScreens[].
	 */
	public static Screen parseScreen(JSONObject json, Screen parent) {
		Screen screen = new Screen();
		screen.parent = parent;
		screen.name = string(json, "name");
		screen.identifier = string(json, "identifier");
		screen.hashCode = string(json, "hashCode");
		screen.appVersion = string(json, "appVersion");
		screen.osController = string(json, "osController");
		screen.title = json.optString("title");
		screen.progress = json.optInt("progress");
		screen.barColor = json.optString("barColor");
		screen.backgroundColor = json.optString("backgroundColor");
		screen.backgroundImage = json.optString("backgroundImage");
		screen.saveScreen = json.optBoolean("saveScreen");
		screen.params = strings(json.optJSONArray("params"));
		putData(json.optJSONObject("data"), screen.data);
		screen.action = parseAction(json.optJSONObject("action"), screen, null);

		for (JSONObject fieldJson : objects(json.optJSONArray("fields"))) {
			screen.fields.add(parseFormField(fieldJson, screen.fields, false, screen, null));
		}
		for (JSONObject fieldJson : objects(json.optJSONArray("footer_fields"))) {
			screen.footerFields.add(parseFormField(fieldJson, screen.footerFields, true, screen, null));
		}
		for (JSONObject fieldJson : objects(json.optJSONArray("hiddenFields"))) {
			FormField field = parseFormField(fieldJson, screen.hiddenFields, false, null, null);
			field.screenHiddenFields = screen;
			screen.hiddenFields.add(field);
		}

		for (JSONObject conditionalJson : objects(json.optJSONArray("conditionals"))) {
			Conditional conditional = new Conditional();
			conditional.screen = screen;
			conditional.fieldName = string(conditionalJson, "fieldName");
			conditional.type = string(conditionalJson, "type");
			conditional.value = string(conditionalJson, "value");
			for (JSONObject fieldJson : objects(conditionalJson.optJSONArray("fields"))) {
				conditional.fields.add(parseFormField(fieldJson, conditional.fields, false, screen, conditional));
			}
			screen.conditionals.add(conditional);
		}

		for (JSONObject dialogJson : objects(json.optJSONArray("dialogs"))) {
			Dialog2 dialog = new Dialog2();
			dialog.setScreen(screen);
			dialog.setName(dialogJson.optString("name"));
			dialog.setDuration(dialogJson.optLong("duration", dialog.getDuration()));
			dialog.setTransition(dialogJson.optString("transition", dialog.getTransition()));
			dialog.setData(dialogJson.optJSONObject("data"));
			JSONObject layout = dialogJson.optJSONObject("layout");
			if (layout != null) {
				dialog.setLayout(parseLayout(layout));
				dialog.getLayout().dialog = dialog;
			}
			for (JSONObject fieldJson : objects(dialogJson.optJSONArray("fields"))) {
				FormField field = parseFormField(fieldJson, dialog.getFields(), false, null, null);
				field.dialog = dialog;
				dialog.getFields().add(field);
			}
			screen.dialogs.add(dialog);
		}

		for (JSONObject layoutJson : objects(json.optJSONArray("screenLayouts"))) {
			ScreenLayout screenLayout = new ScreenLayout();
			screenLayout.screen = screen;
			screenLayout.layoutId = string(layoutJson, "layoutId");
			screenLayout.minWidth = layoutJson.optInt("minWidth");
			for (JSONObject sectionJson : objects(layoutJson.optJSONArray("sections"))) {
				Section section = new Section();
				section.screenLayout = screenLayout;
				section.name = string(sectionJson, "name");
				section.fields = strings(sectionJson.optJSONArray("fields"));
				screenLayout.sections.add(section);
			}
			screen.screenLayouts.add(screenLayout);
		}

		for (JSONObject childJson : objects(json.optJSONArray("childScreens"))) {
			screen.childScreens.add(parseScreen(childJson, screen));
		}
		return screen;
	}
}
