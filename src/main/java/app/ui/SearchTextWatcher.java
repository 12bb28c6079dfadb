/*
 * Debounces typing in ListaActivity's text field. Each edit stores the query and clears the
 * activity's main handler queue, then posts a single ListaTask. In search mode the query is also
 * copied into the filter and task 1 runs after 400 ms; otherwise task 2 runs after 250 ms. Only
 * the last edit in a burst does any work.
 */
package app.ui;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import mx.elvarix.ckastv.ListaActivity;

public final class SearchTextWatcher implements TextWatcher {

    public final ListaActivity activity;

    public SearchTextWatcher(ListaActivity activity) {
        this.activity = activity;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        String query = editable.toString();
        ListaActivity activity = this.activity;
        activity.searchQuery = query;
        Handler handler = activity.mainHandler;
        // With a null token this drops every pending callback and message on mainHandler. Typing
        // "abc" quickly therefore runs only the task posted after "c".
        handler.removeCallbacksAndMessages(null);
        if (activity.searchMode) {
            activity.filter = activity.searchQuery;
            handler.postDelayed(new ListaTask(activity, 1), 400L);
        } else {
            handler.postDelayed(new ListaTask(activity, 2), 250L);
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
