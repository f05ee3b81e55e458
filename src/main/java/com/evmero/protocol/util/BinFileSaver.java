package com.evmero.protocol.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps a copy of a dial file's parts in the app's files directory, for checking what was sent.
 */
public class BinFileSaver {

    public static void save(Context context, byte[] data, String fileName) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            out.write(data);
        } catch (IOException e) {
            Log.w("BinFileSaver", "could not save " + fileName, e);
        }
    }

    public static void write(Context context, byte[] data, String fileName) {
        save(context, data, fileName);
    }
}
