/*
 * Groups the SDK's integer and string codes into nested interfaces, one per domain, so callers and
 * callbacks such as NRtcCallback.onError, onConnectionTypeChanged, onLiveEvent and onUserLeft can
 * name values instead of writing literals. Each constant is implicitly public static final with a
 * constant initializer, so its value is inlined into any code that uses it when that code is
 * compiled, and changing a value means rebuilding every caller. The same number can mean different
 * things in different interfaces: 400 is JOIN_ERROR_INVALID_PARAMS in ErrorCode but
 * ROOM_SERVER_REQUEST_FAILED in RoomServerCode. A code is therefore only meaningful together with
 * the interface it came from.
 */
package com.netease.nrtc.sdk;

/**
 * NRTC☎️通用常量接口集合类
 */
public interface NRtcConstants {

    /**
     * 错误信息
     */
    interface ErrorCode {

        /**
         * 进房超时
         */
        int JOIN_ERROR_CONNECT_SERVER_TIMEOUT       = 101;

        /**
         * 模式不正确
         */
        int JOIN_ERROR_MODE_INCORRECT               = 102;

        /**
         * 直播模式不正确
         */
        int JOIN_ERROR_LIVE_MODE_INCORRECT          = 103;

        /**
         * 频道人数超限
         */
        int JOIN_ERROR_LIVE_USER_LIMIT              = 104;

        /**
         * 主播人数超限
         */
        int JOIN_ERROR_LIVE_HOST_LIMIT              = 105;

        /**
         * 主播非法
         */
        int JOIN_ERROR_LIVE_HOST_INVALID            = 106;

        /**
         * 参数非法
         */
        int JOIN_ERROR_INVALID_PARAMS               = 400;

        /**
         * 鉴权失败
         */
        int JOIN_ERROR_AUTH_FAILED                  = 401;

        /**
         * 频道非法
         */
        int JOIN_ERROR_INVALID_CHANNEL              = 417;

        /**
         * 布局非法
         */
        int JOIN_ERROR_LIVE_LAYOUT_ERROR            = 208;

        /**
         * 采样率非法
         **/
        int JOIN_ERROR_SAMPLE_RATE_ILLEGALITY       = 301;


        /**
         * 本地连接异常
         */
        int LOCAL_ERROR_CHANNEL_DISCONNECTED        = 11001;

        /**
         * 本地sdk version版本过低
         */
        int LOCAL_ERROR_VERSION_LOCAL_LOW           = 11002;

        /**
         * 服务端sdk version版本过低
         */
        int LOCAL_ERROR_VERSION_REMOTE_LOW          = 11003;

        /**
         * 连接通道关闭
         */
        int LOCAL_ERROR_CHANNEL_CLOSED              = 11004;

        /**
         * 连接通道被踢出
         */
        int LOCAL_ERROR_CHANNEL_KICKED              = 11005;



        /**
         * 预约会议服务器返回错误
         */
        int RESERVE_ERROR_RESERVE_SERVER_FAIL       = 601;

        /**
         * 超过最大人数
         */
        int RESERVE_ERROR_MORE_THAN_TWO_USER        = 600;

        /**
         * 参数非法
         */
        int RESERVE_ERROR_INVALID_PARAMETER         = 414;
    }

    /**
     * 错误事件
     */
    interface ErrorEvent {

        /**
         * 预约错误
         */
        int EVENT_RESERVE                           = 1;

        /**
         * 加入房间错误
         */
        int EVENT_JOIN                              = 2;

        /**
         * 本地错误
         */
        int EVENT_LOCAL                             = 3;
    }

    /**
     * 音频采样率
     */
    interface AudioSampleRate {

        /**
         * 音频采样率48K
         */
        int SAMPLE_RATE_48000_HZ                    = 48000;

        /**
         * 音频采样率32K
         */
        int SAMPLE_RATE_32000_HZ                    = 32000;

        /**
         * 音频采样率16K
         */
        int SAMPLE_RATE_16000_HZ                    = 16000;

        /**
         * 语音采样率8K
         */
        int SAMPLE_RATE_8000_HZ                     = 8000;

    }

    /**
     * 音效模式
     */
    interface AudioEffectMode {

        /**
         * 禁用音效模式
         */
        String AUDIO_EFFECT_MODE_DISABLE                    = "audio_effect_mode_disable";

