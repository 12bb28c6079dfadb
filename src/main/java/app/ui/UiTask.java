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
        Object data = this.payload;
        int request = this.requestId;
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
                            && (data == null || ((String) data).trim().length() < 2))
                            ? new ArrayList<>()
                            : new CatalogRepository(activity).queryTitles(activity.itemType, (String) data, activity.seriesOnly);
                } catch (Throwable error) {
                    // Failures are logged and replaced by an empty list, so a mode 1 task is still
                    // posted and the list is still cleared.
                    CastvUi.logError(activity, "lista", error);
                    result = new ArrayList<>();
                }
                activity.mainHandler.post(new UiTask(activity, request, result, 1));
                return;
            case 1:
                ListaActivity lista = (ListaActivity) target;
                if (request != lista.requestId || lista.isFinishing()) {
                    return;
                }
                ArrayList items = lista.allItems;
                items.clear();
                // The list is refilled in place rather than replaced, so anything holding allItems
                // sees the new contents before applyFilters runs.
                items.addAll((ArrayList) data);
                lista.applyFilters();
                return;
            case 2:
                MediaInfo content = (MediaInfo) data;
                MainActivity mainActivity = (MainActivity) target;
                if (request != mainActivity.refreshCount || mainActivity.isFinishing()) {
                    return;
                }
                try {
                    // populateFocusRow runs before renderHome. A failure in either is logged under
                    // "pintar" and the rest of the step is skipped.
                    mainActivity.populateFocusRow(content.dockApps);
                    mainActivity.renderHome(content);
                    return;
                } catch (Throwable error) {
                    CastvUi.logError(mainActivity, "pintar", error);
                    return;
                }
        }
    }
}
