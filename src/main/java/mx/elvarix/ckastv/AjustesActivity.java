/*
 * Builds the settings screen as one scrolling column of rows made in code, grouped under section
 * headers, where each row's subtitle is a live summary read from AppSettings, shared preferences,
 * the database or NasClient. onCreate resolves the accent color, creates the scroll container and
 * contentLayout, and then calls buildSettingsList. That method clears contentLayout and refills it
 * through addSectionHeader and addSettingsRow. addSettingsRow records the first clickable row so
 * it can take initial focus, and the last row added so a caller can keep a reference to it. Clicks
 * go to listener objects that receive this activity, which is why the dialog methods are public.
 * Scanning, connection tests and profile photo import run on new threads, and buildSettingsList
 * can be called again to refresh every summary.
 */
package mx.elvarix.ckastv;

import app.audio.TaskRunnable2;


import app.playback.ActionTask;

import app.ui.AjustesClickListener;
import app.ui.Category;
import app.ui.CastvUi;
import app.ui.CkastvDatabase;
import app.ui.ConnectorLink;
import app.ui.InputDialogListener;
import app.ui.DockAddListener;
import app.ui.FolderRowListener;
import app.ui.LibraryScanRunnable;
import app.ui.SyncManager;
import app.ui.LibraryItem;
import app.ui.NasClient;
import app.ui.AppSettings;
import app.ui.SaveSettingsListener;
import app.ui.SettingsClickListener;
import app.ui.SettingsDialogListener;
import app.ui.SettingsRunnable;
import app.ui.SmbSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;

public class AjustesActivity extends Activity {
    /**
     * THEME_NAMES and THEME_COLORS are parallel arrays: entry i of one pairs with entry i of the
     * other. buildSettingsList turns a stored accent value into its display name through that
     * shared index, so both arrays must keep the same length and order.
     */
    public static final String[] THEME_NAMES = {"Del tema", "Violeta Nova", "Cian", "Azul Tienda Demo",
        "Verde Tienda Demo", "Rosa", "Rojo Cine", "Ámbar", "Azul Marino"};
    public static final String[] THEME_COLORS = {"", "#6D28D9", "#0EA5E9", "#00A6E6", "#1F9D4C",
        "#EC4899", "#E50914", "#D97706", "#1E3A8A"};

    /**
     * Vertical column inside the scroll view that receives every header and row. buildSettingsList
     * empties it before it rebuilds.
     */
    public LinearLayout contentLayout;

    public CkastvDatabase database;

    public AppSettings settings;

    /**
     * Set only in onCreate, so a later call to buildSettingsList reuses the color chosen when the
     * activity was created. It colors section headers, the focus highlight and several icons.
     */
    public int accentColor;

    /**
     * First row given a click listener since the last rebuild. buildSettingsList resets it to null
     * first and requests focus on it at the end.
     */
    public LinearLayout firstFocusableRow;

    /**
     * Always the row added most recently by addSettingsRow. A caller reads it right after a call
     * to capture that specific row.
     */
    public LinearLayout lastRow;

    /**
     * Holds the "Tema" row so that onCreate can move focus there when the intent asks for
     * "apariencia". It is null until buildSettingsList reaches that section.
     */
    public LinearLayout appearanceRow;

