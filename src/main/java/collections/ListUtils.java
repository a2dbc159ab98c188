package collections;

import java.util.List;

public final class ListUtils {
	private ListUtils() {
	}

	/** True when the list is not null and not empty. */
	public static boolean hasItems(List<?> list) {
		return list != null && !list.isEmpty();
	}
}
