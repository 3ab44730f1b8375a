/*
 * Builds a new YQThrePartEngine on each call and hands callers only the IAudioRecordEngine
 * interface.
 */
package meltetor;

import android.content.Context;

import com.sybelio.library.engine.IAudioRecordEngine;

public class YQThrePartEngineFactory {
    public static IAudioRecordEngine createEngine(Context context) {
        return new YQThrePartEngine(context);
    }
}
