/*
 * Supplies ListaActivity's grid with one card for each entry of the activity's visibleItems list.
 * getView builds a card only when no recycled view is offered. The layout depends on viewMode, and
 * the card's parts are kept in a MediaCardViews tag. Binding then fills those parts from the
 * LibraryItem at that position and resets any leftover focus effects. If the bound position is the
 * grid's focused selection, the highlight is reapplied in a posted task.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.TaskRunnable2;
import mx.elvarix.ckastv.ListaActivity;

public final class ListaAdapter extends BaseAdapter {
    public final ListaActivity activity;

    public ListaAdapter(ListaActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        // Count and items are read live from the activity's list, so it must call
        // notifyDataSetChanged after changing visibleItems or the grid will index stale positions.
        return this.activity.visibleItems.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int position) {
        return this.activity.visibleItems.get(position);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int position) {
        return position;
    }

    @Override // android.widget.Adapter
    public final View getView(int position, View view, ViewGroup parent) {
        LinearLayout card;
        // Only new cards are built here; recycled ones skip straight to binding. This works
        // because the grid reuses views created in the same viewMode.
        if (view == null) {
            MediaCardViews views = new MediaCardViews();
            // These touch values are defaults. Each layout branch below overwrites them with its
            // own.
            views.touchX = 1.08f;
            views.touchY = 10.0f;
            // Card layout depends on the view mode: "lista" rows, "muro" wide rows, or poster grid
            if (activity.viewMode.equals("lista")) {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(CastvUi.dpToPx(activity, 8.0f), CastvUi.dpToPx(activity, 8.0f), CastvUi.dpToPx(activity, 14.0f), CastvUi.dpToPx(activity, 8.0f));
                row.setBackground(CastvUi.outlinedBackground(activity, 12.0f));
                // The "lista" poster is a small 46 by 69 thumbnail, the usual 2:3 poster ratio.
                FrameLayout poster = activity.buildPosterCard(views, 46, 69);
                row.addView(poster);
                LinearLayout textColumn = new LinearLayout(activity);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setPadding(CastvUi.dpToPx(activity, 14.0f), 0, 0, 0);
                views.ratingView = activity.createLabel(11.5f, 700, CastvUi.textColor, 1);
                textColumn.addView(views.ratingView);
                views.infoView = activity.createLabel(8.5f, 500, CastvUi.textMutedColor, 1);
                views.infoView.setPadding(0, CastvUi.dpToPx(activity, 3.0f), 0, 0);
                textColumn.addView(views.infoView);
                views.badgeView = activity.createLabel(8.5f, 400, CastvUi.textColor, 2);
                views.badgeView.setPadding(0, CastvUi.dpToPx(activity, 4.0f), 0, 0);
                textColumn.addView(views.badgeView);
                // Width 0 with weight 1 makes the text column take all the width left beside the
                // poster.
                row.addView(textColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                views.container = row;
                views.touchX = 1.015f;
                views.touchY = 12.0f;
                card = row;
            } else if (activity.viewMode.equals("muro")) {
                LinearLayout wideRow = new LinearLayout(activity);
                wideRow.setPadding(CastvUi.dpToPx(activity, 8.0f), CastvUi.dpToPx(activity, 8.0f), CastvUi.dpToPx(activity, 12.0f), CastvUi.dpToPx(activity, 8.0f));
                wideRow.setBackground(CastvUi.outlinedBackground(activity, 14.0f));
                // selected marks the wide card, so binding prefers the backdropUrl image over the
                // posterUrl one when backdropUrl is non-empty.
                views.selected = true;
                // The "muro" thumbnail is a wide 168 by 95 frame, not a poster.
                FrameLayout widePoster = activity.buildPosterCard(views, 168, 95);
                wideRow.addView(widePoster);
                LinearLayout wideColumn = new LinearLayout(activity);
                wideColumn.setOrientation(LinearLayout.VERTICAL);
                wideColumn.setPadding(CastvUi.dpToPx(activity, 12.0f), CastvUi.dpToPx(activity, 2.0f), 0, 0);
                views.ratingView = activity.createLabel(11.5f, 700, CastvUi.textColor, 1);
                wideColumn.addView(views.ratingView);
                views.infoView = activity.createLabel(8.0f, 500, CastvUi.textMutedColor, 1);
                views.infoView.setPadding(0, CastvUi.dpToPx(activity, 3.0f), 0, 0);
                wideColumn.addView(views.infoView);
                views.badgeView = activity.createLabel(8.0f, 400, CastvUi.textColor, 4);
                views.badgeView.setLineSpacing(0.0f, 1.15f);
                views.badgeView.setPadding(0, CastvUi.dpToPx(activity, 5.0f), 0, 0);
                wideColumn.addView(views.badgeView);
                wideRow.addView(wideColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                views.container = wideRow;
                views.touchX = 1.03f;
                views.touchY = 14.0f;
                card = wideRow;
            } else {
                boolean isMini = "mini".equals(activity.viewMode);
                boolean isLarge = "grande".equals(activity.viewMode);
                // Poster width is 132 for "grande", 66 for "mini" and 96 for any other mode. The
                // height is the width times 1.5, rounded: 96 gives 144, 66 gives 99 and 132 gives
                // 198.
                int posterWidth = isLarge ? 132 : isMini ? 66 : 96;
                card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                float posterWidthDp = posterWidth;
                FrameLayout gridPoster = activity.buildPosterCard(views, posterWidth, Math.round(posterWidthDp * 1.5f));
                gridPoster.setElevation(CastvUi.dpToPx(activity, 2.0f));
                card.addView(gridPoster);
                views.ratingView = activity.createLabel(isMini ? 7.5f : isLarge ? 10.5f : 9.5f, 600, CastvUi.textColor, 1);
                views.ratingView.setPadding(0, CastvUi.dpToPx(activity, isMini ? 4.0f : 7.0f), 0, 0);
                // Labels get the poster's width so long titles wrap or cut off under the poster
                // and do not widen the cell.
                card.addView(views.ratingView, new LinearLayout.LayoutParams(CastvUi.dpToPx(activity, posterWidthDp), LinearLayout.LayoutParams.WRAP_CONTENT));
                // "mini" cards have no info line, so infoView stays null; binding checks for null
                // before using it.
                if (!isMini) {
                    views.infoView = activity.createLabel(7.5f, 400, CastvUi.textMutedColor, 1);
                    views.infoView.setPadding(0, CastvUi.dpToPx(activity, 2.0f), 0, 0);
                    card.addView(views.infoView, new LinearLayout.LayoutParams(CastvUi.dpToPx(activity, posterWidthDp), LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                // In grid modes the container is the poster card, not the whole cell, so the focus
                // foreground covers only the image.
                views.container = gridPoster;
                views.touchX = isMini ? 1.12f : 1.08f;
                views.touchY = 8.0f;
            }
            // GridView children need AbsListView.LayoutParams. Width here fills the column and
            // height wraps the content.
            card.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            card.setTag(views);
            view = card;
        }
        // Binding from here on runs for both new and recycled cards. Every field that varies per
        // item is set, so no value carries over from a previous item.
        MediaCardViews holder = (MediaCardViews) view.getTag();
        LibraryItem item = (LibraryItem) activity.visibleItems.get(position);
        holder.titleView.setText(item.title);
        holder.ratingView.setText(item.title);
        if (holder.infoView != null) {
            // The detail text is appended after the infoLine only for cards that have a badge
            // line, and only when detail is non-empty and typeCode is not 3; otherwise just the
            // infoLine shows.
            holder.infoView.setText((holder.badgeView == null || item.detail.isEmpty() || item.typeCode == 3) ? item.infoLine : item.infoLine + "  ·  " + item.detail);
        }
        TextView badge = holder.badgeView;
        if (badge != null) {
            badge.setText(item.synopsis);
        }
        ImageLoader.loadImage(holder.posterView, (!holder.selected || item.backdropUrl.isEmpty()) ? item.posterUrl : item.backdropUrl, holder.position + 20);
        if (item.badge.isEmpty()) {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            // "NUEVO" is shown as is with its own colours, and any other non-empty value gets a
            // check-mark prefix.
            boolean isNew = "NUEVO".equals(item.badge);
            holder.subtitleView.setText(isNew ? "NUEVO" : "✓ " + item.badge);
            holder.subtitleView.setTextColor(isNew ? -12899834 : -15681151);
            holder.subtitleView.setBackground(CastvUi.roundedBackground(isNew ? -871619 : -419430401, CastvUi.dpToPx(activity, 4.0f)));
            holder.subtitleView.setVisibility(View.VISIBLE);
        }
        // The bar shows only when progressFraction is above 0.01. Its width is clamped to at least 0.04, so a
        // progressFraction of 0.02 is drawn at 0.04 and stays visible.
        boolean hasProgress = item.progressFraction > 0.01f;
        holder.overlayView.setVisibility(hasProgress ? View.VISIBLE : View.GONE);
        holder.selectorView.setVisibility(hasProgress ? View.VISIBLE : View.GONE);
        holder.selectorView.setScaleX(Math.max(0.04f, item.progressFraction));
        // A recycled view may be the one the activity holds as selected. The reference is dropped
        // because the view now shows a different item.
        if (view == activity.selectedCard) {
            activity.selectedCard = null;
        }
        // A recycled card may still be mid-animation or enlarged from an earlier focus. Scale,
        // elevation and foreground are reset so that no highlight shows on an item that does not
        // have focus.
        view.animate().cancel();
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.setTranslationZ(0.0f);
        holder.container.setForeground(null);
        // If this position is the grid's current selection while the grid has focus, the highlight
        // is reapplied through a task posted to the grid. This runs it on a later pass of the main
        // thread's queue, after the reset above.
        if (position == activity.gridView.getSelectedItemPosition() && activity.gridView.hasFocus()) {
            activity.gridView.post(new TaskRunnable2(this, view, 18));
        }
        return view;
    }
}
