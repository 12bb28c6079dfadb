/*
 * Holds the detail fields for one title as plain public state filled in elsewhere. The list fields
 * start empty, while genres, poster, seasons and episodes start null, so readers must check those
 * four before use.
 */
package app.ui;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** Datos de detalle de un titulo. */
public final class MediaInfo {
    public boolean loaded;
    public boolean hidden;
    public String[] genres;
    public Bitmap poster;
    public List actors = new ArrayList<>();
    public List directors = new ArrayList<>();
    public List writers = new ArrayList<>();
    public List tags = new ArrayList<>();
    public List studios = new ArrayList<>();
    public List countries = new ArrayList<>();
    public ArrayList sets = new ArrayList();
    public List ratings = new ArrayList<>();
    public List ids = new ArrayList<>();
    public List trailers = new ArrayList<>();
    public List extras = new ArrayList<>();
    public ArrayList subtitles = new ArrayList();
    public ArrayList seasons;
    public ArrayList episodes;
}
