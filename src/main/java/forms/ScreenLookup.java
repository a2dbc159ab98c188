package forms;

import java.util.List;

import app.navigation.FormController;

/**
 * Finds screen controllers in a navigator's stack.
 */
public final class ScreenLookup {

    private ScreenLookup() {
    }

    /** The screen nearest the top of stack that is a type, or null when none is. */
    public static <T> T findOfType(List<? extends FormController> stack, Class<T> type) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i))) {
                return type.cast(stack.get(i));
            }
        }
        return null;
    }
}
