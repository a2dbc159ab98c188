package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A screen definition from the server: its identity (name, identifier, hashCode, appVersion), the
 * controller that shows it (osController), its bar and background, its fields (body, footer,
 * hidden, conditional), dialogs, responsive layouts, child screens, action, params and data. The
 * lists, params and data are kept in memory; ScreenDatabase stores them through the db* columns and
 * the child tables, and loads them back through the db*() queries.
 */
@Table(name = "screens")
public final class Screen extends Model {
	@Column(name = "action")
	public Action action;
	@Column(name = "appVersion")
	public String appVersion;
	@Column(name = "backgroundColor")
	public String backgroundColor;
	@Column(name = "backgroundImage")
	public String backgroundImage;
	@Column(name = "barColor")
	public String barColor;
	public List<Screen> childScreens = new ArrayList<>();
	public List<Conditional> conditionals = new ArrayList<>();
	/** Extra values from the screen's "data" object (screen_data and others), and local ones. */
	public HashMap<String, Object> data = new HashMap<>();
	@Column(name = "data")
	public byte[] dbData;
	@Column(name = "params")
	public String dbParams = "";
	/** The screen controller this screen reports back to; set by the controller that opens it. */
	public Object delegate;
	public List<Dialog2> dialogs = new ArrayList<>();
	public List<FormField> fields = new ArrayList<>();
	public List<FormField> footerFields = new ArrayList<>();
	@Column(name = "hashCode")
	public String hashCode;
	public List<FormField> hiddenFields = new ArrayList<>();
	@Column(name = "identifier")
	public String identifier;
	/** The screen controller that receives this modal screen's results. */
	public Object modalDelegate;
	@Column(name = "name")
	public String name;
	@Column(name = "osController")
	public String osController;
	public ArrayList<String> params = new ArrayList<>();
	/** The screen this one is a child of. */
	@Column(name = "parent")
	public Screen parent;
	/** -1 shows a close bar, 0 starts a flow, above 0 is the flow's progress. */
	@Column(name = "progress")
	public int progress;
	/** Stored screens whose saveScreen is false are purged on logout. */
	@Column(name = "saveScreen")
	public boolean saveScreen;
	public List<ScreenLayout> screenLayouts = new ArrayList<>();
	/** When the definition arrived; the newest of several stored screens of one name wins. */
	@Column(name = "timestamp")
	public long timestamp = System.currentTimeMillis();
	@Column(name = "title")
	public String title;

	public List<Screen> dbChildScreens() {
		return getMany(Screen.class, "parent");
	}

	public List<Conditional> dbConditionals() {
		return getMany(Conditional.class, "screen");
	}

	public List<Dialog2> dbDialogs() {
		return getMany(Dialog2.class, "screen");
	}

	public List<FormField> dbFields() {
		return getMany(FormField.class, "screen");
	}

	public List<FormField> dbFooterFields() {
		return getMany(FormField.class, "screenFooter");
	}

	public List<FormField> dbHiddenFields() {
		return getMany(FormField.class, "screenHiddenFields");
	}

	public List<ScreenLayout> dbScreenLayouts() {
		return getMany(ScreenLayout.class, "screen");
	}

	/** The first body field with the given name, or null. */
	public FormField fieldForFieldName(String name) {
		return FormField.getFieldByName(fields, name);
	}

	/**
	 * A copy for another use of the same definition (a flow screen opened again, a secure screen
	 * handed out): every field, conditional, dialog, layout and child screen is copied and points
	 * at the copy; data is a new map with the same values. Row ids and delegates are not copied.
	 */
	public Screen deepCopy(Screen parent) {
		Screen copy = new Screen();
		copy.parent = parent;
		copy.appVersion = appVersion;
		copy.backgroundColor = backgroundColor;
		copy.backgroundImage = backgroundImage;
		copy.barColor = barColor;
		copy.data = new HashMap<>(data);
		copy.hashCode = hashCode;
		copy.identifier = identifier;
		copy.name = name;
		copy.osController = osController;
		copy.params = new ArrayList<>(params);
		copy.progress = progress;
		copy.saveScreen = saveScreen;
		copy.timestamp = timestamp;
		copy.title = title;
		if (action != null) {
			copy.action = action.deepCopy(copy, null);
		}
		for (FormField field : fields) {
			copy.fields.add(field.deepCopy(copy.fields, copy, null, null, null));
		}
		for (FormField field : footerFields) {
			copy.footerFields.add(field.deepCopy(copy.footerFields, null, copy, null, null));
		}
		for (FormField field : hiddenFields) {
			copy.hiddenFields.add(field.deepCopy(copy.hiddenFields, null, null, copy, null));
		}
		for (Conditional conditional : conditionals) {
			copy.conditionals.add(conditional.deepCopy(copy));
		}
		for (Dialog2 dialog : dialogs) {
			copy.dialogs.add(dialog.deepCopy(copy));
		}
		for (ScreenLayout screenLayout : screenLayouts) {
			copy.screenLayouts.add(screenLayout.deepCopy(copy));
		}
		for (Screen child : childScreens) {
			copy.childScreens.add(child.deepCopy(copy));
		}
		return copy;
	}

	/**
	 * The controller for the stored screen with this name (made from its osController), or null
	 * when there is none.
	 */
	public static app.navigation.FormController loadScreenByName(com.gardafen.members.sdk.MainActivity activity, String name) {
		Screen screen = com.gardafen.members.sdk.SdkCore.analytics.getScreenByName(name);
		if (screen == null) {
			return null;
		}
		app.navigation.FormController controller = activity.screenFactory.create(screen.osController);
		controller.screen = screen;
		return controller;
	}
}
