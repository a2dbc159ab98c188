/*
 * Helpers for building image views from drawable names and for reading the bottom margin of the
 * view that ends a container. Drawable names are normalised before lookup, and a name with no
 * drawable yields null instead of a view. The margin lookup unwraps a tagged wrapper group, then
 * checks a fixed list of view types, falling back to 0.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.typography.FieldContainerLayout;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.BlockView;
import com.gardafen.members.sdk.views.CtaView;
import com.gardafen.members.sdk.views.FieldImageView;
import com.gardafen.members.sdk.views.LabelTextView;
import com.gardafen.members.sdk.views.MessageComposerView;
import com.gardafen.members.sdk.views.OptionListView;
import com.gardafen.members.sdk.views.SettingsButtonView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelView;

import app.resources.Ids;

public final class ViewUtils {
    /*
    Creates an image view from a field's image attribute, or returns null if no drawable matches.
     */
    public static FieldImageView createImageView(Context context, FormField field) {

        int id = ViewUtils.getDrawableId(context, field.image);

        if (id != 0) {

            FieldImageView imageView = new FieldImageView(context, field);

            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setImageResource(id);

            return imageView;
        }

        return null;
    }

    /*
    Creates an image view for the named drawable, or returns null if no drawable matches.
     */
    public static ImageView createDrawableView(Context context, String drawable) {

        int id = ViewUtils.getDrawableId(context, drawable);

        if (id != 0) {

            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setImageResource(id);

            return imageView;
        }

        return null;
    }

    /**
     * Lowercases the name and turns hyphens into underscores before the resource lookup, so
     * "Icon-Home" is looked up as icon_home. A result of 0 means no such drawable, which both
     * create methods test for.
     */
    public static int getDrawableId(Context context, String fieldName) {

        return context.getResources().getIdentifier(fieldName.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
    }

    /**
     * -1 tells getBottomMarginAt to read the last child.
     */
    public static int getLastBottomMargin(ViewGroup container) {
        return getBottomMarginAt(container, -1);
    }

    /**
     * pos is one-based, so pos 2 reads child 1, and -1 reads the last child. A null container or a
     * FieldContainerLayout gives 0; an empty container gives the default margin.
     */
    public static int getBottomMarginAt(ViewGroup container, int pos) {
        if (container == null) return 0;

        if (container instanceof FieldContainerLayout) {
            return 0;
        }
        else if (container.getChildCount() == 0) {
            return FieldUtils.getDefaultBottomMargin(container.getContext());
        }

        View v;

        if (pos == -1) {
            v = container.getChildAt(container.getChildCount() - 1);
        }
        else v = container.getChildAt(pos - 1);

        // A view tagged as a wrapper group is replaced by its last child, if it has one, so the
        // margin comes from the view that really ends the group.
        if (v.getTag(Ids.wrapper_group) != null && v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)v;
            if (group.getChildCount() > 0) v = group.getChildAt(group.getChildCount() - 1);
        }

        // SettingsButtonView is tested inside the CtaView branch so its own margin is used instead
        // of the generic one. Any type not listed gives 0.
        if (v instanceof CtaView) {
            if (v instanceof SettingsButtonView) return ((SettingsButtonView)v).getBottomMargin();
            return ((CtaView)v).getBottomMargin();
        }
        else if (v instanceof LabelTextView) return ((LabelTextView)v).getBottomMargin();
        else if (v instanceof BlockView)return ((BlockView)v).getBottomMargin();
        else if (v instanceof OptionListView)return ((OptionListView)v).getBottomMargin();
        else if (v instanceof FormTextLabelView)return ((FormTextLabelView)v).getBottomMargin();
        else if (v instanceof FormTextLabelTextView)return ((FormTextLabelTextView)v).getBottomMargin();
        else if (v instanceof FormFieldView)return ((FormFieldView)v).getBottomMargin();
        else if (v instanceof MessageComposerView) { return ((MessageComposerView) v).getBottomMargin(); }

        return 0;
    }
}