        /**
         * SDK内置插件优先模式
         */
        String AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY       = "audio_effect_mode_sdk_builtin_priority";

        /**
         * 系统内置插件优先模式
         */
        String AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY  = "audio_effect_mode_platform_builtin_priority";

    }

    /**
     * 音频编码
     */
    interface AudioCodecs {

        /**
         * G711编码
         */
        int Codec_G711          = 2;

        /**
         * G722编码
         */
        int Codec_G722          = 3;

        /**
         * ilbc编码
         */
        int Codec_ILBC          = 5;

        /**
         * OPUS编码
         */
        int Codec_Opus          = 4;

    }

    /**
     * 视频裁剪比例
     */
    interface VideoCropRatio {
        /**
         * The ratio codes are 0, 1, 2, 4 and 6, with gaps at 3 and 5. They cannot index a dense
         * array, and a range check of 0 to 6 would admit values that match no constant.
         */
        int CROP_RATIO_NONE     = 0;
        int CROP_RATIO_16_9     = 1;
        int CROP_RATIO_4_3      = 2;
        int CROP_RATIO_1_1      = 4;
        int CROP_RATIO_9_8      = 6;
    }

    /**
     * SDK的媒体编码模式
     */
    interface MediaCodecMode {
        /**
         * These modes are Strings, so compare them with equals rather than ==. Each literal spells
         * its constant name in lower case.
         */
        String MEDIA_CODEC_AUTO     = "media_codec_auto";
        String MEDIA_CODEC_SOFTWARE = "media_codec_software";
        String MEDIA_CODEC_HARDWARE = "media_codec_hardware";
    }

    /**
     *  网络状态
     */
    interface ConnectionType {
        /**
         * ethernet  connection type
         */
        int CONNECTION_ETHERNET         = 10;

        /**
         * unknown  connection type
         */
        int CONNECTION_UNKNOWN          = 0;

        /**
         * no network connection
         */
        int CONNECTION_NONE             = 70;

        /**
         *wifi  connection type
         */
        int CONNECTION_WIFI             = 20;

        /**
         * 2G  connection type
         */
        int CONNECTION_2G               = 50;

        /**
         * 3G  connection type
         */
        int CONNECTION_3G               = 40;

        /**
         * 4G  connection type
         */
        int CONNECTION_4G               = 30;

        /**
         * bluetooth connection type
         */
        int CONNECTION_BLUETOOTH        = 60;
    }

    /**
     * 网络质量
     */
    interface NetworkQuality {
        /**
         * 视频关闭
         */
        int VIDEO_OFF       = -1;

        /**
         * 网络质量因子（0-最好，1-好，2-差）
         */
        int EXCELLENT       = 0;
        /**
         * Ordered from best to worst, so a larger number means a worse network. VIDEO_OFF is -1
         * and sorts below EXCELLENT, so exclude it before comparing two qualities.
         */
        int ORDINARY        = 1;
        int BAD             = 2;
    }

    /**
     *  设备状态事件
     */
    interface DeviceEvent {
        /**
         * 打开摄像头中
         */
        int VIDEO_CAMERA_OPENING        = 1001;
        /**
         * 打开摄像头错误
         */
        int VIDEO_CAMERA_OPEN_ERROR     = 1002;
        /**
         * 摄像头卡死
         */
        int VIDEO_CAMERA_RUNNING_FREEZED= 1003;
        /**
         * 关闭摄像头完毕
         */
        int VIDEO_CAMERA_CLOSED         = 1004;
        /**
         * 成功打开摄像头
         */
        int VIDEO_CAMERA_OPENED         = 1005;
        /**
         * 切换摄像头成功
         */
        int VIDEO_CAMERA_SWITCH_OK      = 1110;
        /**
         * 切换摄像头错误
         */
        int VIDEO_CAMERA_SWITCH_ERROR   = 1111;
        /**
         * 打开麦克风中
         */
        int AUDIO_RECORDER_OPENING      = 3001;
        /**
         * 打开麦克风错误
         */
        int AUDIO_RECORDER_OPEN_ERROR   = 3002;
        /**
         * 麦克风卡死
         */
        int AUDIO_RECORDER_RUNNING_FREEZED       = 3003;
        /**
         * 关闭麦克风完毕
         */
        int AUDIO_RECORDER_CLOSED       = 3004;
        /**
         * 成功打开麦克风
         */
        int AUDIO_RECORDER_OPENED       = 3005;

