/*
 * Runnable that carries one step of asynchronous UI work, chosen by mode. Mode 0 queries titles
 * for a ListaActivity and posts a mode 1 task with the same requestId to its mainHandler. Modes 1
 * and 2 apply results to a ListaActivity or a MainActivity only if the captured id still matches
 * the activity's current counter and the activity is not finishing. Other modes do nothing.
 */
package app.ui;

import java.util.ArrayList;

import mx.elvarix.ckastv.ListaActivity;
import mx.elvarix.ckastv.MainActivity;

// requestId capturado: si cambió mientras tanto, el resultado es obsoleto y se ignora.
public final class UiTask implements Runnable {
    public final int requestId;
    public final int mode;
    public final Object target;
    public final Object payload;

    public UiTask(Object target, int requestId, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.requestId = requestId;
        this.payload = payload;
    }

    // ListaActivity
    public UiTask(ListaActivity target, String text, int requestId) {
        this.mode = 0;
        this.target = target;
        this.payload = text;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        Object obj = this.payload;
        int i = this.requestId;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                ListaActivity activity = (ListaActivity) target;
                ArrayList<LibraryItem> result;
                try {
                    // In search mode a null query, or one shorter than two characters after
                    // trimming, skips the repository and yields an empty list, so typing "a"
                    // clears the results without running a query.
                    result = (activity.searchMode
                            && (obj == null || ((String) obj).trim().length() < 2))
                            ? new ArrayList<>()
                            : new CatalogRepository(activity).queryTitles(activity.itemType, (String) obj, activity.seriesOnly);
                } catch (Throwable th) {
                    // Failures are logged and replaced by an empty list, so a mode 1 task is still
                    // posted and the list is still cleared.
                    CastvUi.logError(activity, "lista", th);
                    result = new ArrayList<>();
                }
                activity.mainHandler.post(new UiTask(activity, i, result, 1));
                return;
            case 1:
                ListaActivity activity2 = (ListaActivity) target;
                if (i != activity2.requestId || activity2.isFinishing()) {
                    return;
                }
                ArrayList arrayList = activity2.allItems;
                arrayList.clear();
                // The list is refilled in place rather than replaced, so anything holding allItems
                // sees the new contents before applyFilters runs.
                arrayList.addAll((ArrayList) obj);
                activity2.applyFilters();
                return;
            case 2:
                MediaInfo parsed = (MediaInfo) obj;
                MainActivity mainActivity = (MainActivity) target;
                if (i != mainActivity.refreshCount || mainActivity.isFinishing()) {
                    return;
                }
                try {
                    // populateFocusRow runs before renderHome. A failure in either is logged under
                    // "pintar" and the rest of the step is skipped.
                    mainActivity.populateFocusRow(parsed.dockApps);
                    mainActivity.renderHome(parsed);
                    return;
                } catch (Throwable th2) {
                    CastvUi.logError(mainActivity, "pintar", th2);
                    return;
                }
        }
    }
}
