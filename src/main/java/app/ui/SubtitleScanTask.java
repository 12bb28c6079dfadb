/*
 * Does the lookups the player needs for a file. It finds the next episode of the series and posts
 * it to the main handler as DispatchTask kind 3. When no subtitle list is known yet, it scans the
 * file's folder for matching subtitle files. The result is written to the titulo and episodio rows
 * for the file, and a non-empty result is also posted as kind 4, after kind 3.
 */
package app.ui;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Locale;

import app.playback.DispatchTask;
import mx.elvarix.ckastv.ReproductorActivity;

public final class SubtitleScanTask implements Runnable {
    public final ReproductorActivity player;
    public final long seriesId;
    public final String filePath;
    public final String subtitles;

    public SubtitleScanTask(ReproductorActivity player, long seriesId, String filePath, String subtitles) {
        this.player = player;
        this.seriesId = seriesId;
        this.filePath = filePath;
        this.subtitles = subtitles;
    }

    @Override
    public final void run() {
        LibraryItem nextEpisode = null;
        // A seriesId of 0 or less skips the search, so the next item stays null, as it also does
        // for the last episode or a file not in the list.
        if (this.seriesId > 0) {
            ReproductorActivity activity = this.player;
            ArrayList episodes = new CatalogRepository(activity).episodesOf(this.seriesId);
            int i = 0;
            // Find the episode that follows the current file
            while (true) {
                // Stopping before size - 1 means the final episode is never compared, which keeps
                // i + 1 in range and gives it no next item.
                if (i >= episodes.size() - 1) {
                    break;
                } else if (((LibraryItem) episodes.get(i)).filePath.equals(this.filePath)) {
                    nextEpisode = (LibraryItem) episodes.get(i + 1);
                    break;
                } else {
                    i++;
                }
            }
        }
        // Posted whether or not a next episode was found.
        this.player.mainHandler.post(new DispatchTask(this.player, this.filePath, nextEpisode, 3));
        // A null list means the folder has not been scanned yet; a non-null one, even if empty,
        // skips the scan.
        if (this.subtitles == null) {
            String subs = "";
            try {
                String path = this.filePath;
                // For /tv/show/Ep01.mkv the folder is /tv/show/ and the lowercased base
                // name is ep01, so any name starting with ep01, in any letter case, is a
                // candidate.
                int nameStart = path.lastIndexOf('/') + 1;
                String folder = path.substring(0, nameStart);
                String baseName = MediaFileNames.stripExtension(path.substring(nameStart)).toLowerCase(Locale.ROOT);
                String[] list = NasClient.openFile(this.player.source, folder).list();
                if (list != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String name : list) {
                        String lowerName = name.toLowerCase(Locale.ROOT);
                        if (lowerName.startsWith(baseName)) {
                            String[] extensions = MediaFileNames.SUBTITLE_EXTENSIONS;
                            int ext = 0;
                            while (true) {
                                // Only the first four SUBTITLE_EXTENSIONS entries are checked.
                                // Each match is stored as the folder plus its original name, and
                                // matches are joined with '|'.
                                if (ext >= 4) {
                                    break;
                                } else if (lowerName.endsWith(extensions[ext])) {
                                    if (sb.length() > 0) {
                                        sb.append('|');
                                    }
                                    sb.append(folder);
                                    sb.append(name);
                                    break;
                                } else {
                                    ext++;
                                }
                            }
                        }
                    }
                    subs = sb.toString();
                }
            } catch (Exception e) {
                CastvUi.logError(this.player, "subtítulos", e);
                // A failed listing leaves the list unknown, so the next start scans again.
                return;
            }
            SQLiteOpenHelper database = this.player.database;
            ContentValues values = new ContentValues();
            values.put("subs", subs);
            SQLiteDatabase db = database.getWritableDatabase();
            // An empty string is still written, so after a scan the rows hold a non-null value.
            // Both tables are updated since the path may belong to a title row or an episode row.
            db.update("titulo", values, "archivo=?", new String[]{this.filePath});
            db.update("episodio", values, "archivo=?", new String[]{this.filePath});
            // Only a non-empty list is sent back to the activity.
            if (!subs.isEmpty()) {
                this.player.mainHandler.post(new DispatchTask(this.player, this.filePath, subs, 4));
            }
        }
    }
}
