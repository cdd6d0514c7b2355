package nl.bravobit.ffmpeg;

/**
 * Stand-in for the FFmpeg wrapper library's response handler, which no registry here serves.
 * FFmpeg.execute calls these on the main thread; each does nothing unless overridden.
 */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
