package com.Prisavo.Techno;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's music library for the example and the tests: MediaStore's music rows, exactly the
 * paths given and in that order, each a song the decoder knows to last SONG_MS.
 */
public class MusicLibrary extends ContentProvider {

    static final int SONG_MS = 3000;
    /**
     * Static because Robolectric creates the provider itself; install fills it in.
     */
    static String[] paths;

    /** Call before the activity's setup(), as MainActivity builds its song list in onCreate. */
    static void install(String... songPaths) {
        paths = songPaths;
        Robolectric.setupContentProvider(MusicLibrary.class, MediaStore.AUTHORITY);
        // Gives each path a duration of SONG_MS so the shadow player can prepare and time it.
        for (String path : songPaths)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores the projection, selection and sort order: it returns every path in the given
        // order, in one DATA column.
        MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Audio.Media.DATA });
        for (String path : paths)
            rows.addRow(new Object[] { path });
        return rows;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
