/*
 * Focus handler for ListaActivity whose mode picks the behaviour. Mode 0 scales a card by 4% and
 * gives its background an accent border. Mode 1 tells the activity which grid cell is selected.
 * Any other mode styles a view-mode button and updates the activity's label. Each branch reads the
 * activity's shared state (accent colour, gridView, viewMode, viewLabel) rather than keeping its
 * own.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import mx.elvarix.ckastv.ListaActivity;

public final class ListFocusListener implements View.OnFocusChangeListener {

    public final int mode;

    public final ListaActivity activity;

    public ListFocusListener(ListaActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        ListaActivity activity = this.activity;

        switch (this.mode) {
            case 0: {
                // Mode 0 requires the view's background to be a GradientDrawable, since the cast
                // is unchecked. Losing focus sets a stroke of zero width and zero colour, which
                // removes the border.
                view.animate()
                        .scaleX(focused ? 1.04F : 1.0F)
                        .scaleY(focused ? 1.04F : 1.0F)
                        .setDuration(120L)
                        .start();
                ((GradientDrawable) view.getBackground())
                        .setStroke(CastvUi.dpToPx(activity, focused ? 2.0F : 0.0F)
                                , focused ? activity.accentColor : 0);
                return;
            }

            case 1: {
                View selectedView;
                if (focused) {
                    // On focus the grid's currently selected child is passed to selectCard; on
                    // blur null is passed instead.
                    selectedView = activity.gridView.getSelectedView();
                } else {
                    selectedView = null;
                }

                activity.selectCard(selectedView);
                return;
            }

            default: {
                view.animate()
                        .scaleX(focused ? 1.12F : 1.0F)
                        .scaleY(focused ? 1.12F : 1.0F)
                        .setDuration(120L)
                        .start();
                if (view.getBackground() instanceof GradientDrawable) {
                    // A button whose tag equals the active viewMode keeps the accent border even
                    // when unfocused, so the current mode stays marked. Other buttons fall back to
                    // a 1 dp strokeColor border.
                    boolean isActive = activity.viewMode.equals(view.getTag());
                    ((GradientDrawable) view.getBackground())
                            .setStroke(CastvUi.dpToPx(activity, focused ? 2.5F : 1.0F)
                                    , !focused && !isActive ? CastvUi.strokeColor : activity.accentColor);
                }

                // Actualizar la etiqueta con el nombre del modo enfocado (o del activo al perder el foco)
                TextView viewLabel = activity.viewLabel;
                String labelText;
                // When focus leaves, the label reverts to the active mode's name. That name is
                // found by matching column 0 of the first five VIEW_OPTIONS rows and showing column
                // 1; if no row matches, the label is emptied. While focused, the label shows the
                // button's content description.
                if (!focused) {
                    String currentMode = activity.viewMode;
                    int index = 0;

                    while (true) {
                        if (index >= ListaActivity.VIEW_OPTIONS.length) {
                            labelText = "";
                            break;
                        }

                        String[] entry = ListaActivity.VIEW_OPTIONS[index];
                        if (entry[0].equals(currentMode)) {
                            labelText = entry[1];
                            break;
                        }

                        ++index;
                    }
                } else {
                    labelText = String.valueOf(view.getContentDescription());
                }

                viewLabel.setText(labelText);
                return;
            }
        }
    }
}
