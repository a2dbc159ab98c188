/*
 * ActiveAndroid model for a row in "sections" that names a group of field names under a screen
 * layout. deepCopy shares the same fields list object instead of copying it, and leaves dbFields
 * unset.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

import java.util.List;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "sections")
public final class Section extends Model {
	@Column(name = "fields")
	public String dbFields;
	public List<String> fields;
	@Column(name = "name")
	public String name;
	@Column(name = "screenLayout")
	public ScreenLayout screenLayout;

	public Section deepCopy(ScreenLayout screenLayout) {
		Section section = new Section();
		section.name = this.name;
		section.fields = this.fields;
		section.screenLayout = screenLayout;
		return section;
	}
}
