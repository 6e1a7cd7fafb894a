/*
 * Runs on the IntentService worker thread, one intent at a time. It deserializes a HashMap from
 * the app's private file, wraps it in an AudioCacheMap and hands it back by broadcast. The reply
 * carries the requested file name, so a receiver can match it to its request.
 */
package com.ZalvoTro.NancyAjram;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from the app file FILENAME and broadcasts LOADED with it as AUDIO_CACHE,
 * or ERROR when the file cannot be read. A file not written yet is an empty cache, so the
 * service takes the name and saves under it later.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
        Intent broadcast = new Intent("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.LOADED");
        try {
            // When the file is absent, openFileInput throws FileNotFoundException before anything
            // is read, and the first catch turns that into an empty map.
            ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
            try {
                broadcast.putExtra("com.ZalvoTro.NancyAjram.extra.AUDIO_CACHE",
                        new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            broadcast.putExtra("com.ZalvoTro.NancyAjram.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | ClassNotFoundException e) {
            // Only the action is replaced. When readObject fails, the AUDIO_CACHE extra was never
            // added, so receivers of ERROR must not expect a map.
            broadcast.setAction("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.ERROR");
        }
        // Both outcomes get the category and the file name here, after the try, so LOADED and
        // ERROR replies are addressed alike.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
