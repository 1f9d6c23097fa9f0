// Stand-in for ffmpeg-kit's FFmpegSession: one run of the system's `ffmpeg` program.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public class FFmpegSession {
    private final List<String> arguments;
    private Process process;
    private boolean cancelled;
    private volatile ReturnCode returnCode;

    FFmpegSession(List<String> arguments) {
        this.arguments = arguments;
    }

    void run() {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        command.addAll(arguments);
        int exitCode;
        try {
            synchronized (this) {
                if (cancelled) {
                    returnCode = new ReturnCode(ReturnCode.CANCEL);
                    return;
                }
                // This stub discards ffmpeg's output, whereas ffmpeg-kit keeps each session's log
                // lines and output for reading back.
                process = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
            }
            exitCode = process.waitFor();
        } catch (Exception e) {
            exitCode = 1;
        }
        returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitCode);
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }
}
