/*
 * Holds the SDK-wide constants: language and engine identifiers, the 33001–33012 error codes
 * reported to callers, and the addresses, ports and retry limit used to reach the scoring service.
 * The production socket IPs and both DNS lookup URLs are read from system properties once, at
 * class load, with the listed values as fallbacks, so those properties must be set before this
 * class is first used.
 */
package com.sybelio.library.engine.constant;

public class Constant {

    /**
     * sdk 版本号
     */
    public static final String SDK_VERSION = "2.0.7";

    /**
     * 中文
     */
    public static final String CHINESE = "chinese";
    /**
     * 英文
     */
    public static final String ENGLISH = "english";

    /**
     * YIQI评分引擎
     */
    public static final String YIQI_ENGINE = "yiqi";

    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_CATEGORY = "category";

    public final static String VOICE_APP_KEY = "";
    /**
     * Not final, unlike VOICE_APP_KEY. VoiceSocketManager copies it into its own field only when
     * its single instance is built, so later reassignment does not reach that copy.
     */
    public static String VOICE_SECRETKEY = "";

    /**
     * 无录音权限
     */
    public final static int ERROR_CODE_NO_RECORD_PERMISSION = 33001;

    /**
     * 评测失败，评测目标文本为空
     */
    public final static int ERROR_CODE_TEXT_IS_EMPTY = 33002;

    /**
     * 创建opus编码音频文件失败
     */
    public final static int ERROR_CODE_CREATE_TMP_FILE = 33003;

    /**
     * 初始化opus编码库出错
     */
    public final static int ERROR_CODE_INIT_OPUS = 33004;

    /**
     * 编码opus音频出错
     */
    public final static int ERROR_CODE_ENCODE_OPUS = 33005;

    /**
     * 录音失败
     */
    public final static int ERROR_CODE_RECORD_FAIL = 33006;

    /**
     * 上传录音评测出错
     */
    public final static int ERROR_CODE_RECORD_UPLOAD = 33007;

    /**
     * 无可用网络
     */
    public final static int ERROR_CODE_NO_NETWORK = 33008;
    /**
     * 非法参数
     */
    public final static int ERROR_CODE_INVALID_PARAM = 33009;

    /**
     * 正在录音中
     */
    public final static int ERROR_CODE_IS_RECORDING = 33010;

    /**
     * 录音文件为空
     */
    public final static int ERROR_CODE_OPUS_IS_EMPTY = 33011;
    /**
     * HTTP请求返回错误
     */
    public final static int ERROR_HTTP_RESPONSE_PARSE = 33012;

    /**
     * 评分服务域名
     */
    public static final String LOCAL_DOMAIN = "voice-score.example";
    public static final String DEFAULT_RATE = "1.0f";
    public static final String DEFAULT_MODE = "E";
    /**
     * 获取ip重试次数上限
     */
    public static final int MAX_TRY_COUNT = 10;
    /**
     * 评分服务IP
     */
    public static final String[] DEFAULT_SOCKET_IP_TEST = {"203.0.113.10"};
    /**
     * The voice.socketIps property is split on commas into the fallback pool that VoiceInfoManager
     * picks from while HTTP DNS has returned nothing. Spaces around the commas stay part of each
     * entry.
     */
    public static final String[] DEFAULT_SOCKET_IP_PRO = System.getProperty("voice.socketIps", "203.0.113.11,203.0.113.12").split(",");

    /**
     * 评分服务端口
     */
    public static final int DEFAULT_SOCKET_PORT = 8115;
    /**
     * Chosen over DEFAULT_SOCKET_PORT only when VoiceInfoManager.isSelfPart is set and the app
     * reports a test environment.
     */
    public static final int SOCKET_PORT_TEST = 3003;

    /**
     * 用网络访问dns的ip
     */
    public static final String DNS_HOST1 = System.getProperty("voice.dnsHost1", "http://203.0.113.20:36666/dns");
    /**
     * Both DNS endpoints are queried side by side, and the address pool becomes the union of
     * whatever each one returns.
     */
    public static final String DNS_HOST2 = System.getProperty("voice.dnsHost2", "http://203.0.113.21:3553/dns");

}
