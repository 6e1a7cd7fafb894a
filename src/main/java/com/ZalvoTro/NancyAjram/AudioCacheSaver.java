/*
 * Mirrors AudioCacheLoader. It takes an AudioCacheMap out of the start intent and serializes its
 * items map into a private app file. It reports the outcome with a broadcast whose action ends in
 * SAVED or ERROR and echoes the file name. Intents are handled one at a time on the IntentService
 * worker thread.
 */
package com.ZalvoTro.NancyAjram;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME and broadcasts SAVED, or ERROR when the
 * file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.ZalvoTro.NancyAjram.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE truncates any existing file, so each save holds the whole map rather
            // than appending to an older one.
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                out.writeObject(cache.items);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action suffix is the result string, so the default "SAVED" stays unless the write
        // threw.
        Intent broadcast = new Intent("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