        /**
         * 播放混音文件出错
         */
        int AUDIO_MIXING_ERROR    = 3102;
        /**
         * 混音播放结束
         */
        int AUDIO_MIXING_FINISHED = 3104;

    }

    /**
     * 采集视频的方向
     */
    interface CaptureVideoOrientation {
        /**
         * The four values run from 0 to 3 with no gaps. The portrait values are even and the
         * landscape values odd, so value % 2 == 1 picks landscape: ORIENTATION_LANDSCAPE_LEFT
         * gives 3 % 2 = 1.
         */
        int ORIENTATION_PORTRAIT                = 0;
        int ORIENTATION_LANDSCAPE_RIGHT         = 1;
        int ORIENTATION_PORTRAIT_UPSIDEDOWN     = 2;
        int ORIENTATION_LANDSCAPE_LEFT          = 3;
    }

    /**
     * 视频帧率
     */
    interface VideoFrameRate {
        /**
         * Each value is the number in its name, so FRAME_RATE_15 is 15. Rates in between, such as
         * 12, have no constant.
         */
        int FRAME_RATE_5        = 5;
        int FRAME_RATE_8        = 8;
        int FRAME_RATE_10       = 10;
        int FRAME_RATE_15       = 15;
        int FRAME_RATE_20       = 20;
        int FRAME_RATE_25       = 25;
    }

    /**
     * 视频质量
     */
    interface VideoQuality {

        /**
         * The resolution codes are not numbered in size order: 480P is 4, 720P is 5, 540P is 6 and
         * 1080P is 7. A test such as quality >= QUALITY_720P therefore also matches QUALITY_540P.
         */
        int QUALITY_DEFAULT     = 0;
        int QUALITY_LOW         = 1;
        int QUALITY_MEDIUM      = 2;
        int QUALITY_HIGH        = 3;
        int QUALITY_480P        = 4;
        int QUALITY_720P        = 5;
        int QUALITY_540P        = 6;
        int QUALITY_1080P       = 7;

    }

    /**
     *  视频缩放类型
     */
    interface VideoScalingType {

        /**
         * Contiguous codes 0 to 2, named for the scaleType argument of the NRtc local and remote
         * renderer setup methods.
         */
        int SCALE_ASPECT_FIT        = 0;
        int SCALE_ASPECT_FILL       = 1;
        int SCALE_ASPECT_BALANCED   = 2;

    }

    /**
     *  录制类型代码
     */
    interface AudioRecordType {
        /**
         * The two record types are 4 and 8 rather than 0 and 1, so 0 or 1 matches neither
         * constant.
         */
        int REC_TYPE_AUDIO_WAV  = 4;
        int REC_TYPE_AUDIO_AAC  = 8;
    }

    /**
     *  用户角色
     */
    interface UserRole {
        /**
         * UserRole.NORMAL and UserQuitType.NORMAL share both the name and the value 0. Qualify
         * them by interface when a class uses both.
         */
        int NORMAL          = 0;
        int AUDIENCE        = 1;
    }

    /**
     *  用户退出类型
     */
    interface UserQuitType {
        /**
         * These match the normal-or-timeout result described for NRtcCallback.onUserLeft: 0 for a
         * normal leave and -1 for a timeout, so a negative result singles out the timeout case.
         */
        int NORMAL          = 0;
        int TIMEOUT         = -1;
    }

    /**
     *
     * 音频处理 dump 标志
     */
    interface AudioProcessDumpFlag {

        /**
         * Values 0 to 2 are general settings. From 100 up, the hundreds digit groups the module
         * named in each constant: AEC at 100 and 101, AECM at 200, NS at 300 and AGC at 400. value
         * / 100 gives the group, e.g. 101 / 100 = 1 for AEC.
         */
        int kApmDisable                 = 0;

        int kApmAllDump                 = 1;

        int kApmKeyDump                 = 2;

        int kApmAecKeyDump              = 100;

        int kApmAecDetailDump           = 101;

        int kApmAecmKeyDump             = 200;

        int kApmNsKeyDump               = 300;

        int kApmAgcKeyDump              = 400;
    }

    /**
     * 自动增益控制模式
     */
    interface AgcMode {
        /**
         * The modes run from 0 to 2 with no gaps, so the bounds check 0 <= mode <= 2 covers
         * exactly the defined modes.
         */
        int kAdaptiveAnalog             = 0;

