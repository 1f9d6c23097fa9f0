// Stand-in for ffmpeg-kit's FFmpegKit (com.arthenica.ffmpegkit), which no package registry serves:
// it hands the command to the system's `ffmpeg` program and reports its real exit code.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public final class FFmpegKit {
    private FFmpegKit() {}

    /** Runs `ffmpeg <command>` on a background thread; the callback gets the finished session. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession(parseArguments(command));
        Thread thread = new Thread(() -> {
            session.run();
            if (completeCallback != null) completeCallback.apply(session);
        }, "ffmpegkit-standin");
        thread.setDaemon(true);
        thread.start();
        return session;
    }

    /** Splits a command line on spaces, keeping single- or double-quoted parts together. */
    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) arguments.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) arguments.add(current.toString());
        return arguments;
    }
}
