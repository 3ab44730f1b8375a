/*
 * Adapts a YQRecordEngine to the IAudioRecordEngine interface by forwarding each call, and its
 * result, to one engine built from the Context given to the constructor. The only logic of its own
 * is in setParameter, which adds a second setting when the voice type is chinese.
 */
package meltetor;

import android.content.Context;

import com.sybelio.library.engine.IAudioRecordEngine;
import com.sybelio.library.engine.IRecordResultListener;
import com.sybelio.library.engine.YQRecordEngine;
import com.sybelio.library.engine.log.HttpLogInfo;
import com.sybelio.library.engine.log.TcpLogInfo;

public class YQThrePartEngine implements IAudioRecordEngine {
    /**
     * Set once by the constructor and never reassigned, so every forwarded call reaches the same
     * engine instance.
     */
    private YQRecordEngine engine = null;

    public YQThrePartEngine(Context context) {
        engine = new YQRecordEngine(context);
    }


    @Override
    public boolean isEvisEvaluating() {
        return engine.isEvisEvaluating();
    }

    @Override
    public void setParameter(String key, String value) {
        // The caller's pair is always passed on first; the extra voiceOnlyHttp setting follows it.
        engine.setParameter(key, value);
        // Chinese voice evaluation is sent over HTTP only
        if ("voiceType".equals(key) && "chinese".equals(value)) {
            engine.setParameter("voiceOnlyHttp", "true");
        }

    }

    @Override
    public void startListening(String evtext, IRecordResultListener listener) {
        engine.startListening(evtext, listener);
    }

    @Override
    public void stopListening() {
        engine.stopListening();
    }

    @Override
    public void cancel() {
        engine.cancel();
    }

    @Override
    public void destroy() {
        engine.destroy();
    }

    @Override
    public TcpLogInfo getTcpLogInfo() {
        return engine.getTcpLogInfo();
    }

    @Override
    public HttpLogInfo getHttpLogInfo() {
        return engine.getHttpLogInfo();
    }


}
