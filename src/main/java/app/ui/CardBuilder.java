/*
 * Builds focusable cards for library items, choosing once per builder between a circular icon
 * style and a rectangular banner style from the stored "estilo_apps" preference. Each card is a
 * vertical LinearLayout holding a clipped FrameLayout and a title label that starts invisible.
 * Focus listeners animate the frame and click listeners act on the item. The helpers (progress
 * bar, badge, label, frame, centered text) make pieces that callers attach to card frames, all
 * sized in dp through CastvUi.dpToPx and coloured with the accent given at construction.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mx.elvarix.ckastv.MainActivity;

public final class CardBuilder {
    public final MainActivity activity;
    public final int accentColor;
    public final MainCallback callbacks;
    public final boolean roundedStyle;

    public CardBuilder(MainActivity activity, int accentColor, MainCallback callbacks) {
        this.activity = activity;
        this.accentColor = accentColor;
        this.callbacks = callbacks;
        // The style is read once here, so a change to the preference affects only builders created
        // afterwards. Any value other than exactly "redondo", including the "banner" default,
        // selects the banner style.
        this.roundedStyle = "redondo".equals(activity.getSharedPreferences("ckastv", 0).getString("estilo_apps", "banner"));
    }

    // ── Construir tarjeta según el estilo elegido ─────────────────────────────────
    public final LinearLayout buildCard(LibraryItem item, boolean wide) {
        return this.roundedStyle ? this.buildRoundedCard(item, wide) : this.buildBannerCard(item, wide);
    }

    private final LinearLayout buildRoundedCard(LibraryItem item, boolean wide) {
        // The circle is 70 dp for wide rows and 62 dp otherwise; the icon padding and the label
        // width below are derived from this size.
        int cardSize = wide ? 70 : 62;

        LinearLayout card = new LinearLayout(this.activity);
        card.setOrientation(1);
        card.setGravity(1);
        card.setClipChildren(false);

        FrameLayout frame = new FrameLayout(this.activity);
        GradientDrawable circleBg = new GradientDrawable();
        // A white oval background together with setClipToOutline makes the frame clip its icon to
        // the circle.
        circleBg.setShape(1);
        circleBg.setColor(-1);
        frame.setBackground((Drawable)circleBg);
        frame.setElevation(CastvUi.dpToPx(this.activity, 3.0F));
        frame.setClipToOutline(true);

        ImageView iconImg = new ImageView(this.activity);
        iconImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is preferred and banner is used only when icon is null; if both are
        // null the circle shows just its white background.
        Drawable poster;
        if (item.icon != null) {
            poster = item.icon;
        } else {
            poster = item.banner;
        }

        iconImg.setImageDrawable(poster);
        // Padding is 16% of the circle size on each side, so 70 dp gives 11.2 dp and leaves about
        // 47.6 dp for the icon.
        int padding = CastvUi.dpToPx(this.activity, (float)cardSize * 0.16F);
        iconImg.setPadding(padding, padding, padding, padding);
        frame.addView((View)iconImg, (ViewGroup.LayoutParams)(new FrameLayout.LayoutParams(-1, -1)));
        card.addView((View)frame
                , (ViewGroup.LayoutParams)(new LinearLayout.LayoutParams(CastvUi.dpToPx(this.activity, (float)cardSize)
                        , CastvUi.dpToPx(this.activity, (float)cardSize))
                )
        );
        TextView label = CastvUi.createTextView(this.activity, item.title,
                9.0F, 600, CastvUi.textColor, false
        );
        label.setPadding(0, CastvUi.dpToPx(this.activity, 7.0F), 0, 0);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // The label may be up to 30 dp wider than the circle (100 dp for wide cards) before it is
        // ellipsized.
        label.setMaxWidth(CastvUi.dpToPx(this.activity, (float)(cardSize + 30)));
        // INVISIBLE rather than GONE keeps the label's height reserved, so making it visible later
        // does not change the card's height.
        label.setVisibility(View.INVISIBLE);
        card.addView((View)label);
        card.setFocusable(true);
        card.setClickable(true);
        card.setOnFocusChangeListener(new FocusHighlightListener(this, frame, label));
        card.setOnClickListener(new CardClickListener(this, item, 2));

        return card;
    }

    private final LinearLayout buildBannerCard(LibraryItem item, boolean wide) {
        // Banner frames are 120x68 dp for wide rows and 104x58 dp otherwise.
        int widthDp = wide ? 120 : 104;

        int heightDp = wide ? 68 : 58;

        LinearLayout card = new LinearLayout(this.activity);
        card.setOrientation(1);
        card.setGravity(1);
        card.setClipChildren(false);

        FrameLayout frame = this.createFrame(widthDp, heightDp, CastvUi.panelColor);
        // With a banner the frame shows it center-cropped. Without one it stacks the icon at
        // 26 dp over an 8 sp single-line title, so the card still names the item.
        if (item.banner != null) {

            ImageView posterView = new ImageView(this.activity);
            posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            posterView.setImageDrawable(item.banner);
            frame.addView((View)posterView
                    , (ViewGroup.LayoutParams)(new FrameLayout.LayoutParams(-1, -1)));
        } else {

            LinearLayout iconColumn = new LinearLayout(this.activity);
            iconColumn.setOrientation(1);
            iconColumn.setGravity(17);

            ImageView iconView = new ImageView(this.activity);
            iconView.setImageDrawable(item.icon);

            iconColumn.addView((View)iconView
                    , (ViewGroup.LayoutParams)(new LinearLayout.LayoutParams(CastvUi.dpToPx(this.activity, 26.0F)
                            , CastvUi.dpToPx(this.activity, 26.0F)))
            );
            TextView textView = CastvUi.createTextView(this.activity, item.title,
                    8.0F, 600, CastvUi.textColor, false
            );

            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setPadding(CastvUi.dpToPx(this.activity, 4.0F)
                    , CastvUi.dpToPx(this.activity, 3.0F)
                    , CastvUi.dpToPx(this.activity, 4.0F)
                    , 0
            );
            iconColumn.addView((View)textView);
            frame.addView((View)iconColumn,
                    (ViewGroup.LayoutParams)(new FrameLayout.LayoutParams(-1, -1))
            );
        }

        // No layout params are passed because createFrame already set LinearLayout params with the
        // banner size.
        card.addView((View)frame);

        TextView label = CastvUi.createTextView(this.activity, item.title,
                9.0F, 600, CastvUi.textColor, false
        );

        label.setPadding(0, CastvUi.dpToPx(this.activity, 8.0F), 0, 0);
        label.setSingleLine(true);
        label.setVisibility(View.INVISIBLE);

        card.addView((View)label);
        // Focus enlarges wide banners by 10% and narrow ones by 8%.
        this.setupFocus(card, frame,   wide ? 1.10F : 1.08F, label);
        card.setOnClickListener(new CardClickListener(this, item, 0));

        return card;
    }

    public final void addProgressBar(FrameLayout card, int widthDp, float percent) {
        // Progress of 1% or less adds nothing; percent is a fraction, so 0.5 fills half the width.
        if (percent > 0.01F) {
            View track = new View(this.activity);

            track.setBackgroundColor(1442840575);
            // A full-width track 4 dp high sits at the bottom. The accent fill added after it is
            // drawn on top, aligned to the bottom start corner.
            card.addView((View)track
                    , (ViewGroup.LayoutParams)(new FrameLayout.LayoutParams(-1
                            , CastvUi.dpToPx(this.activity, 4.0F), 80))
            );

            View fill = new View(this.activity);

            fill.setBackgroundColor(this.accentColor);
            // The fill width is widthDp converted to pixels times percent, but never under 4 dp,
            // so small progress stays visible. If 120 dp is 240 px, a percent of 0.3 gives 72 px.
            int fillWidth = Math.max(CastvUi.dpToPx(this.activity, 4.0F)
                    , Math.round((float)CastvUi.dpToPx(this.activity, (float)widthDp) * percent)
            );

            card.addView((View)fill
                    , (ViewGroup.LayoutParams)(new FrameLayout.LayoutParams(fillWidth
                            , CastvUi.dpToPx(this.activity, 4.0F), 8388691))
            );
        }
    }

    public final void setupFocus(ViewGroup container, FrameLayout frame, float scale, TextView label) {
        container.setFocusable(true);
        container.setClickable(true);
        container.setOnFocusChangeListener(new CardFocusListener(this, frame, scale, label));
    }

    public final TextView createBadge(String texto) {
        int background;
        int textColor;

        // "SIGUIENTE" gets the accent background with white text, while "NUEVO" and every other
        // text each get a fixed colour pair. texto must not be null because equals is called on
        // it.
        if (!texto.equals("SIGUIENTE")) {
            if (texto.equals("NUEVO")) {
                background = -871619;
                textColor = -12899834;
            } else {
                background = -419430401;
                textColor = -15681151;
            }
        } else {
            background = this.accentColor;
            textColor = -1;
        }

        // Only "VISTA" and "VISTO" get a check mark prefix, giving for example "✓ VISTO".
        String labelText = !texto.equals("VISTA") && !texto.equals("VISTO") ? texto : "✓ ".concat(texto);

        TextView badge = CastvUi.createTextView(this.activity, labelText,
                7.5F, 700, textColor, false
        );

        badge.setBackground((Drawable) CastvUi.roundedBackground(background, CastvUi.dpToPx(this.activity, 4.0F)));
        badge.setPadding(
                CastvUi.dpToPx(this.activity, 5.0F), CastvUi.dpToPx(this.activity, 2.0F)
                , CastvUi.dpToPx(this.activity, 5.0F), CastvUi.dpToPx(this.activity, 2.0F)
        );

        // FrameLayout params wrap the text at the top start corner with 6 dp margins, so the badge
        // must be added to a FrameLayout for them to apply.
        android.widget.FrameLayout.LayoutParams params =
                (new FrameLayout.LayoutParams(-2, -2, 8388659))
                ;

        params.setMargins(CastvUi.dpToPx(this.activity, 6.0F), CastvUi.dpToPx(this.activity, 6.0F), 0, 0);
        badge.setLayoutParams((ViewGroup.LayoutParams)params);

        return badge;
    }

    // ── Helpers de construcción de vistas ─────────────────────────────────────────
    public final TextView createLabel(String text, float sp, int weight, int color, int marginTop) {
        // marginTop is applied as top padding in dp, not as a layout margin, so it sits inside any
        // background the label gets.
        TextView label = CastvUi.createTextView(this.activity, text, sp, weight, color, false);

        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(0, CastvUi.dpToPx(this.activity, (float)marginTop), 0, 0);

        return label;
    }

    public final FrameLayout createFrame(int wDp, int hDp, int color) {
        FrameLayout frame = new FrameLayout(this.activity);

        // LinearLayout params size the frame correctly only when its parent is a LinearLayout, as
        // in buildBannerCard.
        frame.setLayoutParams((ViewGroup.LayoutParams)(new LinearLayout.LayoutParams(
                CastvUi.dpToPx(this.activity, (float)wDp)
                , CastvUi.dpToPx(this.activity, (float)hDp))
        ));

        frame.setBackground(CastvUi.roundedBackground(color, CastvUi.dpToPx(this.activity, 10.0F)));

        frame.setElevation(CastvUi.dpToPx(this.activity, 2.0F));

        float cornerPx = CastvUi.dpToPx(this.activity, 10.0F);
        // The outline uses the same 10 dp radius as the background, so clipped children match the
        // drawn corners.
        frame.setOutlineProvider(new RoundedOutlineProvider(cornerPx));
        frame.setClipToOutline(true);

        return frame;
    }

    public final TextView createCenteredText(String text) {
        TextView textView = CastvUi.createTextView(this.activity, text, 10.0F
                , 700, CastvUi.titleColor, true);

        // Gravity 17 centres the text both ways inside the frame it fills, with 6 dp of side
        // padding.
        textView.setGravity(17);

        textView.setPadding(CastvUi.dpToPx(this.activity, 6.0F), 0, CastvUi.dpToPx(this.activity, 6.0F), 0);

        textView.setLayoutParams((ViewGroup.LayoutParams)(new FrameLayout.LayoutParams(-1, -1)));

        return textView;
    }

}
