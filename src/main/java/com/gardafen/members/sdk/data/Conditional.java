/*
 * ActiveAndroid model for a row in "conditionals" that links a field name, a type and a value to a
 * screen and to the form fields it governs. deepCopy copies each field through FormField.deepCopy,
 * passing the new list, the new screen and the new conditional as owner. dbFields loads the stored
 * fields whose "conditional" column points at this row.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "conditionals")
public final class Conditional extends Model {
	@Column(name = "fieldName")
	public String fieldName;
	public List<FormField> fields = new ArrayList<>();
	@Column(name = "screen")
	public Screen screen;
	@Column(name = "type")
	public String type;
	@Column(name = "value")
	public String value;

	public Conditional deepCopy(Screen screen) {
		Conditional conditional = new Conditional();
		conditional.fieldName = this.fieldName;
		conditional.type = this.type;
		conditional.value = this.value;
		for (FormField formField : this.fields) {
			conditional.fields.add(formField.deepCopy(conditional.fields, screen, null, null, conditional));
		}
		conditional.screen = screen;
		return conditional;
	}

	public List<FormField> dbFields() {
		return getMany(FormField.class, "conditional");
	}
}
