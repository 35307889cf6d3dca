/*
 * Tests that the ringtone service, given an audio item, answers with one local broadcast and
 * either sets the system default ringtone or leaves it unset. The helper registers a local
 * receiver for the two reply actions. It then builds the intent the service reads, with the item,
 * a folder and the ringtone type. It runs the service's handler directly and drains the main
 * looper, so every reply has been delivered by the time the list is returned.
 */
package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's action and extra names; replies are recorded with it
     * stripped, so a successful run reads as "[RINGTONE_SET]".
     */
    private static final String P = "com.ixlerel.dev6842.app631074.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the service as a screen does and returns the broadcasts it answers with. */
    private List<String> setAsRingtone(String uri, AudioItem.TrackType type) {
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        AudioItem item = new AudioItem();
        item.title = "One";
        item.uri = uri;
        item.type = type;
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audioplayer_1584365522_d7218ad27e/playlist_4")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Calling onHandleIntent on the created service runs the work synchronously on the test
        // thread, so the call returns only after the service has finished.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers sendBroadcast through a handler on the main looper, so
        // without idling here the reply list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        // The content behind the new default URI is read in full and must be 3418 bytes long. Its
        // media row must carry the item's title and have the ringtone flag set to 1.
        assertEquals("[RINGTONE_SET]", setAsRingtone("track1.ogg", AudioItem.TrackType.ASSET).toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = context.getContentResolver().openInputStream(ringtone)) {
            assertEquals(3418, copy.readAllBytes().length);
        }
        try (Cursor row = context.getContentResolver().query(ringtone, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("One", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
    }

    @Test
    public void aLiveStreamIsRefused() {
        // Robolectric gives each test fresh settings, so a null default shows that the refused
        // stream left the ringtone untouched.
        assertEquals("[ERROR]", setAsRingtone("http://127.0.0.1:9/stream", AudioItem.TrackType.LIVE_STREAM).toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