    /**
     * Prepara el panel de ajustes construyendo la lista de filas y,
     * si la invocación trae una acción pendiente (extra "abrir"), la
     * ejecuta: abre directamente el diálogo de agregar carpeta, el de
     * perfil, lanza el escaneo o baja el foco al grupo de apariencia.
     *
     * @param savedInstanceState Estado previo de la actividad.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before any view is created, so the views built below read colors
        // that already match the chosen theme.
        CastvUi.applyTheme(this);
        CastvUi.installCrashHandler(this);

        settings = new AppSettings(this, 0);
        database = CkastvDatabase.getInstance(this);
        // The stored accent string is parsed here. Any value Color.parseColor rejects is
        // swallowed, and CastvUi.accentColor from the current theme is kept instead.
        String accent = settings.getAccentColor();
        int color = CastvUi.accentColor;
        try {
            color = Color.parseColor(accent);
        } catch (Exception ignored) { }
        accentColor = color;

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackground(CastvUi.getBackgroundDrawable());
        // Clipping is turned off on the scroll view and the column so that the focus scale-up and
        // elevation of each row are not cut off at the edges.
        scrollView.setClipChildren(false);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(
                CastvUi.dpToPx(this, 60), CastvUi.dpToPx(this, 26),
                CastvUi.dpToPx(this, 60), CastvUi.dpToPx(this, 36));
        contentLayout.setClipChildren(false);
        contentLayout.setClipToPadding(false);
        scrollView.addView(contentLayout);
        setContentView(scrollView);

        // The list is built before the intent extra is handled. This way dialogs open over a
        // populated screen and appearanceRow is already set when focus is requested.
        buildSettingsList();

        // The optional "abrir" extra lets another screen open settings straight into one action. A
        // missing or unknown value just leaves the list with its default focus.
        String action = getIntent().getStringExtra("abrir");
        if ("fuente".equals(action)) {
            // A fresh SmbSource has no saved id, so showNasFolderDialog treats it as a new folder:
            // the default host is pre-filled and the SMB1 box is checked.
            showNasFolderDialog(new SmbSource());
        } else if ("perfil".equals(action)) {
            showProfileDialog();
        } else if ("escanear".equals(action)) {
            startLibraryScan(false);
        } else if ("apariencia".equals(action) && appearanceRow != null) {
            appearanceRow.requestFocus();
        }
    }

    /**
     * Reconstruye la lista completa de filas de ajustes: biblioteca,
     * apariencia, inicio, conector, sistema y acerca de.
     */
    public final void buildSettingsList() {
        // Resetting firstFocusableRow here makes the focus request at the end land on a row of the
        // new list, not on a view that was just removed.
        contentLayout.removeAllViews();
        firstFocusableRow = null;
        contentLayout.addView(CastvUi.buildSectionHeader(this, "Ajustes", accentColor));

        addSectionHeader("Biblioteca");
        SQLiteDatabase readable = CkastvDatabase.getInstance(this).getReadableDatabase();
        // The active profile id comes from the profile preferences under "perfil_activo", with 0
        // as the default. If no loaded profile has that id, the first profile in the list is used.
        int activeProfileId = CastvUi.getPrefs(this).getInt("perfil_activo", 0);
        Category activeProfile = null;
        for (Category item : CastvUi.loadProfiles(this)) {
            if (item.categoryId == activeProfileId) {
                activeProfile = item;
                break;
            }
        }
        if (activeProfile == null) {
            activeProfile = CastvUi.loadProfiles(this).get(0);
        }
        boolean restricted = activeProfile.familyFilter;
        int[] counts = new int[3];
        // A single query returns one row with three scalar subqueries: movies, series and
        // episodes. These are read by column index 0, 1 and 2 into counts, which then feed a
        // summary such as "12 películas · 3 series · 40 episodios".
        Cursor cursor = readable.rawQuery("SELECT" +
                " (SELECT COUNT(*) FROM titulo WHERE tipo='pelicula')," +
                " (SELECT COUNT(*) FROM titulo WHERE tipo='serie')," +
                " (SELECT COUNT(*) FROM episodio)", null);
        try {
            cursor.moveToFirst();
            for (int i = 0; i < 3; i++) {
                counts[i] = cursor.getInt(i);
            }
        } finally {
            cursor.close();
        }
        // A stored value of 0 means no scan has been recorded, so the "último escaneo" suffix is
        // left out. Otherwise the time is shown relative to now at minute resolution.
        long lastScan = settings.prefs.getLong("ultimo_escaneo", 0);
        TextView summary = CastvUi.createTextView(this,
                counts[0] + " películas · " + counts[1] + " series · " + counts[2] + " episodios"
                        + (lastScan > 0
                                ? "  ·  último escaneo " + DateUtils.getRelativeTimeSpanString(lastScan,
                                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                                : ""),
                10, 500, CastvUi.textMutedColor, false);
        summary.setPadding(CastvUi.dpToPx(this, 2), 0, 0, CastvUi.dpToPx(this, 10));
        contentLayout.addView(summary);

        // Fuentes que vienen del conector (mapa guardado en "enlace_fuentes_mapa").
        HashSet<Long> linkedSources = new HashSet<>();
        // The map is read while holding ConnectorLink.lock so that it is never parsed halfway
        // through another update that holds the same lock. Only the values are collected, as
        // source ids. If parsing fails, the set stays empty and every source is shown as a local
        // one.
        synchronized (ConnectorLink.lock) {
            try {
                JSONObject linkedMap = new JSONObject(getSharedPreferences("ckastv", MODE_PRIVATE).getString(
                        "enlace_fuentes_mapa", "{}"));
                Iterator<String> keys = linkedMap.keys();
                while (keys.hasNext()) {
                    linkedSources.add(linkedMap.optLong(keys.next()));
                }
            } catch (Exception ignored) { }
        }

        // One row is built per saved source. The subtitle spells out a network path: the Java
        // literal "\\\\" yields two backslashes, and slashes in the subfolder become backslashes.
        // For example, host nas, share Pelis and path a/b give "Películas · \\nas\Pelis\a\b".
        for (final SmbSource source : database.getSources()) {
            final boolean isSeries = "series".equals(source.type);
            final boolean linked = linkedSources.contains(source.id);
            StringBuilder subtitle = new StringBuilder(isSeries ? "Series" : "Películas")
                    .append(" · \\\\").append(source.host)
                    .append("\\").append(source.share)
                    .append(source.path.isEmpty() ? "" : "\\" + source.path.replace('/', '\\'));
            // Sources that appear in the connector map say where they are managed, instead of
            // saying whether they use a guest or a user account. The same linked flag is handed to
            // the row's listener.
            if (linked) {
                subtitle.append(" · desde la nube (se cambia en el conector)");
            } else {
                subtitle.append(source.user.isEmpty() ? " · invitado" : " · con usuario");
            }
            addSettingsRow(isSeries ? R.drawable.ic_series : R.drawable.ic_pelicula,
                    isSeries ? 0xFF0369A1 : 0xFFBE185D, isSeries ? 0xFFE0F2FE : 0xFFFCE7F3,
                    source.name, subtitle.toString(), new FolderRowListener(this, linked, source));
        }
        addSettingsRow(R.drawable.ic_plus, accentColor, CastvUi.highlightColor,
                "Agregar carpeta del NAS", "Películas o series en una carpeta compartida (SMB)",
                new AjustesClickListener(this, 7));
        addSettingsRow(R.drawable.ic_scan, 0xFF10B981, 0xFFD1FAE5, "Escanear ahora",
                "Busca lo nuevo y quita lo que ya no está en el NAS",
                new AjustesClickListener(this, 12));
        addSettingsRow(R.drawable.ic_reload, 0xFF10B981, 0xFFD1FAE5, "Volver a leer todo",
                "Relee NFO, pósters y TMDB de toda la biblioteca (tarda más)",
                new AjustesClickListener(this, 13));
        // The automatic scan interval defaults to 6 hours. Zero or less is shown as disabled, and
        // exactly 1 uses the singular "hora".
        final int hours = settings.prefs.getInt("escaneo_horas", 6);
        addSettingsRow(R.drawable.ic_autorenew, 0xFFB45309, 0xFFFEF3C7, "Escaneo automático",
                hours <= 0 ? "Desactivado"
                           : "Cada " + hours + (hours == 1 ? " hora" : " horas"),
                new AjustesClickListener(this, 14));
        // The stored key is decrypted only to build this summary. At most its last four characters
        // are shown, and Math.max keeps substring from going negative when the key is shorter than
        // four characters.
        final String tmdb = AppSettings.decodeSecret(settings.prefs.getString("tmdb", ""));
        addSettingsRow(R.drawable.ic_key, 0xFF4338CA, 0xFFE0E7FF, "Clave de TMDB",
                tmdb.isEmpty() ? "Sin clave: solo se usan los NFO y pósters del NAS. "
                                + "Consíguela gratis en themoviedb.org"
                              : "Guardada y cifrada (••••" + tmdb.substring(Math.max(0, tmdb.length() - 4)) + ")",
                new AjustesClickListener(this, 15));
        // NasClient.throughput stays at 0 or below until playback has measured it, and until then
        // the row explains how it gets measured. After that, the dialect names are de-duplicated
        // and sorted by the TreeSet, joined with "/", and the exact join "SMB1/SMB2/3" is
        // reworded.
        double throughput = NasClient.throughput;
        String velocidad;
        if (throughput <= 0) {
            velocidad = "Se mide al reproducir un video unos segundos";
        } else {
            TreeSet<String> dialectos = new TreeSet<>(NasClient.dialects.values());
            // Locale.ROOT keeps a dot as the decimal separator. The verdict uses two thresholds:
            // 12.0 gives "12.0 MB/s" with the 4K message, 5.0 gives the 1080p message, and 3.0
            // gives the slow-link advice.
            velocidad = String.format(Locale.ROOT, "%.1f MB/s · ", throughput)
                    + (dialectos.isEmpty() ? "" : String.join("/", dialectos)
                            .replace("SMB1/SMB2/3", "SMB1 y SMB2/3") + " · ")
                    + (throughput >= 10 ? "suficiente incluso para 4K"
                       : throughput >= 4 ? "suficiente para 1080p; 4K puede atorarse"
                       : "lenta: revisa el cable o el NAS");
        }
        addSettingsRow(R.drawable.ic_network, 0xFF10B981, 0xFFD1FAE5, "Velocidad del NAS",
                velocidad, null);

        addSectionHeader("Apariencia");
        // appearanceRow is cleared before the theme row is added and then set from lastRow right
        // after it, so it always points at the row built in this pass.
        appearanceRow = null;
        // Each entry of CastvUi.themes holds a key and a display name. The stored key defaults to
        // "elvarix_claro" and is matched against the first five entries; with no match, the first
        // entry's name is shown.
        String themeKey = settings.prefs.getString("tema", "elvarix_claro");
        Object[][] themes = CastvUi.themes;
        String themeName = (String) themes[0][1];
        for (int i = 0; i < themes.length; i++) {
            if (themes[i][0].equals(themeKey)) {
                themeName = (String) themes[i][1];
                break;
            }
        }
        addSettingsRow(R.drawable.ic_theme, accentColor, CastvUi.highlightColor, "Tema",
                themeName + " · colores y fondo de todas las pantallas",
                new AjustesClickListener(this, 16));
        appearanceRow = lastRow;
        // The stored accent value is compared with THEME_COLORS without regard to case. A match
        // shows the paired THEME_NAMES entry, and with no match the raw stored value is shown as
        // is.
        String accentName = settings.getAccentColor();
        for (int i = 0; i < THEME_COLORS.length; i++) {
            if (THEME_COLORS[i].equalsIgnoreCase(accentName)) {
                accentName = THEME_NAMES[i];
                break;
            }
        }
        addSettingsRow(R.drawable.ic_palette, 0xFFBE185D, 0xFFFCE7F3, "Color de acento", accentName,
                new AjustesClickListener(this, 17));
        // Only the exact value "redondo" selects the round-icon description. The default "banner"
        // and any other value show the rectangular one.
        final boolean estiloRedondo =
                "redondo".equals(settings.prefs.getString("estilo_apps", "banner"));
        addSettingsRow(R.drawable.ic_grid, 0xFF047857, 0xFFD1FAE5, "Íconos de las apps",
                estiloRedondo ? "Redondos (como Google TV)" : "Rectangulares (banners de cada app)",
                new AjustesClickListener(this, 18));
        // Perfil: foto + nombre elegidos en la TV.
        addSettingsRow(R.drawable.ic_user, accentColor, CastvUi.highlightColor, "Perfil",
                new StringBuilder()
                                .append(settings.getProfileName().isEmpty() ? "Sin nombre" : settings.getProfileName())
                        .append(CastvUi.getProfileAvatarFile(this).exists() ? " · con foto" : " · sin foto")
                        .append(" · se muestra arriba a la izquierda").toString(),
                new AjustesClickListener(this, 19));
        addSettingsRow(R.drawable.ic_user, accentColor, CastvUi.highlightColor, "Perfiles",
                CastvUi.loadProfiles(this).size() + " perfil(es) · cada quien con su "
                        + "«Continuar viendo» · también tocando la foto del inicio",
                new AjustesClickListener(this, 20));
        // Formato del video (también se cambia durante la reproducción).
        addSettingsRow(R.drawable.ic_play, 0xFF0369A1, 0xFFE0F2FE, "Formato del video",
                ReproductorActivity.aspectLabel(settings.prefs.getString("formato_video", "auto"))
                        + " · también se cambia durante la reproducción",
                new AjustesClickListener(this, 21));
        // The engine preference defaults to "vlc". Any other stored value is described as the
        // alternative engine.
        addSettingsRow(R.drawable.ic_play, 0xFF0369A1, 0xFFE0F2FE, "Motor de reproducción",
                "vlc".equals(settings.prefs.getString("motor", "vlc"))
                        ? "VLC integrado (recomendado: lee el NAS como VLC, sin instalar otra app)"
                        : "Media3 (el anterior)",
                new AjustesClickListener(this, 22));

        addSectionHeader("Inicio");
        // Installed launcher apps are loaded so that appLabel can turn each stored package name of
        // the dock into a readable title.
        final ArrayList<LibraryItem> appsInstaladas = CastvUi.getLauncherApps(
                this, new ArrayList<>());
        final ArrayList<String> appsElegidas = settings.getDockApps();
        ArrayList<String> nombresDock = new ArrayList<>();
        for (String nombre : appsElegidas) {
            nombresDock.add(appLabel(nombre, appsInstaladas));
        }
        addSettingsRow(R.drawable.ic_dock, accentColor, CastvUi.highlightColor, "Apps del dock",
                String.join(" · ", nombresDock),
                new AjustesClickListener(this, 0));
        // A shelf counts toward the visible total only when settings.isShelfVisible accepts its
        // key.
        final ArrayList<String> cintas = settings.getShelves();
        int cintasVisibles = 0;
        for (String cinta : cintas) {
            if (settings.isShelfVisible(cinta)) {
                cintasVisibles++;
            }
        }
        addSettingsRow(R.drawable.ic_shelves, 0xFF0369A1, 0xFFE0F2FE, "Cintas del inicio",
                cintasVisibles + " de 14 visibles · elige cuáles se ven y en qué orden",
                new AjustesClickListener(this, 1));
        // Apps de video visibles en el inicio (cinta con tarjetas grandes).
        StringBuilder cintaApps = new StringBuilder();
        // Video apps chosen for the home shelf are turned into labels the same way as the dock
        // apps. An empty choice is shown as "Ninguna".
        ArrayList<String> videoApps = settings.getVideoApps();
        final ArrayList<LibraryItem> appsLaunch =
                CastvUi.getLauncherApps(this, new ArrayList<>());
        ArrayList<String> nombresVideo = new ArrayList<>();
        for (String paquete : videoApps) {
            nombresVideo.add(appLabel(paquete, appsLaunch));
        }
        addSettingsRow(R.drawable.ic_grid, 0xFFBE185D, 0xFFFCE7F3, "Tus apps de video",
                cintaApps
                        .append(nombresVideo.isEmpty() ? "Ninguna" : String.join(" · ", nombresVideo))
                        .append(" · cinta con tarjetas grandes").toString(),
                new AjustesClickListener(this, 2));
        // The background preference defaults to "mosaico". Any other value is described as the
        // featured-title image.
        String fondoActual = settings.prefs.getString("fondo", "mosaico");
        addSettingsRow(R.drawable.ic_theme, 0xFF0369A1, 0xFFE0F2FE, "Fondo",
                "mosaico".equals(fondoActual) ? "Muro de pósters de tu biblioteca"
                                              : "Imagen de la película destacada",
                new AjustesClickListener(this, 3));

        addSectionHeader("Conector para Claude");
        // When linked, the section shows the link row and an unlink row. The last report time
        // comes from the "ckastv" preferences, where 0 means no report yet, and a stored error is
        // appended only when it is not empty. When not linked, a single link row is shown.
        if (ConnectorLink.isLinked(this)) {
            long ultimo = getSharedPreferences("ckastv", MODE_PRIVATE).getLong("enlace_ultimo", 0);
            String errorEnlace = getSharedPreferences("ckastv", MODE_PRIVATE).getString("enlace_error", "");
            String nombreTv = ConnectorLink.getPrefs(this).getString("enlace_nombre", "");
            addSettingsRow(R.drawable.ic_network, 0xFF10B981, 0xFFD1FAE5, "Vinculada como «" + nombreTv + "»",
                    ConnectorLink.getConnectorUrl(this) + " · "
                            + (ultimo > 0 ? "último reporte "
                                    + DateUtils.getRelativeTimeSpanString(ultimo, System.currentTimeMillis(),
                                            DateUtils.MINUTE_IN_MILLIS)
                                          : "sin reportes aún")
                            + (errorEnlace.isEmpty() ? "" : " · ".concat(errorEnlace)),
                    new AjustesClickListener(this, 4));
            addSettingsRow(R.drawable.ic_unlink, 0xFFBE123C, 0xFFFFE4E6, "Desvincular del conector",
                    "La TV deja de reportar y de recibir comandos y actualizaciones",
                    new AjustesClickListener(this, 5));
        } else {
            addSettingsRow(R.drawable.ic_network, accentColor, CastvUi.highlightColor,
                    "Vincular con el conector", "Para que Claude revise esta TV y le mande actualizaciones (junto con tus demás TVs)",
                    new AjustesClickListener(this, 6));
        }

        addSectionHeader("Sistema");
        addSettingsRow(R.drawable.ic_tv, CastvUi.textMutedColor, CastvUi.placeholderColor, "Ajustes de la TV",
                "Red, sonido, imagen, cuentas y fecha y hora",
                new AjustesClickListener(this, 8));
        addSettingsRow(R.drawable.ic_reload, accentColor, CastvUi.highlightColor, "Actualizar CASTV",
                "Instalar una versión nueva desde el NAS o una USB",
                new AjustesClickListener(this, 9));
        // The info row and the speed row pass a null listener, so they are neither focusable nor
        // clickable and can never become firstFocusableRow.
        addSettingsRow(R.drawable.ic_info, 0xFF0EA5E9, 0xFFE0F2FE, "Acerca de",
                "CASTV 2.4.2 · Nova Android SmarTV", null);
        addSettingsRow(R.drawable.ic_restore, 0xFFB45309, 0xFFFEF3C7, "Restablecer CASTV de fábrica",
                "Regresa tema, colores, dock, íconos y vistas a como venían. "
                        + "No borra tu biblioteca ni tus carpetas del NAS",
                new AjustesClickListener(this, 10));
        addSettingsRow(R.drawable.ic_restore, 0xFFBE123C, 0xFFFFE4E6,
                "Volver al inicio original de la TV",
                "Dejar de usar CASTV y regresar la pantalla de inicio que traía la TV",
                new AjustesClickListener(this, 11));

        // The first clickable row gets focus so that remote navigation starts at the top of the
        // list. That row is the first NAS source, or the add-folder row when no sources exist.
        if (firstFocusableRow != null) {
            firstFocusableRow.requestFocus();
        }
    }

    /**
     * Pide el nombre del perfil y permite elegir o quitar la foto.
     */
    public final void showProfileDialog() {
        // The dialog holds a single name field, pre-filled with the current profile name. Both the
        // save button and the photo button get the same EditText, each with its own code.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(CastvUi.dpToPx(this, 22), CastvUi.dpToPx(this, 4),
                CastvUi.dpToPx(this, 22), 0);
        final EditText nameInput = addTextField(layout, "Nombre",
                settings.getProfileName(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                "Ej. Laura");
        new AlertDialog.Builder(this, CastvUi.getAlertDialogTheme())
                .setTitle("Perfil")
                .setMessage("La foto se elige de una USB o carpeta (JPG o PNG). Android no deja a "
                        + "otras apps leer la foto de tu cuenta de Google, por eso se elige aquí.")
                .setView(layout)
                .setPositiveButton("Guardar", new InputDialogListener(this, nameInput, 0))
                .setNeutralButton("Elegir foto", new InputDialogListener(this, nameInput, 2))
                .setNegativeButton(CastvUi.getProfileAvatarFile(this).exists() ? "Quitar foto" : "Cancelar",
                        new SettingsClickListener(this, 7))
                .show();
    }

    /**
     * Lanza el escaneo en un hilo y lo reporta en el diálogo abierto.
     * Si ya hay un escaneo en curso solo lo avisa.
     *
     * @param full {@code true} para releer todo, {@code false} para
     *         un escaneo incremental.
     */
    public final void startLibraryScan(boolean full) {
        // The guards run in order. With no sources, a toast asks the user to add a folder. If
        // SyncManager.scanning is already set, a toast says so. In both cases no dialog or
        // thread is created.
        if (database.getSources().isEmpty()) {
            Toast.makeText(this, "Primero agrega una carpeta del NAS", Toast.LENGTH_LONG).show();
            return;
        }
        if (SyncManager.scanning.get()) {
            Toast.makeText(this, "Ya se está escaneando la biblioteca", Toast.LENGTH_SHORT).show();
            return;
        }
        // This TextView is handed to the scan runnable as the place to report progress, and it is
        // capped at two lines so the dialog keeps a steady size.
        final TextView progress = CastvUi.createTextView(this, "Conectando…", 11, 400, CastvUi.textColor, false);
        progress.setPadding(CastvUi.dpToPx(this, 24), CastvUi.dpToPx(this, 10), CastvUi.dpToPx(this, 24), CastvUi.dpToPx(this, 10));
        progress.setMaxLines(2);
        final AlertDialog dialog = new AlertDialog.Builder(this, CastvUi.getAlertDialogTheme())
                .setTitle(full ? "Leyendo toda la biblioteca" : "Escaneando el NAS")
                .setView(progress)
                .setNegativeButton("Seguir en segundo plano", null)
                .show();
        // The scan runs on its own named thread so that the UI thread stays free. The full flag
        // picks a complete reread over an incremental pass.
        new Thread(new LibraryScanRunnable(this, full, progress, dialog), "castv-escaneo").start();
    }

    /**
     * Construye una fila de ajustes con ícono, título, subtítulo y una
     * acción opcional al presionarla (enfocable con el control remoto).
     *
     * @param iconRes    Recurso drawable del ícono.
     * @param iconBg     Color de fondo del ícono.
     * @param iconColor  Color del glifo del ícono.
     * @param title      Título de la fila.
     * @param subtitle   Descripción corta bajo el título.
     * @param onClick    Acción al presionar, o {@code null} para una
     *                    fila informativa sin acción.
     */
    public final void addSettingsRow(int iconRes, int iconBg, int iconColor, String title, String subtitle,
            View.OnClickListener onClick) {
        // Each row lays out the icon and a text column. The text column has zero width and weight
        // 1, so it takes all the width left after the icon.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(CastvUi.dpToPx(this, 12), CastvUi.dpToPx(this, 10),
                CastvUi.dpToPx(this, 18), CastvUi.dpToPx(this, 10));
        row.setBackground(CastvUi.outlinedBackground(this, 12));
        row.setElevation(CastvUi.dpToPx(this, 1));
        row.addView(CastvUi.createIconView(this, iconRes, iconBg, iconColor, 34));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(CastvUi.dpToPx(this, 14), 0, 0, 0);
        texts.addView(CastvUi.createTextView(this, title, 12.5f, 700, CastvUi.textColor, false));
        TextView subtitleView = CastvUi.createTextView(this, subtitle, 9.5f, 400, CastvUi.textMutedColor, false);
        subtitleView.setPadding(0, CastvUi.dpToPx(this, 4), 0, 0);
        texts.addView(subtitleView);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        // Only rows with a listener become focusable, so remote navigation skips informational
        // rows. The first such row since the last reset is recorded for initial focus.
        if (onClick != null) {
            row.setFocusable(true);
            row.setClickable(true);
            row.setOnClickListener(onClick);
            CastvUi.applyFocusScale(row, 1.015f, accentColor, null);
            if (firstFocusableRow == null) {
                firstFocusableRow = row;
            }
        }
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, CastvUi.dpToPx(this, 8));
        contentLayout.addView(row, params);
        // lastRow is updated for every row, clickable or not, so a caller can grab the row just
        // built.
        lastRow = row;
    }

    /**
     * The items are the chosen dock apps in order, followed by one final "+ Agregar app" entry, so
     * index elegidas.size() is the add entry. All three lists go to DockAddListener so it can map
     * a clicked index back to a package.
     */
    public final void showDockAppsDialog() {
        final ArrayList<LibraryItem> instaladas =
                CastvUi.getLauncherApps(this, new ArrayList<>());
        final ArrayList<String> elegidas = settings.getDockApps();
        final ArrayList<String> etiquetas = new ArrayList<>();
        for (String paquete : elegidas) etiquetas.add(appLabel(paquete, instaladas));
        etiquetas.add("+ Agregar app");
        new AlertDialog.Builder(this, CastvUi.getAlertDialogTheme())
                .setTitle("Apps del dock (las que no estén instaladas no se muestran)")
                .setItems(etiquetas.toArray(new String[0]),
                        new SettingsDialogListener(this, elegidas, instaladas, etiquetas, 0))
                .show();
    }

    /** Nombre legible de una app para el dock/cintas, con marca si no está instalada. */
    public static String appLabel(String paquete, ArrayList<LibraryItem> instaladas) {
        // The "@magis" entry is checked first and returns a fixed label without searching the
        // installed apps.
        if ("@magis".equals(paquete)) return "Magis TV / Xuper TV";
        // The package name is matched against LibraryItem.packageName, and the first installed app that
        // matches gives its title.
        for (LibraryItem app : instaladas) if (app.packageName.equals(paquete)) return app.title;
        // When nothing matches, the package name is combined with the not-installed marker, so the
        // entry still shows up in lists.
        return paquete + " (no instalada)";
    }

    /**
     * Appends a label and then a single-line EditText to the given layout, in that order. The
     * field is returned so that the caller can read its value when the dialog is confirmed.
     */
    public final EditText addTextField(LinearLayout layout, String label, String value, int inputType, String hint) {
        TextView labelView = CastvUi.createTextView(this, label, 10, 600, CastvUi.textColor, false);
        labelView.setPadding(0, CastvUi.dpToPx(this, 10), 0, CastvUi.dpToPx(this, 2));
        layout.addView(labelView);
        EditText input = new EditText(this);
        input.setText(value);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setSingleLine(true);
        input.setTextColor(CastvUi.textColor);
        input.setHintTextColor(0xFF94A3B8);
        layout.addView(input);
        return input;
    }

    /**
     * Diálogo para agregar o editar una carpeta compartida del NAS.
     */
    public final void showNasFolderDialog(SmbSource source) {
        // The form is wrapped in a ScrollView so that all fields can be reached on a short screen.
        // It is pre-filled from the source, so the same dialog both adds and edits a folder.
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(CastvUi.dpToPx(this, 22), CastvUi.dpToPx(this, 4),
                CastvUi.dpToPx(this, 22), CastvUi.dpToPx(this, 4));
        scrollView.addView(layout);
        RadioGroup typeGroup = new RadioGroup(this);
        typeGroup.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton moviesButton = new RadioButton(this);
        moviesButton.setText("Películas");
        // Generated ids give the radio buttons unique ids, which RadioGroup.check needs. The
        // movies button is selected unless the source type is exactly "series".
        moviesButton.setId(View.generateViewId());
        RadioButton seriesButton = new RadioButton(this);
        seriesButton.setText("Series");
        seriesButton.setId(View.generateViewId());
        typeGroup.addView(moviesButton);
        typeGroup.addView(seriesButton);
        typeGroup.check("series".equals(source.type) ? seriesButton.getId() : moviesButton.getId());
        layout.addView(typeGroup);
        EditText nameInput = addTextField(layout, "Nombre", source.name,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Ej. Películas Del NAS");
        // A saved source, with id greater than 0, shows its own host. A new one starts with the
        // sample address instead.
        EditText hostInput = addTextField(layout, "Servidor (IP o nombre del NAS)",
                source.id > 0 ? source.host : "192.168.1.2",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "192.168.1.2");
        EditText shareInput = addTextField(layout, "Carpeta compartida", source.share,
                InputType.TYPE_CLASS_TEXT, "Ej. Peliculas");
        EditText pathInput = addTextField(layout, "Subcarpeta (opcional)", source.path,
                InputType.TYPE_CLASS_TEXT, "Ej. Accion/2024");
        EditText userInput = addTextField(layout, "Usuario (vacío = invitado)", source.user,
                InputType.TYPE_CLASS_TEXT, "");
        EditText passwordInput = addTextField(layout, "Contraseña", source.password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
        CheckBox smb1Box = new CheckBox(this);
        smb1Box.setText("Permitir SMB1 (NAS antiguos como Lenovo ix2)");
        // Carpeta nueva: SMB1 permitido por omisión.
        smb1Box.setChecked(source.id <= 0 || source.useSmb1);
        layout.addView(smb1Box);
        new AlertDialog.Builder(this, CastvUi.getAlertDialogTheme())
                .setTitle(source.id > 0 ? "Editar carpeta" : "Agregar carpeta del NAS")
                .setView(scrollView)
                .setPositiveButton("Guardar y probar",
                        new SaveSettingsListener(this, source, typeGroup, seriesButton, hostInput, shareInput,
                                pathInput, userInput, passwordInput, smb1Box, nameInput))
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Lista las cintas del inicio (marcando las ocultas) para elegir una y moverla.
     */
    public final void showMoveShelfDialog() {
        // Hidden shelves are gathered first so that each label can be marked " (oculta)".
        ArrayList<String> cintas = settings.getShelves();
        ArrayList<String> ocultas = new ArrayList<>();
        for (String cinta : cintas) {
            if (!settings.isShelfVisible(cinta)) {
                ocultas.add(cinta);
            }
        }
        String[] labels = new String[cintas.size()];
        for (int i = 0; i < cintas.size(); i++) {
            // Labels are numbered from 1 in the current shelf order, for example "1. <shelf
            // label>". A clicked index still maps straight back into cintas.
            labels[i] = (i + 1) + ". " + AppSettings.shelfLabel(cintas.get(i))
                    + (ocultas.contains(cintas.get(i)) ? " (oculta)" : "");
        }
        new AlertDialog.Builder(this, CastvUi.getAlertDialogTheme()).setTitle("Elige una cinta para moverla")
                .setItems(labels, new DockAddListener(1, cintas, ocultas, this))
                .setPositiveButton("Listo", new SettingsClickListener(this, 9)).show();
    }

    /**
     * Prueba la conexión con la carpeta en otro hilo, mostrando su URL
     * mientras tanto.
     */
    public final void testNasConnection(SmbSource source, SettingsRunnable afterSave) {
        // The dialog shows the URL built from the source and cannot be cancelled, so it stays up
        // while the test runs. The dialog and afterSave are both passed to the ActionTask running
        // on a new thread.
        AlertDialog testingDialog = new AlertDialog.Builder(this, CastvUi.getAlertDialogTheme()).setTitle("Probando conexión…").setMessage(source.buildSmbUrl())
                .setCancelable(false).show();
        new Thread(new ActionTask(this, source, testingDialog, afterSave, 3)).start();
    }

    public final void addSectionHeader(String text) {
        // Uppercasing with Locale.ROOT keeps header text the same whatever the device language.
        // The letter spacing and top padding set sections apart from the rows.
        TextView header = CastvUi.createTextView(this, text.toUpperCase(java.util.Locale.ROOT), 9, 700, accentColor, false);
        header.setLetterSpacing(0.12f);
        header.setPadding(CastvUi.dpToPx(this, 2), CastvUi.dpToPx(this, 24), 0, CastvUi.dpToPx(this, 10));
        contentLayout.addView(header);
    }

    /**
     * Recibe el resultado del selector de archivos para la foto de perfil.
     *
     * @param requestCode Código de la petición.
     * @param resultCode  Resultado de la operación.
     * @param data        URI del archivo elegido.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 21 with RESULT_OK and a non-null data URI is handled here. The picked
        // image is handed to TaskRunnable2 on a new thread, and every other result is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        // Foto de perfil elegida con el selector (petición 21).
        if (requestCode == 21 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            new Thread(new TaskRunnable2(this, uri, 9)).start();
        }
    }
}
