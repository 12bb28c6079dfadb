/*
 * Builds the trailer button and the cast carousel from a SearchState on the UI thread. trailerKey holds
 * a YouTube video key, and cast holds {name, character, photo URL} arrays. Each section is added
 * only when its data is non-empty, so an empty SearchState adds nothing. Views are only appended
 * to the given containers, which are never cleared here.
 */
package app.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class DetailsSectionBuilder implements Runnable {
    public final Activity activity;
    public final SearchState info;
    public final int accentColor;
    public final LinearLayout trailerContainer;
    public final LinearLayout castContainer;

    public DetailsSectionBuilder(Activity activity, SearchState info, int accentColor, LinearLayout trailerContainer, LinearLayout castContainer) {
        this.activity = activity;
        this.info = info;
        this.accentColor = accentColor;
        this.trailerContainer = trailerContainer;
        this.castContainer = castContainer;
    }

    @Override
    public final void run() {
        // Solo si la actividad no está terminando
        Activity currentActivity = this.activity;
        // TmdbDetailsLoader can post this after its network call, when the screen may already be
        // closing; the finishing check then skips building views.
        if (!currentActivity.isFinishing()) {
            // Botón de tráiler si se encontró un video de YouTube
            if (!this.info.trailerKey.isEmpty()) {
                View trailerButton = CastvUi.createButton(currentActivity, "▶  Tráiler", this.accentColor, false);
                // Type 0 makes ActivityActionListener open the key stored in trailerKey; the whole
                // SearchState is passed in and read at click time.
                trailerButton.setOnClickListener(new ActivityActionListener(currentActivity, this.info, 0));
                this.trailerContainer.addView(trailerButton, CastvUi.buttonParams(currentActivity));
            }

            // Si se encontró elenco, lo agregamos al cast container
            if (!this.info.cast.isEmpty()) {
                LinearLayout castBox = new LinearLayout(currentActivity);
                castBox.setOrientation(LinearLayout.VERTICAL);
                castBox.setPadding(0, CastvUi.dpToPx(currentActivity, 8.0F), 0, 0);

                TextView title = CastvUi.createTextView(currentActivity, "ELENCO", 9.0F, 700, CastvUi.textMutedColor, false);
                castBox.addView(title);

                HorizontalScrollView scrollView = new HorizontalScrollView(currentActivity);
                scrollView.setHorizontalScrollBarEnabled(false);
                // Clipping is turned off on both the scroll view and the row so that children can
                // draw outside their bounds instead of being cut at the edges.
                scrollView.setClipChildren(false);
                LinearLayout row = new LinearLayout(currentActivity);
                row.setPadding(0, CastvUi.dpToPx(currentActivity, 8.0F), 0, CastvUi.dpToPx(currentActivity, 8.0F));
                row.setClipChildren(false);

                // When TmdbDetailsLoader builds the list it has at most twelve entries, so the row
                // holds at most twelve columns.
                for (String[] person : (ArrayList<String[]>) this.info.cast) {
                    // Item de Cast (foto circular + nombre)
                    LinearLayout personColumn = new LinearLayout(currentActivity);
                    personColumn.setOrientation(LinearLayout.VERTICAL);
                    personColumn.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Each column is focusable so focus navigation can land on each person and
                    // trigger the focus listener.
                    personColumn.setFocusable(true);
                    personColumn.setOnFocusChangeListener(new FocusScaleListener());

                    FrameLayout photoContainer = new FrameLayout(currentActivity);
                    GradientDrawable circle = new GradientDrawable();
                    circle.setShape(GradientDrawable.OVAL);
                    circle.setColor(CastvUi.placeholderColor);
                    photoContainer.setBackground(circle);
                    // Clipping to the outline of the oval background crops the square photo into a
                    // circle.
                    photoContainer.setClipToOutline(true);

                    ImageView photo = new ImageView(currentActivity);
                    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    photoContainer.addView(photo, new FrameLayout.LayoutParams(-1, -1));
                    // An empty URL leaves only the placeholder-colored circle; the 64 dp value
                    // passed to the loader matches the container size set below.
                    if (!person[2].isEmpty()) ImageLoader.loadImage(photo, person[2], CastvUi.dpToPx(currentActivity, 64.0F));

                    personColumn.addView(photoContainer, new LinearLayout.LayoutParams(CastvUi.dpToPx(currentActivity, 64.0F), CastvUi.dpToPx(currentActivity, 64.0F)));
                    
                    TextView nameTv = CastvUi.createTextView(currentActivity, person[0], 9.0F, 700, CastvUi.textColor, false);
                    nameTv.setMaxLines(1); nameTv.setEllipsize(TextUtils.TruncateAt.END); nameTv.setGravity(Gravity.CENTER);
                    // A fixed 90 dp width with one ellipsized line keeps every column equally
                    // wide, however long the name is; the 64 dp photo is centered within it.
                    personColumn.addView(nameTv, new LinearLayout.LayoutParams(CastvUi.dpToPx(currentActivity, 90.0F), -2));
                    
                    TextView charTv = CastvUi.createTextView(currentActivity, person[1], 8.0F, 400, CastvUi.textMutedColor, false);
                    charTv.setMaxLines(1); charTv.setEllipsize(TextUtils.TruncateAt.END); charTv.setGravity(Gravity.CENTER);
                    personColumn.addView(charTv, new LinearLayout.LayoutParams(CastvUi.dpToPx(currentActivity, 90.0F), -2));

                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-2, -2);
                    itemParams.setMargins(0, 0, CastvUi.dpToPx(currentActivity, 6.0F), 0);
                    row.addView(personColumn, itemParams);
                }

                // The row keeps its natural width inside the scroll view, so it scrolls
                // horizontally within the fixed 640 dp carousel set below.
                scrollView.addView(row);
                
                // Dimensiones del carrusel del Cast
                castBox.addView(scrollView, new LinearLayout.LayoutParams(CastvUi.dpToPx(currentActivity, 640.0F), -2));
                
                this.castContainer.addView(castBox);
            }
        }
    }
}
