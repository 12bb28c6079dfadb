/*
 * Holds the views of one media card together with its list position, last touch coordinates and
 * selected flag, so a card's child views are kept together and reused.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class MediaCardViews {
    public ViewGroup container;
    public View overlayView;
    public View selectorView;
    public ImageView posterView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView ratingView;
    public TextView infoView;
    public TextView badgeView;
    public int position;
    public float touchX;
    public float touchY;
    public boolean selected;
}
