/*
 * Holds the layout values of one field or dialog as a row, and deepCopy gives a new owner its own
 * copy when a screen is copied. The copy keeps the same strings, numbers and enum-like values as
 * the source. The mutable holders, the belowMultiple list and the Padding, are rebuilt so that
 * editing one layout leaves the other alone. FormField.deepCopy calls it with the copied field and
 * a null dialog.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.views.Padding;

import java.util.ArrayList;
import java.util.List;

import app.typography.Dimension;
import app.typography.FontFamily;
import app.typography.HorizontalPosition;
import app.typography.RelativePosition;
import app.typography.TextAlignment;
import app.typography.TextAlignment2;
import app.typography.VerticalAlignment;

/**
 * The "layout" block of a field or a dialog: size, placement inside a container (parent alignment,
 * anchors to sibling fields), typography, background, border and corners. Sizes and spacing are in
 * dp. width, height, belowMultiple and innerPadding are kept in memory and stored through their db*
 * string columns by ScreenDatabase.
 */
@Table(name = "field_layouts2")
public final class FieldLayout2 extends Model {
	@Column(name = "alignXParent")
	public TextAlignment alignXParent;
	@Column(name = "alignYParent")
	public VerticalAlignment alignYParent;
	@Column(name = "anchorBottomToBottom")
	public String anchorBottomToBottom;
	@Column(name = "anchorBottomToTop")
	public String anchorBottomToTop;
	@Column(name = "anchorLeftToLeft")
	public String anchorLeftToLeft;
	@Column(name = "anchorLeftToRight")
	public String anchorLeftToRight;
	@Column(name = "anchorRightToLeft")
	public String anchorRightToLeft;
	@Column(name = "anchorRightToRight")
	public String anchorRightToRight;
	@Column(name = "anchorTopToBottom")
	public String anchorTopToBottom;
	@Column(name = "anchorTopToTop")
	public String anchorTopToTop;
	@Column(name = "anchorXAlign")
	public HorizontalPosition anchorXAlign;
	@Column(name = "anchorXTo")
	public String anchorXTo;
	@Column(name = "anchorYAlign")
	public RelativePosition anchorYAlign;
	@Column(name = "anchorYTo")
	public String anchorYTo;
	@Column(name = "aspectRatio")
	public Float aspectRatio;
	@Column(name = "backgroundColor")
	public String backgroundColor;
	/** Names of the sibling fields this one is placed below. */
	public List<String> belowMultiple;
	@Column(name = "borderColor")
	public Integer borderColor;
	@Column(name = "borderThickness")
	public Float borderThickness;
	@Column(name = "cornerRadius")
	public Float cornerRadius;
	/**
	 * String form of belowMultiple. Like the other db* columns, it starts null on a new instance
	 * and deepCopy does not set it, so a copy saved before these strings are written stores null
	 * in these columns.
	 */
	@Column(name = "belowMultiple")
	public String dbBelowMultiple;
	@Column(name = "height")
	public String dbHeight;
	@Column(name = "innerPadding")
	public String dbInnerPadding;
	@Column(name = "width")
	public String dbWidth;
	/**
	 * The owner is either this dialog or the field below; deepCopy sets both from its arguments
	 * rather than from the source.
	 */
	@Column(name = "dialog")
	public Dialog2 dialog;
	@Column(name = "elevation")
	public Float elevation;
	@Column(name = "field")
	public FormField field;
	@Column(name = "font")
	public FontFamily font;
	@Column(name = "fontSize")
	public Float fontSize;
	@Column(name = "fontSizeMax")
	public Float fontSizeMax;
	public Dimension height;
	public Padding innerPadding;
	@Column(name = "letterSpacing")
	public Float letterSpacing;
	@Column(name = "lineHeight")
	public Float lineHeight;
	@Column(name = "textAlign")
	public TextAlignment2 textAlign;
	/**
	 * A new layout starts visible; deepCopy then carries over the source's value, including false.
	 */
	@Column(name = "visible")
	public boolean visible = true;
	public Dimension width;

	/** A copy belonging to the given field or dialog; the db* columns are not copied. */
	public FieldLayout2 deepCopy(FormField field, Dialog2 dialog) {
		// A fresh instance has no row id, so saving the copy inserts a new row instead of
		// overwriting the source's.
		FieldLayout2 copy = new FieldLayout2();
		copy.field = field;
		copy.dialog = dialog;
		copy.alignXParent = alignXParent;
		copy.alignYParent = alignYParent;
		copy.anchorBottomToBottom = anchorBottomToBottom;
		copy.anchorBottomToTop = anchorBottomToTop;
		copy.anchorLeftToLeft = anchorLeftToLeft;
		copy.anchorLeftToRight = anchorLeftToRight;
		copy.anchorRightToLeft = anchorRightToLeft;
		copy.anchorRightToRight = anchorRightToRight;
		copy.anchorTopToBottom = anchorTopToBottom;
		copy.anchorTopToTop = anchorTopToTop;
		copy.anchorXAlign = anchorXAlign;
		copy.anchorXTo = anchorXTo;
		copy.anchorYAlign = anchorYAlign;
		copy.anchorYTo = anchorYTo;
		copy.aspectRatio = aspectRatio;
		copy.backgroundColor = backgroundColor;
		// A new list, so adding a sibling name to the copy does not change the source; a null list
		// stays null.
		copy.belowMultiple = belowMultiple == null ? null : new ArrayList<>(belowMultiple);
		copy.borderColor = borderColor;
		copy.borderThickness = borderThickness;
		copy.cornerRadius = cornerRadius;
		copy.elevation = elevation;
		copy.font = font;
		copy.fontSize = fontSize;
		copy.fontSizeMax = fontSizeMax;
		// The height and width Dimension objects are shared with the source, not duplicated.
		copy.height = height;
		// A new Padding is built from the four sides, the same way FormField.deepCopy copies its
		// padding, so the copy owns its own object.
		copy.innerPadding = innerPadding == null ? null : new Padding(innerPadding.left, innerPadding.top, innerPadding.right, innerPadding.bottom);
		copy.letterSpacing = letterSpacing;
		copy.lineHeight = lineHeight;
		copy.textAlign = textAlign;
		copy.visible = visible;
		copy.width = width;
		return copy;
	}
}
