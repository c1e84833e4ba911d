/*
 * Holds one eagerly created shared instance whose only method removes a global layout listener
 * from a view tree observer.
 */
package mobi.melvivex.calorix.util;

import android.view.ViewTreeObserver;

/**
 * View helpers for the map screens.
 */
public class ViewUtils {

    private static final ViewUtils INSTANCE = new ViewUtils();

    public static ViewUtils getInstance() {
        return INSTANCE;
    }

    public void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }
}
