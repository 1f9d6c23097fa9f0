// Stand-in for ffmpeg-kit's FFmpegSessionCompleteCallback: called once the `ffmpeg` run ends.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
