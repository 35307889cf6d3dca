/*
 * Each request runs on the IntentService's worker thread. It reads the item, folder and type
 * extras, opens the track's bytes and copies them into a file in the public folder for that type.
 * On Android Q and later, MediaStore creates the entry and hands back a stream to write into. On
 * older versions the file is written directly and inserted afterwards with its DATA path. Any
 * IOException or RuntimeException leaves the result as ERROR, and a broadcast is sent in every
 * case.
 */
package com.ixlerel.dev6842.app631074;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, the cache's file of a URL, or the URL itself) to public storage,
 * adds it to MediaStore as a ringtone, notification or alarm sound and makes it the default of
 * that type. It then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev6842.app631074.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // A live stream has no end, so there is no file to copy; this is checked before
            // anything is opened.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("no file to copy");
            }
            // Any type other than alarm or notification, including the default, goes to the
            // ringtones folder.
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last segment of the track uri, so "sounds/bell.mp3" gives
            // "bell.mp3", whose extension also drives the MIME lookup.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Gives null when the extension is unknown to MimeTypeMap.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = null;
            String source = AudioService.localPath(item.uri);
            // An asset is opened under its playlist folder when one is given: folder
            // "Audioplayer_1/playlist_2" and uri "a.mp3" give "Audioplayer_1/playlist_2/a.mp3".
            // Otherwise the path from AudioService.localPath is opened as a network URL or as a
            // local file.
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : URLUtil.isNetworkUrl(source) ? new URL(source).openStream() : new FileInputStream(source)) {
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore makes the file in the public folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                    // The result of mkdirs is not checked; a folder that is still missing makes
                    // the FileOutputStream below throw.
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                }
                // Closing the output in its own try block finishes the file before the insert
                // below, so on older versions MediaStore indexes the complete file.
                try (OutputStream copy = out) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        copy.write(buffer, 0, n);
                    }
                }
            }
            // On Q the uri is already set. On older versions the insert happens only now, after
            // the copy, and a null result becomes an error.
            if (uri == null && (uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)) == null) {
                throw new IOException("not added to MediaStore");
            }
            // Changing a system default needs the write-settings permission; without it a
            // SecurityException is thrown and caught below as a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The action is PREFIX plus RINGTONE_SET or ERROR, and it carries the DEFAULT category so
        // filters that list that category match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
