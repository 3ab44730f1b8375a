package com.sybelio.library.engine;

import android.content.Context;

import com.sybelio.library.engine.socket.VoiceInfoManager;

/**
 * Entry point for creating record engines and holding the app-wide context.
 */
public class YQRecordEngineFactory {

    /**
     * 全局上下文
     */
    public static Context sContext;


    /**
     * 创建录音评测引擎
     *
     * @return IAudioRecordEngine
     */
    public static IAudioRecordEngine createEngine(Context context) {
        // Each call gives a new engine, but all engines share VoiceSocketManager.INSTANCE and the
        // YQRecordResource recorder.
        return new YQRecordEngine(context);
    }

    public static String getEngineVersion() {
        return "2.0.7";
    }

    /**
     * 初始化Engine
     */
    public static void init(Context context) {
        // sContext is assigned before VoiceInfoManager.init runs.
        YQRecordEngineFactory.sContext = context;
        VoiceInfoManager.init();
    }
}
