/*
 * Defines how a caller drives a scoring session: setParameter values, startListening with the text
 * and a listener, then stopListening or cancel, and destroy last. The two log getters return each
 * transport's log for the session.
 */
package com.sybelio.library.engine;

import com.sybelio.library.engine.log.HttpLogInfo;
import com.sybelio.library.engine.log.TcpLogInfo;

/**
 * 录音评测引擎，由 YQRecordEngineFactory 创建
 */
public interface IAudioRecordEngine {

    boolean isEvisEvaluating();

    void setParameter(String key, String value);

    void startListening(String text, IRecordResultListener listener);

    void stopListening();

    void cancel();

    void destroy();

    TcpLogInfo getTcpLogInfo();

    HttpLogInfo getHttpLogInfo();
}
