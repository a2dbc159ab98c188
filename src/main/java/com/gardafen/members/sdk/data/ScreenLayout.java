/*
 * ActiveAndroid model for a row in "screen_layouts" that is identified by layoutId, carries a
 * minimum width and is owned by a screen. deepCopy builds a new layout and copies each section
 * with the new layout as its owner. dbSections loads the sections whose "screenLayout" column
 * refers to this row.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "screen_layouts")
public final class ScreenLayout extends Model {
	@Column(name = "layout_id")
	public String layoutId;
	@Column(name = "min_width")
	public int minWidth;
	@Column(name = "screen")
	public Screen screen;
	public List<Section> sections = new ArrayList<>();

	public ScreenLayout deepCopy(Screen screen) {
		ScreenLayout screenLayout = new ScreenLayout();
		screenLayout.layoutId = this.layoutId;
		screenLayout.minWidth = this.minWidth;
		for (Section section : this.sections) {
			screenLayout.sections.add(section.deepCopy(screenLayout));
		}
		screenLayout.screen = screen;
		return screenLayout;
	}

	public List<Section> dbSections() {
		return getMany(Section.class, "screenLayout");
	}
}
