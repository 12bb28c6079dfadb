/*
 * Builds a dimmed overlay with a settings side panel on top of the activity's root layout, and
 * shows and hides it with slide and fade animations. The first constructor creates the overlay and
 * an empty panel once. Each call to rebuild refills the panel with a header, a two-column grid of
 * tiles and a footer, then animates it in. hide animates it out. Every header box and tile goes
 * through bindRow with its own SettingsPanelAction, which receives this panel and a distinct number.
 * openSystemSettings launches a system settings screen and falls back to a broader one if that
 * fails. The second constructor reuses the same fields for arrays.
 */
package app.settings;



import app.ui.AppSettings;
import app.ui.ActionClickListener4;
import app.ui.CastvUi;
import app.ui.DelegateClickListener;
import app.ui.PanelFocusListener;
import app.ui.MainRunnable;
import app.ui.SettingsPanelAction;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import mx.elvarix.ckastv.MainActivity;
import mx.elvarix.ckastv.R;

public final class SettingsPanel {
  /**
   * These fields are typed as Object because the two constructors store different kinds of values
   * in them: the activity and views from the first, arrays and a Choice from the second. Every use
   * casts them back to the type it needs.
   */
  public final Object owner;
  public final Object overlay;
  public final Object panel;
  public final int count;
  public final Object store;
  /**
   * rebuild sets this to the first grid tile it creates. When the second constructor is used, it
   * holds the fallback Choice instead.
   */
  public Object focusedRow;
  /** The accent colour (the third argument of the first constructor), as PanelFocusListener reads it. */
  public int accentColor;

  /**
   * Only creates the overlay and the empty panel and attaches them to root. Nothing shows until
   * rebuild runs. The third argument is stored in count, which rebuild later passes to
   * buildAvatar. onHidden is stored in store.
   */
  public SettingsPanel(MainActivity activity, FrameLayout root, int accentColor,
      MainRunnable onHidden) {
    owner = activity;
    this.count = accentColor;
    this.accentColor = accentColor;
    this.store = onHidden;
    FrameLayout overlay = new FrameLayout(activity);
    this.overlay = overlay;
    // An alpha byte of 0x66 is 102 of 255, so this is roughly 40% opaque black. The overlay is
    // clickable and has its own listener, so a tap outside the panel is handled here and does not
    // reach the screen underneath.
    overlay.setBackgroundColor(0x66000000);
    overlay.setVisibility(View.GONE);
    overlay.setClickable(true);
    overlay.setOnClickListener(new ActionClickListener4(1, this));

    LinearLayout panel = new LinearLayout(activity);
    this.panel = panel;
    panel.setOrientation(LinearLayout.VERTICAL);
    // The panel is made clickable so that a tap inside it is consumed by the panel and does not
    // reach the overlay's click listener behind it.
    panel.setClickable(true);
    GradientDrawable bg = CastvUi.roundedBackground(
        CastvUi.withAlpha(CastvUi.panelColor, 245), CastvUi
            .dpToPx(activity, 24));
    bg.setStroke(CastvUi.dpToPx(activity, 1), CastvUi.strokeColor);
    panel.setBackground(bg);
    panel.setElevation(CastvUi.dpToPx(activity, 16));
    panel.setPadding(CastvUi.dpToPx(activity, 18),
        CastvUi.dpToPx(activity, 18),
        CastvUi.dpToPx(activity, 18),
        CastvUi.dpToPx(activity, 14));

    // The panel is 330dp wide and fills the height, pinned to the end edge. It has 16dp margins on
    // the top, right and bottom, and none on the left.
    FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
        CastvUi.dpToPx(activity, 330),
        FrameLayout.LayoutParams.MATCH_PARENT,
        Gravity.END);
    panelLp.setMargins(0, CastvUi.dpToPx(activity, 16),
        CastvUi.dpToPx(activity, 16), CastvUi.dpToPx(activity, 16));
    overlay.addView(panel, panelLp);

    root.addView(overlay, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
  }

