/*
 * Supplies ListaActivity's grid with one card for each entry of the activity's visibleItems list.
 * getView builds a card only when no recycled view is offered. The layout depends on viewMode, and
 * the card's parts are kept in a MediaCardViews tag. Binding then fills those parts from the
 * LibraryItem at that position and resets any leftover focus effects. If the bound position is the
 * grid's focused selection, the highlight is reapplied in a posted task.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.ArgumentRunnable;
import mx.elvarix.ckastv.ListaActivity;

public final class ListaAdapter extends BaseAdapter {
    public final ListaActivity activity;

    public ListaAdapter(ListaActivity listaActivity) {
        this.activity = listaActivity;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        // Count and items are read live from the activity's list, so it must call
        // notifyDataSetChanged after changing visibleItems or the grid will index stale positions.
        return this.activity.visibleItems.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        return this.activity.visibleItems.get(i);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        return i;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        LinearLayout linearLayout;
        ListaActivity listaActivity = this.activity;
        // Only new cards are built here; recycled ones skip straight to binding. This works
        // because the grid reuses views created in the same viewMode.
        if (view == null) {
            MediaCardViews mediaCardViews = new MediaCardViews();
            // These touch values are defaults. Each layout branch below overwrites them with its
            // own.
            mediaCardViews.touchX = 1.08f;
            mediaCardViews.touchY = 10.0f;
            // Card layout depends on the view mode: "lista" rows, "muro" wide rows, or poster grid
            if (listaActivity.viewMode.equals("lista")) {
                LinearLayout linearLayout2 = new LinearLayout(listaActivity);
                linearLayout2.setGravity(16);
                linearLayout2.setPadding(CastvUi.dpToPx(listaActivity, 8.0f), CastvUi.dpToPx(listaActivity, 8.0f), CastvUi.dpToPx(listaActivity, 14.0f), CastvUi.dpToPx(listaActivity, 8.0f));
                linearLayout2.setBackground(CastvUi.outlinedBackground(listaActivity, 12.0f));
                // The "lista" poster is a small 46 by 69 thumbnail, the usual 2:3 poster ratio.
                FrameLayout buildPosterCard = listaActivity.buildPosterCard(mediaCardViews, 46, 69);
                linearLayout2.addView(buildPosterCard);
                LinearLayout linearLayout3 = new LinearLayout(listaActivity);
                linearLayout3.setOrientation(1);
                linearLayout3.setPadding(CastvUi.dpToPx(listaActivity, 14.0f), 0, 0, 0);
                mediaCardViews.ratingView = listaActivity.createLabel(11.5f, 700, CastvUi.textColor, 1);
                linearLayout3.addView(mediaCardViews.ratingView);
                mediaCardViews.infoView = listaActivity.createLabel(8.5f, 500, CastvUi.textMutedColor, 1);
                mediaCardViews.infoView.setPadding(0, CastvUi.dpToPx(listaActivity, 3.0f), 0, 0);
                linearLayout3.addView(mediaCardViews.infoView);
                mediaCardViews.badgeView = listaActivity.createLabel(8.5f, 400, CastvUi.textColor, 2);
                mediaCardViews.badgeView.setPadding(0, CastvUi.dpToPx(listaActivity, 4.0f), 0, 0);
                linearLayout3.addView(mediaCardViews.badgeView);
                // Width 0 with weight 1 makes the text column take all the width left beside the
                // poster.
                linearLayout2.addView(linearLayout3, new LinearLayout.LayoutParams(0, -2, 1.0f));
                mediaCardViews.container = linearLayout2;
                mediaCardViews.touchX = 1.015f;
                mediaCardViews.touchY = 12.0f;
                linearLayout = linearLayout2;
            } else if (listaActivity.viewMode.equals("muro")) {
                LinearLayout linearLayout4 = new LinearLayout(listaActivity);
                linearLayout4.setPadding(CastvUi.dpToPx(listaActivity, 8.0f), CastvUi.dpToPx(listaActivity, 8.0f), CastvUi.dpToPx(listaActivity, 12.0f), CastvUi.dpToPx(listaActivity, 8.0f));
                linearLayout4.setBackground(CastvUi.outlinedBackground(listaActivity, 14.0f));
                // selected marks the wide card, so binding prefers the genre image over the
                // tagline one when genre is non-empty.
                mediaCardViews.selected = true;
                // The "muro" thumbnail is a wide 168 by 95 frame, not a poster.
                FrameLayout buildPosterCard2 = listaActivity.buildPosterCard(mediaCardViews, 168, 95);
                linearLayout4.addView(buildPosterCard2);
                LinearLayout linearLayout5 = new LinearLayout(listaActivity);
                linearLayout5.setOrientation(1);
                linearLayout5.setPadding(CastvUi.dpToPx(listaActivity, 12.0f), CastvUi.dpToPx(listaActivity, 2.0f), 0, 0);
                mediaCardViews.ratingView = listaActivity.createLabel(11.5f, 700, CastvUi.textColor, 1);
                linearLayout5.addView(mediaCardViews.ratingView);
                mediaCardViews.infoView = listaActivity.createLabel(8.0f, 500, CastvUi.textMutedColor, 1);
                mediaCardViews.infoView.setPadding(0, CastvUi.dpToPx(listaActivity, 3.0f), 0, 0);
                linearLayout5.addView(mediaCardViews.infoView);
                mediaCardViews.badgeView = listaActivity.createLabel(8.0f, 400, CastvUi.textColor, 4);
                mediaCardViews.badgeView.setLineSpacing(0.0f, 1.15f);
                mediaCardViews.badgeView.setPadding(0, CastvUi.dpToPx(listaActivity, 5.0f), 0, 0);
                linearLayout5.addView(mediaCardViews.badgeView);
                linearLayout4.addView(linearLayout5, new LinearLayout.LayoutParams(0, -2, 1.0f));
                mediaCardViews.container = linearLayout4;
                mediaCardViews.touchX = 1.03f;
                mediaCardViews.touchY = 14.0f;
                linearLayout = linearLayout4;
            } else {
                boolean equals = "mini".equals(listaActivity.viewMode);
                boolean equals2 = "grande".equals(listaActivity.viewMode);
                // Poster width is 132 for "grande", 66 for "mini" and 96 for any other mode. The
                // height is the width times 1.5, rounded: 96 gives 144, 66 gives 99 and 132 gives
                // 198.
                int i2 = equals2 ? 132 : equals ? 66 : 96;
                linearLayout = new LinearLayout(listaActivity);
                linearLayout.setOrientation(1);
                float f = i2;
                FrameLayout buildPosterCard3 = listaActivity.buildPosterCard(mediaCardViews, i2, Math.round(f * 1.5f));
                buildPosterCard3.setElevation(CastvUi.dpToPx(listaActivity, 2.0f));
                linearLayout.addView(buildPosterCard3);
                mediaCardViews.ratingView = listaActivity.createLabel(equals ? 7.5f : equals2 ? 10.5f : 9.5f, 600, CastvUi.textColor, 1);
                mediaCardViews.ratingView.setPadding(0, CastvUi.dpToPx(listaActivity, equals ? 4.0f : 7.0f), 0, 0);
                // Labels get the poster's width so long titles wrap or cut off under the poster
                // and do not widen the cell.
                linearLayout.addView(mediaCardViews.ratingView, new LinearLayout.LayoutParams(CastvUi.dpToPx(listaActivity, f), -2));
                // "mini" cards have no info line, so infoView stays null; binding checks for null
                // before using it.
                if (!equals) {
                    mediaCardViews.infoView = listaActivity.createLabel(7.5f, 400, CastvUi.textMutedColor, 1);
                    mediaCardViews.infoView.setPadding(0, CastvUi.dpToPx(listaActivity, 2.0f), 0, 0);
                    linearLayout.addView(mediaCardViews.infoView, new LinearLayout.LayoutParams(CastvUi.dpToPx(listaActivity, f), -2));
                }
                // In grid modes the container is the poster card, not the whole cell, so the focus
                // foreground covers only the image.
                mediaCardViews.container = buildPosterCard3;
                mediaCardViews.touchX = equals ? 1.12f : 1.08f;
                mediaCardViews.touchY = 8.0f;
            }
            // GridView children need AbsListView.LayoutParams. Width here fills the column and
            // height wraps the content.
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            linearLayout.setTag(mediaCardViews);
            view = linearLayout;
        }
        // Binding from here on runs for both new and recycled cards. Every field that varies per
        // item is set, so no value carries over from a previous item.
        MediaCardViews mediaCardViews2 = (MediaCardViews) view.getTag();
        LibraryItem libraryItem = (LibraryItem) listaActivity.visibleItems.get(i);
        mediaCardViews2.titleView.setText(libraryItem.title);
        mediaCardViews2.ratingView.setText(libraryItem.title);
        if (mediaCardViews2.infoView != null) {
            // The backdropUrl text is appended after the overview only for cards that have a badge
            // line, and only when backdropUrl is non-empty and itemId is not 3; otherwise just the
            // overview shows.
            mediaCardViews2.infoView.setText((mediaCardViews2.badgeView == null || libraryItem.backdropUrl.isEmpty() || libraryItem.itemId == 3) ? libraryItem.overview : libraryItem.overview + "  ·  " + libraryItem.backdropUrl);
        }
        TextView textView = mediaCardViews2.badgeView;
        if (textView != null) {
            textView.setText(libraryItem.releaseDate);
        }
        ImageLoader.loadImage(mediaCardViews2.posterView, (!mediaCardViews2.selected || libraryItem.genre.isEmpty()) ? libraryItem.tagline : libraryItem.genre, mediaCardViews2.position + 20);
        if (libraryItem.originalTitle.isEmpty()) {
            mediaCardViews2.subtitleView.setVisibility(8);
        } else {
            // "NUEVO" is shown as is with its own colours, and any other non-empty value gets a
            // check-mark prefix.
            boolean equals3 = "NUEVO".equals(libraryItem.originalTitle);
            mediaCardViews2.subtitleView.setText(equals3 ? "NUEVO" : "✓ " + libraryItem.originalTitle);
            mediaCardViews2.subtitleView.setTextColor(equals3 ? -12899834 : -15681151);
            mediaCardViews2.subtitleView.setBackground(CastvUi.roundedBackground(equals3 ? -871619 : -419430401, CastvUi.dpToPx(listaActivity, 4.0f)));
            mediaCardViews2.subtitleView.setVisibility(0);
        }
        // The bar shows only when scale is above 0.01. Its width is clamped to at least 0.04, so a
        // scale of 0.02 is drawn at 0.04 and stays visible.
        boolean z = libraryItem.scale > 0.01f;
        mediaCardViews2.overlayView.setVisibility(z ? 0 : 8);
        mediaCardViews2.selectorView.setVisibility(z ? 0 : 8);
        mediaCardViews2.selectorView.setScaleX(Math.max(0.04f, libraryItem.scale));
        // A recycled view may be the one the activity holds as selected. The reference is dropped
        // because the view now shows a different item.
        if (view == listaActivity.selectedCard) {
            listaActivity.selectedCard = null;
        }
        // A recycled card may still be mid-animation or enlarged from an earlier focus. Scale,
        // elevation and foreground are reset so that no highlight shows on an item that does not
        // have focus.
        view.animate().cancel();
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.setTranslationZ(0.0f);
        mediaCardViews2.container.setForeground(null);
        // If this position is the grid's current selection while the grid has focus, the highlight
        // is reapplied through a task posted to the grid. This runs it on a later pass of the main
        // thread's queue, after the reset above.
        if (i == listaActivity.gridView.getSelectedItemPosition() && listaActivity.gridView.hasFocus()) {
            listaActivity.gridView.post(new ArgumentRunnable(this, view, 18));
        }
        return view;
    }
}
