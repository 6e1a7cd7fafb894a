/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It reads the item,
 * its asset folder and the sound type from extras, then picks the matching label, public folder
 * and media-store flag column. It inserts a media-store row, copies the track's bytes into it and
 * makes it the default. Success and failure share one ending: a message and an action name are
 * preset for success and replaced in the catch, then shown as a toast and broadcast.
 */
package com.ZalvoTro.NancyAjram;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE): copies it
 * to that kind of sound's folder on external storage, adds it to the media store, sets it as the
 * default, tells the user, and broadcasts RINGTONE_SET, or ERROR when a step fails. The screens
 * have already refused live streams and missing external storage.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ZalvoTro.NancyAjram.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone; a value other than notification or alarm keeps the
        // ringtone label, folder and column but is still passed on as the type.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        int typeName = R.string.ringtone;
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = R.string.notification_sound;
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            typeName = R.string.alarm_sound;
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        String result = "RINGTONE_SET";
        String message = getString(R.string.sound_set, item.getTitle(), getString(typeName));
        try {
            // The file name is what follows the last slash: "a/b.mp3" gives "b.mp3", and a name
            // with no slash is kept whole because lastIndexOf gives -1.
            String name = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri())
                    : new URL(item.getUri()).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            // The MIME type is guessed from the name's extension and may be null for an unknown
            // one.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(column, true);
            // From Android 10 the row names a folder relative to external storage; before that, it
            // carries the absolute path under the public folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                // A row left by an earlier copy to the same path would refuse the new one.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                values.put(MediaStore.MediaColumns.DATA, path);
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null row is turned into an IOException so the failure reaches the shared error
            // path.
            if (uri == null)
                throw new IOException("Not added to the media store: " + name);
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // Needs WRITE_SETTINGS, which from API 23 the user grants in the system settings.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            result = "ERROR";
            message = getString(R.string.unable_to_set_sound, getString(typeName));
        }
        final String text = message;
        // The toast is posted to the main thread's looper, which outlives this worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps the broadcast within this app's receivers.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}
