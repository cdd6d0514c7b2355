package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the FFmpeg wrapper library, which no registry here serves. It runs the machine's
 * ffmpeg program (Debian's package) with the given arguments off the main thread, hands each line
 * of its output to onProgress, then ends in onSuccess or onFailure by exit code, then onFinish,
 * all on the main thread.
 */
public class FFmpeg {
    private static FFmpeg instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Process> running = new ArrayList<>();

    /**
     * The context is ignored in this stub, whereas the library uses it to locate its binary in the
     * app's files.
     */
    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Looks for an ffmpeg program on the machine's PATH, unlike the library, which checks the
     * device's CPU and its own bundled binary.
     */
    public boolean isSupported() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "ffmpeg").canExecute()) {
                return true;
            }
        }
        return false;
    }

    /** Stops every run still going; each then ends in onFailure. */
    public boolean killRunningProcesses() {
        synchronized (running) {
            for (Process process : running) {
                process.destroy();
            }
            return !running.isEmpty();
        }
    }

    public void execute(final String[] cmd, final ExecuteBinaryResponseHandler responseHandler) {
        handler.post(responseHandler::onStart);
        new Thread(() -> {
            List<String> command = new ArrayList<>();
            command.add("ffmpeg");
            command.addAll(Arrays.asList(cmd));
            StringBuilder output = new StringBuilder();
            int exit;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                synchronized (running) {
                    running.add(process);
                }
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    final String message = line;
                    output.append(line).append('\n');
                    handler.post(() -> responseHandler.onProgress(message));
                }
                exit = process.waitFor();
                synchronized (running) {
                    running.remove(process);
                }
            } catch (Exception e) {
                output.append(e);
                exit = -1;
            }
            final String message = output.toString();
            final boolean success = exit == 0;
            handler.post(() -> {
                if (success) {
                    responseHandler.onSuccess(message);
                } else {
                    responseHandler.onFailure(message);
                }
                responseHandler.onFinish();
            });
        }).start();
    }
}
