/*
 * Registers a WindowManager screen-recording callback and reports true only when the state equals
 * SCREEN_RECORDING_STATE_VISIBLE. The constructor forwards the state returned at registration
 * right away, and close unregisters the callback.
 */
package top.calnono.shuati;

import android.app.Activity;
import android.view.WindowManager;

import java.util.function.Consumer;

/** 监听系统录屏状态，把“正在被录制且可见”转为布尔值回调 */
final class ScreenRecordingObserver {
    private final WindowManager manager;
    /**
     * Held in a field so close removes the very instance that was added.
     */
    private final Consumer<Integer> callback;
    ScreenRecordingObserver(Activity activity, Consumer<Boolean> listener) {
        manager = activity.getSystemService(WindowManager.class);
        callback = value -> listener.accept(value == WindowManager.SCREEN_RECORDING_STATE_VISIBLE);
        callback.accept(manager.addScreenRecordingCallback(activity.getMainExecutor(), callback));
    }
    void close() { manager.removeScreenRecordingCallback(callback); }
}
