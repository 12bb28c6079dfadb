/*
 * Holds the content loaded for the home screen as public state filled in elsewhere. The list fields
 * start empty, while pendingUpdate, posterWall, launcherApps and dockApps start null, so readers must check those
 * four before use.
 */
package app.ui;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** Datos de la pantalla de inicio. */
public final class MediaInfo {
    public boolean noSources;
    public boolean emptyLibrary;
    public String[] pendingUpdate;
    public Bitmap posterWall;
    public List continueWatching = new ArrayList<>();
    public List newMovies = new ArrayList<>();
    public List randomMovies = new ArrayList<>();
    public List unwatchedMovies = new ArrayList<>();
    public List topRated = new ArrayList<>();
    public List collections = new ArrayList<>();
    public ArrayList movieGenres = new ArrayList();
    public List newEpisodes = new ArrayList<>();
    public List newSeries = new ArrayList<>();
    public List randomSeries = new ArrayList<>();
    public List unwatchedSeries = new ArrayList<>();
    public ArrayList seriesGenres = new ArrayList();
    public ArrayList launcherApps;
    public ArrayList dockApps;
}