        int kAdaptiveDigital            = 1;

        int kFixedDigital               = 2;
    }

    /**
     * Server Record Mode
     */
    interface ServerRecordMode {
        /**
         * These are three exclusive choices, not bit flags. MIX_AND_SINGLE is 0 rather than MIX |
         * SINGLE, which would be 3 and matches no constant.
         */
        int MIX_AND_SINGLE                      =   0; /* 表示需要单个和混合录制文件 */
        int MIX                                 =   1; /* 仅需要混合录制文件 */
        int SINGLE                              =   2; /* 仅需要单独录制文件 */
    }

    /**
     * Room Server Interface code
     */
    interface RoomServerCode {

        // success
        int ROOM_SERVER_REQUEST_OK                          =   200;

        // 请求失败
        int ROOM_SERVER_REQUEST_FAILED                      =   400;

        // 鉴权失败
        int ROOM_SERVER_REQUEST_INVALID                     =   401;

        //通道不存在
        int ROOM_SERVER_REQUEST_CHANNEL_NOT_EXIST           =   404;

        //用户不存在
        int ROOM_SERVER_REQUEST_USER_NOT_EXIST              =   405;

        //数据错误
        int ROOM_SERVER_REQUEST_DATA_ERROR                  =   417;

        //TURN服务器出错
        int ROOM_SERVER_REQUEST_TURN_SERVER_ERROR           =   500;

        //服务器出错
        int ROOM_SERVER_REQUEST_SERVER_ERROR                =   600;

        /**
         * 非直播模式
         */
        int ROOM_SERVER_NOT_LIVE_MODE                       =   300;

        /**
         * 不是主播
         */
        int ROOM_SERVER_NOT_ANCHOR                          =   301;

    }


    /**
     * 直播事件
     */
    interface LiveEventCode {

        // 初始化
        int LIVE_INITIAL                    = 500;
        // 传入的布局数据非法
        int LIVE_PIP_LAYOUT_ERROR           = 501;
        // 开始连接直播服务器
        int LIVE_START_CONNECTING           = 502;
        // 直播服务器连接成功
        int LIVE_CONNECTED                  = 503;
        // 直播服务器连接失败
        int LIVE_CONNECT_FAIL               = 504;
        // 推流开始
        int LIVE_PUSHING                    = 505;
        // 推流失败
        int LIVE_PUSH_FAIL                  = 506;
        // 内部非法错误
        int LIVE_INNER_ERROR                = 507;
        // 房间用户数超过上限
        int LIVE_USER_COUNT_LIMIT           = 508;

    }

    /**
     * 频道模式
     */
    interface ChannelProfile {

        /**
         * Codes named for NRtc.setChannelProfile. The default profile is 0, the same as an
         * uninitialised int field.
         */
        int CHANNEL_PROFILE_DEFAULT                 = 0;
        int CHANNEL_PROFILE_HIGH_QUALITY_MUSIC      = 1;

    }

    /**
     * 音频设备类型
     */
    interface AudioDevice {

        /**
         * 扬声器
         */
        int SPEAKER_PHONE           = 0;
        /**
         * 有线耳机
         */
        int WIRED_HEADSET           = 1;
        /**
         * 听筒模式
         */
        int EARPIECE                = 2;
        /**
         * 蓝牙耳机
         */
        int BLUETOOTH_HEADSET       = 3;

        /**
         * 有线音箱
         */
        int WIRED_SPEAKER           = 4;

        /**
         * 蓝牙小音箱
         */
        int BLUETOOTH_SPEAKER        = 5;

    }

    /**
     *  操作系统类别
     */
    interface OSCategory {
        /**
         * WATCH is 0x100, i.e. 256, well apart from the small values 1 and 6. 0 is not a category
         * in this set.
         */
        int DEFAULT = 1;
        int TV      = 6;
        int WATCH   = 0x100;
    }

    /**
     * Strategy codes named for NRtc.setVideoQualityStrategy. They start at 1, so 0 matches no
     * strategy.
     */
    interface VideoQualityStrategy {

        int PreferFrameRate         = 1; // 流畅优先
        int PreferImageQuality      = 2; // 质量优先
        int ScreenSharing           = 3; // 屏幕共享

    }

}
