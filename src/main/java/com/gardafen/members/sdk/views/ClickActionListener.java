package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.data.FormField;

/** Runs when the view of a field is tapped, instead of (or besides) the field's action. */
@FunctionalInterface
public interface ClickActionListener {
	void onClick(FormField field);
}