  // Built this way, the same fields hold lookup tables instead of views.
  public SettingsPanel(int[] kinds, Object[] choices, int[] flags,
      int[][][] matrix, Object fallback) {
    // rebuild and hide cast these fields to MainActivity, FrameLayout and LinearLayout, so an
    // instance built by this constructor must never call them.
    this.owner = kinds;
    this.overlay = choices;
    this.panel = matrix;
    this.store = flags;
    this.focusedRow = fallback;
    this.count = kinds.length;
  }

/**
 * Every call discards the old content and rebuilds everything. The date, profile name and network
 * label therefore reflect the moment the panel opens. The method both fills the panel and starts
 * the opening animation.
 */
public void rebuild() {
    LinearLayout panel = (LinearLayout) this.panel;
    panel.removeAllViews();
    // Cleared so that the loop below records the first tile of this build rather than a view left
    // over from an earlier one.
    focusedRow = null;
    MainActivity activity = (MainActivity) owner;

    LinearLayout top = new LinearLayout(activity);
    top.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout dateBox = new LinearLayout(activity);
    dateBox.setOrientation(LinearLayout.VERTICAL);
    // The pattern gives the abbreviated weekday, the day of the month and the abbreviated month in
    // the es-MX locale. Only the first character is then upper-cased; the rest keeps the locale's
    // casing.
    String date = String.format(new Locale("es", "MX"),
        "%1$ta, %1$te de %1$tb", Calendar.getInstance());
    date = Character.toUpperCase(date.charAt(0)) + date.substring(1);
    dateBox.addView(CastvUi.createTextView(activity, date, 10, 600,
        CastvUi.textMutedColor, false));
    // TextClock uses the 24-hour format when the system is set to 24-hour time, and the 12-hour
    // one otherwise.
    TextClock clock = new TextClock(activity);
    clock.setFormat12Hour("h:mm a");
    clock.setFormat24Hour("H:mm");
    clock.setTextSize(24);
    clock.setTextColor(CastvUi.textColor);
    clock.setTypeface(CastvUi.getAppTypeface(activity));
    clock.setFontVariationSettings("'wght' 700");
    clock.setPadding(0, CastvUi.dpToPx(activity, 2), 0, 0);
    dateBox.addView(clock);
    // A zero width with weight 1 makes the date box take all the leftover width, which pushes the
    // settings shortcut and the profile box to the end of the row.
    top.addView(dateBox, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    LinearLayout settingsShortcut = new LinearLayout(activity);
    settingsShortcut.setOrientation(LinearLayout.VERTICAL);
    settingsShortcut.setGravity(Gravity.CENTER_HORIZONTAL);
    View gear = CastvUi.createIconView(activity, R.drawable.ic_settings,
        CastvUi.textColor, CastvUi.placeholderColor, 40);
    settingsShortcut.addView(gear);
    TextView gearTxt = CastvUi.createTextView(activity,
        "Toda la\nconfiguración", 7, 600,
        CastvUi.textMutedColor, false);
    gearTxt.setGravity(Gravity.CENTER);
    gearTxt.setPadding(0, CastvUi.dpToPx(activity, 3), 0, 0);
    settingsShortcut.addView(gearTxt);
    settingsShortcut.setPadding(CastvUi.dpToPx(activity, 6),
        CastvUi.dpToPx(activity, 4), CastvUi.dpToPx(activity, 6),
        CastvUi.dpToPx(activity, 4));
    settingsShortcut.setBackground(
        CastvUi.roundedBackground(Color.TRANSPARENT,
            CastvUi.dpToPx(activity, 12)));
    // The header shortcuts are bound the same way as the grid tiles, so they are focusable and
    // clickable too. They are not recorded in focusedRow.
    bindRow(settingsShortcut, new SettingsPanelAction(this,9));
    top.addView(settingsShortcut);

    FrameLayout avatar = CastvUi.buildAvatar(activity, 40, count);
    LinearLayout profileBox = new LinearLayout(activity);
    profileBox.setOrientation(LinearLayout.VERTICAL);
    profileBox.setGravity(Gravity.CENTER_HORIZONTAL);
    profileBox.setPadding(CastvUi.dpToPx(activity, 10), 0, 0, 0);
    profileBox.addView(avatar);
    String profName = new AppSettings(activity, 0).getProfileName();
    // An empty stored profile name falls back to the label "Perfil".
    profName = profName.isEmpty() ? "Perfil" : profName;
    TextView profLbl = CastvUi.createTextView(activity, profName, 7,
        600, CastvUi.textMutedColor, false);
    profLbl.setPadding(0, CastvUi.dpToPx(activity, 3), 0, 0);
    profLbl.setMaxWidth(CastvUi.dpToPx(activity, 60));
    profLbl.setSingleLine(true);
    profileBox.addView(profLbl);
    profileBox.setPadding(CastvUi.dpToPx(activity, 6),
        CastvUi.dpToPx(activity, 4), CastvUi.dpToPx(activity, 6),
        CastvUi.dpToPx(activity, 4));
    profileBox.setBackground(
        CastvUi.roundedBackground(Color.TRANSPARENT,
            CastvUi.dpToPx(activity, 12)));
    bindRow(profileBox, new SettingsPanelAction(this,14));
    top.addView(profileBox);
    panel.addView(top);

    ScrollView scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setClipChildren(false);

    LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(0, CastvUi.dpToPx(activity, 14), 0,
        CastvUi.dpToPx(activity, 6));
    list.setClipChildren(false);
    list.setClipToPadding(false);
    scroll.addView(list);

    // Each step tolerates a missing value: no service, no active network or no capabilities all
    // lead to "Sin red". Ethernet is tested before Wi-Fi, so a network reporting both transports
    // shows "Ethernet". Any other transport shows "Red".
    ConnectivityManager connectivity =
        activity.getSystemService(ConnectivityManager.class);
    Network network = connectivity != null
        ? connectivity.getActiveNetwork() : null;
    NetworkCapabilities caps = network != null
        ? connectivity.getNetworkCapabilities(network) : null;
    String networkLabel = caps == null ? "Sin red"
        : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Ethernet"
        : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
        : "Red";

    // Each row holds an icon resource, a label and the action for its tile. Array order is the
    // reading order in the grid: left tile, then right tile, then the next pair.
    Object[][] rows = new Object[][] {
        { R.drawable.ic_devices, "Entradas", new SettingsPanelAction(this,15) },
        { R.drawable.ic_display, "Pantalla", new SettingsPanelAction(this, 1) },
        { R.drawable.ic_volume, "Sonido", new SettingsPanelAction(this, 2) },
        { R.drawable.ic_network,
            networkLabel, new SettingsPanelAction(this, 3) },
        { R.drawable.ic_bluetooth, "Bluetooth",
            new SettingsPanelAction(this, 4) },
        { R.drawable.ic_accessibility, "Accesibilidad",
            new SettingsPanelAction(this, 5) },
        { R.drawable.ic_screensaver, "Protector de pantalla",
            new SettingsPanelAction(this, 6) },
        { R.drawable.ic_clock, "Fecha y hora", new SettingsPanelAction(this,7) },
        { R.drawable.ic_apps, "Aplicaciones", new SettingsPanelAction(this, 10) },
        { R.drawable.ic_library, "Actualizar biblioteca",
            new SettingsPanelAction(this, 11) },
        { R.drawable.ic_app_settings, "Apariencia de CASTV",
            new SettingsPanelAction(this, 12) },
        { R.drawable.ic_system, "Actualizar CASTV", new SettingsPanelAction(this, 13) } };

    LinearLayout pair = null;
    for (int i = 0; i < rows.length; i++) {
      // Every even index starts a new horizontal pair with a 10dp bottom margin. The 12 rows here
      // give 6 pairs, with indices 0 and 1 in the first pair. If the count were odd, the last pair
      // would hold one weighted tile, which would then span the full width.
      if (i % 2 == 0) {
        pair = new LinearLayout(activity);
        pair.setClipChildren(false);
        LinearLayout.LayoutParams pairLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        pairLp.setMargins(0, 0, 0, CastvUi.dpToPx(activity, 10));
        list.addView(pair, pairLp);
      }

      int icon = (Integer) rows[i][0];
      String label = (String) rows[i][1];
      Runnable action = (Runnable) rows[i][2];

      LinearLayout tile = new LinearLayout(activity);
      tile.setGravity(Gravity.CENTER_VERTICAL);
      tile.setPadding(CastvUi.dpToPx(activity, 12), 0,
          CastvUi.dpToPx(activity, 8), 0);
      GradientDrawable tileBg = CastvUi.roundedBackground(CastvUi.placeholderColor, CastvUi.dpToPx(activity, 16));
      tileBg.setStroke(CastvUi.dpToPx(activity, 1), Color.TRANSPARENT);
      tile.setBackground(tileBg);

      ImageView rowIcon = new ImageView(activity);
      rowIcon.setImageResource(icon);
      rowIcon.setImageTintList(ColorStateList.valueOf(CastvUi.textColor));
      tile.addView(rowIcon, new LinearLayout.LayoutParams(CastvUi.dpToPx(activity, 18), CastvUi.dpToPx(activity, 18)));

      TextView rowText = CastvUi.createTextView(activity, label, 10,
          600, CastvUi.textColor, false);
      rowText.setPadding(CastvUi.dpToPx(activity, 9), 0, 0, 0);
      rowText.setMaxLines(2);
      tile.addView(rowText);

      bindRow(tile, action);

      LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(
          0, CastvUi.dpToPx(activity, 52), 1f);
      // Only the right-hand (odd) tile gets a 10dp left margin, which forms the gap between the
      // two columns. Both tiles have weight 1, so they split the remaining width equally.
      tileLp.setMargins(i % 2 == 0 ? 0 : CastvUi.dpToPx(activity, 10),
          0, 0, 0);
      pair.addView(tile, tileLp);

      // Only the first tile created, "Entradas", is recorded here. The header boxes bound earlier
      // are never stored in focusedRow.
      if (focusedRow == null) {
        focusedRow = tile;
      }
    }
    // A zero height with weight 1 lets the scrolling grid fill the space between the header and
    // the footer, so only the grid scrolls.
    panel.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

    LinearLayout bot = new LinearLayout(activity);
    bot.setGravity(Gravity.CENTER_VERTICAL);
    bot.setPadding(CastvUi.dpToPx(activity, 4),
        CastvUi.dpToPx(activity, 8), CastvUi.dpToPx(activity, 4), 0);
    ImageView watermark = new ImageView(activity);
    // The watermark image is chosen from CastvUi.darkTheme as it stands when rebuild runs.
    watermark.setImageResource(CastvUi.darkTheme
        ? R.drawable.ic_watermark_dark : R.drawable.ic_watermark_light);
    bot.addView(watermark, new LinearLayout.LayoutParams(
        CastvUi.dpToPx(activity, 20), CastvUi.dpToPx(activity, 20)));

    TextView version = CastvUi.createTextView(activity,
        "CASTV 2.4.2 · Un sistema desarrollado por ACME", 7.5f,
        500, CastvUi.textMutedColor, false);
    version.setPadding(CastvUi.dpToPx(activity, 8), 0, 0, 0);
    bot.addView(version);
    panel.addView(bot);

    // The overlay fades from 0 to 1 alpha over 160ms. The panel starts shifted 360dp toward the
    // end edge, which is more than its 330dp width plus its 16dp margin (346dp), so it begins
    // completely off screen. It then slides in over 240ms, and SettingsPanelAction with 8 runs once
    // the slide finishes.
    FrameLayout overlay = (FrameLayout) this.overlay;
    overlay.setVisibility(View.VISIBLE);
    overlay.setAlpha(0f);
    overlay.animate().alpha(1f).setDuration(160).start();
    panel.setTranslationX(CastvUi.dpToPx(activity, 360));
    panel.animate().translationX(0f).setDuration(240)
        .withEndAction(new SettingsPanelAction(this,8))
        .start();
  }

  /**
   * Makes the row focusable and clickable so it works with both focus navigation and touch. Clicks
   * are routed to back through DelegateClickListener. All rows share one PanelFocusListener
   * created with this panel.
   */
  public void bindRow(LinearLayout row, Runnable back) {
    row.setFocusable(true);
    row.setClickable(true);
    row.setOnClickListener(new DelegateClickListener(back, 2));
    row.setOnFocusChangeListener(new PanelFocusListener(0, this));
  }

  /**
   * Tries the given intent action first. Any exception, such as no activity being able to handle
   * it, falls through to the general settings screen. If that also throws, a short toast is shown
   * and nothing else happens.
   */
  public void openSystemSettings(String action) {
    Activity activity = (MainActivity) owner;
    try {
      activity.startActivity(
          new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return;
    } catch (Exception ignored) {
    }
    try {
      activity.startActivity(
          new Intent(Settings.ACTION_SETTINGS).addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception fallback) {
      Toast.makeText(activity,
          "Esta TV no permite abrir esa configuración",
          Toast.LENGTH_SHORT).show();
    }
  }

  /** Opens the panel when it is hidden and closes it when it shows, as the MENU key does. */
  public void toggle() {
    if (((FrameLayout) overlay).getVisibility() == View.VISIBLE) {
      hide();
    } else {
      rebuild();
    }
  }

  /**
   * Does nothing unless the overlay is visible. Otherwise the panel slides 360dp back off screen
   * while the overlay fades out, both over 200ms, and SettingsPanelAction with 0 runs when the fade
   * ends. A second call made during the fade still finds the overlay visible and starts both
   * animations again.
   */
  public void hide() {
    FrameLayout overlay = (FrameLayout) this.overlay;
    if (overlay.getVisibility() != View.VISIBLE) {
      return;
    }
    ((LinearLayout) panel).animate().translationX(CastvUi.dpToPx((MainActivity) owner, 360))
        .setDuration(200).start();
    overlay.animate().alpha(0f).setDuration(200)
        .withEndAction(new SettingsPanelAction(this,0)).start();
  }
}
