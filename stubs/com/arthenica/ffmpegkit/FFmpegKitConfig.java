// Stand-in for ffmpeg-kit's FFmpegKitConfig: the system's `ffmpeg` cannot open Android content
// URIs, so the document is copied to a temporary file whose path is handed to ffmpeg instead.
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FFmpegKitConfig {
    private FFmpegKitConfig() {}

    public static String getSafParameterForRead(Context context, Uri uri) {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("Cannot open " + uri);
            File copy = File.createTempFile("ffmpegkit-saf-", null);
            copy.deleteOnExit();
            Files.copy(input, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy.getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
