package com.talnotix.magicsdr;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class ShareUtils {

    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile fails.
     */
    private static String AUTHORITY = "com.talnotix.magicsdr.fileprovider";

    protected ShareUtils() {
    }

    /**
     *  A convenient method for sharing a file.
     *
     *  @param context     the context
     *  @param vPath       absolute pathname
     *  @param vTitle      unused
     *  @param vMimeType   MIME type. If omitted the content resolver will be asked to identify the appropriate mime type.
     *  @param vExtraFlags unused
     */
    public static boolean sendFile( final Context context,
                                    final String vPath,
                                    final String vTitle,
                                    final String vMimeType,
                                    final int vExtraFlags) {

        // The context must be an Activity, or this cast throws ClassCastException.
        final Intent intent = ShareCompat.IntentBuilder.from((Activity) context).getIntent();
        final Uri uri;
        // create content uri for file
        intent.setAction(Intent.ACTION_SEND);
        final File vFile = new File(vPath);
        try {
            // This throws IllegalArgumentException when the file lies outside the provider's
            // configured paths. The method then returns false without starting anything.
            uri = FileProvider.getUriForFile(context, AUTHORITY, vFile);
        } catch (IllegalArgumentException e) {
            Log.d("ShareUtils sendFile - cannot be shared: " , vPath);
            return false;
        }

        Log.d("ShareUtils sendFile" , uri.toString());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // query mime type of file if none is specified
        String mimeType = vMimeType;
        // A null or empty type falls back to asking the content resolver.
        if (mimeType != null && !mimeType.isEmpty()) {
            Log.d("ShareUtils sendFile w mimeType:" , mimeType);
        } else {
            ContentResolver cR = context.getContentResolver();
            mimeType = cR.getType(uri);
            Log.d("ShareUtils sendFile guessed mimeType:" , mimeType);
        }
        // setup intent
        intent.setDataAndType(uri, mimeType);
        // These flags let the receiving app open the content URI without file access of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        context.startActivity(intent);

        // True means only that the intent was started, not that anything was shared.
        return true;
    }


}
