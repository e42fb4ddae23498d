/*
 * Decides, for echo cancellation, noise suppression and gain control, whether the platform's
 * hardware effect or a software path may be used. Each canUseHardware check chains several tests:
 * the API level, an effect of that type in the cached system effect list, the user's software
 * override, a config blacklist flag, a match against a fixed implementation UUID, and bits of the
 * per-effect type value in ConfigStore. The matching canUseSoftware method then picks which
 * software rule applies from that hardware result. User overrides and modes are static fields set
 * through synchronized static methods, so they apply to the whole process.
 */
package com.netease.nrtc.voice.device;

import android.annotation.TargetApi;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.netease.nrtc.config.ConfigKeys;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.DeviceInfo;
import com.netease.nrtc.base.Trace;

import java.util.UUID;

/**
 * 音频效果策略
 *
 */
public class AudioEffectsPolicy {

    /**
     * Fixed implementation UUIDs compared with Descriptor.uuid in the hasHardware checks; a match
     * for the given effect type makes the matching canUseHardware method return false.
     */
    private static final UUID AEC_UUID = UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b");
    private static final UUID NS_UUID = UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b");
    private static final UUID AGC_UUID = UUID.fromString("aa8130e0-66fc-11e0-bad0-0002a5d5c51b");

    /**
     * Result of AudioEffect.queryEffects(), filled on first lookup and then reused; if the query
     * returned null it stays null and is queried again next time.
     */
    private static AudioEffect.Descriptor[] effectDescriptors = null;

    /**
     * User switches for each effect as a whole, on by default; the getters log only when one has
     * been turned off.
     */
    private static boolean aecEnabled = true;
    private static boolean nsEnabled = true;
    private static boolean agcEnabled = true;

    private static boolean farAgcEnabled = false;   //over all disabled.
    /**
     * Set by setFarAgcEnabled, so callers can tell a user choice from the built-in false above.
     */
    private static boolean farAgcOverridden = false;
    /**
     * Stays -1 until setAgcMode or setFarAgcMode is called; kept apart from the config-derived
     * modes returned by the ByCompat getters.
     */
    private static int agcMode = -1;
    private static int farAgcMode = -1;

    private static boolean hardwareOverride = false;
    /**
     * When true, each of these makes the matching canUseHardware method return false.
     */
    private static boolean softwareAec = false;
    private static boolean softwareNs = false;
    private static boolean softwareAgc = false;

    public static synchronized boolean getAecEnabled() {
        if (!aecEnabled) {
            Trace.debug("AudioEffectsPolicy", "Overriding default behavior; now disable AEC!");
        }
        return aecEnabled;
    }

    public static synchronized boolean getNsEnabled() {
        if (!nsEnabled) {
            Trace.debug("AudioEffectsPolicy", "Overriding default behavior; now disable NS!");
        }
        return nsEnabled;
    }

    public static synchronized boolean getAgcEnabled() {
        if (!agcEnabled) {
            Trace.debug("AudioEffectsPolicy", "Overriding default behavior; now disable AGC!");
        }
        return agcEnabled;
    }

    static synchronized boolean isFarAgcEnabled() {
        return farAgcEnabled;
    }

    static synchronized boolean isFarAgcOverridden() {
        return farAgcOverridden;
    }

    /**
     * When hardware AEC is usable, software AEC is allowed only if AEC_TYPE shares a bit with 3;
     * otherwise any nonzero AEC_TYPE allows it. Example: AEC_TYPE 4 gives false with hardware
     * usable (4 & 3 = 0), but true without it. It calls canUseHardwareAec, so it also runs that
     * method's effect query and logging.
     */
    static boolean canUseSoftwareAec() {
        boolean softwareAecEnabled = !(canUseHardwareAec() ? isSwAecCompatDisabled() : isSwAecConfigDisabled());
        Trace.debug("AudioEffectsPolicy", "canUseSoftwareAcousticEchoCanceler: " + softwareAecEnabled);
        return softwareAecEnabled;
    }

    /**
     * Same rule with mask 1 on AGC_TYPE: 5 passes either way, while 4 passes only when hardware
     * AGC is unusable.
     */
    static boolean canUseSoftwareAgc() {
        boolean softwareAgcEnabled = !(canUseHardwareAgc() ? isSwAgcCompatDisabled() : isSwAgcConfigDisabled());
        Trace.debug("AudioEffectsPolicy", "canUseSoftwareAutomaticGainControl: " + softwareAgcEnabled);
        return softwareAgcEnabled;
    }

    /**
     * Same shape for NS, with mask 1 on NS_TYPE.
     */
    static boolean canUseSoftwareNs() {
        boolean softwareNsEnabled = !(canUseHardwareNs() ? isSwNsCompatDisabled() : isSwNsConfigDisabled());
        Trace.debug("AudioEffectsPolicy", "canUseSoftwareNoiseSuppressor: " + softwareNsEnabled);
        return softwareNsEnabled;
    }

    public static int getAgcMode() {
        return agcMode;
    }

    public static int getFarAgcMode() {
        return farAgcMode;
    }

    public static synchronized void setAgcMode(int mode) {
        // Stored as given, with no range check.
        agcMode = mode;
        Trace.info("AudioEffectsPolicy", "user override agc mode , mode = " + mode);
    }

    public static synchronized void setFarAgcMode(int mode) {
        farAgcMode = mode;
        Trace.info("AudioEffectsPolicy", "user override far agc mode , mode = " + mode);
    }

    public static synchronized void setAecEnabled(boolean enable) {
        aecEnabled = enable;
    }

    public static synchronized void setNsEnabled(boolean enable) {
        nsEnabled = enable;
    }

    public static synchronized void setAgcEnabled(boolean enable) {
        agcEnabled = enable;
    }

    public static synchronized void setFarAgcEnabled(boolean enable) {
        // Once set, nothing in this class clears the override marker.
        farAgcOverridden = true;
        farAgcEnabled = enable;
        Trace.info("AudioEffectsPolicy", "user override far agc  , enable = " + enable);
    }

    public static synchronized boolean isHardwareOverride() {
        return hardwareOverride;
    }

    public static synchronized boolean isSoftwareAec() {
        // Logs on every call while the override is on; each canUseHardware check calls this.
        if (softwareAec) {
            Trace.info("AudioEffectsPolicy", "Overriding default behavior; now using Software AEC!");
        }
        return softwareAec;
    }

    public static synchronized boolean isSoftwareNs() {
        if (softwareNs) {
            Trace.info("AudioEffectsPolicy", "Overriding default behavior; now using Software NS!");
        }
        return softwareNs;
    }

    public static synchronized boolean isSoftwareAgc() {
        if (softwareAgc) {
            Trace.info("AudioEffectsPolicy", "Overriding default behavior; now using Software AGC!");
        }
        return softwareAgc;
    }

    public static synchronized void setSoftwareAec(boolean override) {
        softwareAec = override;
    }

    public static synchronized void setSoftwareNs(boolean override) {
        softwareNs = override;
    }

    public static synchronized void setSoftwareAgc(boolean override) {
        softwareAgc = override;
    }

    /**
     * 系统支持硬件回声消除
     */
    public static boolean isAecSupported() {
        // Needs API 16 plus an effect of the AEC type in the system list.
        return DeviceInfo.isAtLeastApi16() && isAecEffectAvailable();
    }

    /**
     * 系统支持硬件noise suppression
     */
    public static boolean isNsSupported() {
        return DeviceInfo.isAtLeastApi16() && isNsEffectAvailable();
    }

    /**
     * 系统支持硬件AGC
     */
    public static boolean isAgcSupported() {
        return DeviceInfo.isAtLeastApi16() && isAgcEffectAvailable();
    }

    /**
     * 系统支持远端音量控制
     */
    public static boolean isFarGainControlByCompat() {
        int far = ConfigStore.getInt(ConfigKeys.FAR_GAIN_CONTROL_TYPE, 0);
        Trace.info("AudioEffectsPolicy", "Far Gain Control By Compat , Type = " + far);
        // Any nonzero FAR_GAIN_CONTROL_TYPE counts as supported; a missing key reads as 0 and
        // yields false.
        return !(far == 0);
    }

    /**
     * 系统支持AGC,以及优选AGC模式。
     */
    public static int getAgcModeByCompat() {
        // Falls back to mode 2 when AGC_MODE is absent; the stored value is returned without
        // validation.
        int agcMode = ConfigStore.getInt(ConfigKeys.AGC_MODE, 2);
        Trace.info("AudioEffectsPolicy", "Automatic Gain Control Mode By Compat , Mode = " + agcMode);
        return agcMode;
    }

    /**
     * 系统支持远端AGC,以及优选远端AGC模式。
     */
    public static int getFarAgcModeByCompat() {
        int farAgcMode = ConfigStore.getInt(ConfigKeys.FAR_AGC_MODE, 2);
        Trace.info("AudioEffectsPolicy", "Automatic Gain Control  Far Mode By Compat , Mode = " + farAgcMode);
        return farAgcMode;
    }

    public static boolean canUseHardwareAec() {
        // All conditions must hold, and the order matters. isAecSupported fails first on old APIs
        // or an empty effect list. Only after it passes does hasHardwareAec iterate
        // getEffectDescriptors(), which by then is non-null and non-empty.
        final boolean allowed = isAecSupported()
                && !isSoftwareAec()
                && !isAecBlacklisted()
                && !hasHardwareAec()
                && !isHwAecCompatDisabled();
        Trace.debug("AudioEffectsPolicy", "canUseHardwareAcousticEchoCanceler: " + allowed);
        return allowed;
    }

    public static boolean canUseHardwareAgc() {
        // With AGC_TYPE absent, isHwAgcCompatDisabled reads its default 0, so hardware AGC stays
        // off unless the config sets bit 4.
        final boolean allowed = isAgcSupported()
                && !isSoftwareAgc()
                && !isAgcBlacklisted()
                && !hasHardwareAgc()
                && !isHwAgcCompatDisabled();
        Trace.debug("AudioEffectsPolicy", "canUseHardwareAutomaticGainControl: " + allowed);
        return allowed;
    }


    public static boolean canUseHardwareNs() {
        final boolean allowed = isNsSupported()
                && !isSoftwareNs()
                && !isNsBlacklisted()
                && !hasHardwareNs()
                && !isHwNsCompatDisabled();
        Trace.debug("AudioEffectsPolicy", "canUseHardwareNoiseSuppressor: " + allowed);
        return allowed;
    }

    @TargetApi(18)
    private static boolean isAecEffectAvailable() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_AEC);
    }

    @TargetApi(18)
    private static boolean isAgcEffectAvailable() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_AGC);
    }

    @TargetApi(18)
    private static boolean isNsEffectAvailable() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_NS);
    }

    private static boolean isAecBlacklisted() {
        boolean contains = ConfigStore.has(ConfigKeys.AEC_BLACKLIST);
        // Counts as blacklisted only when the key exists and its value is true.
        final boolean isBlacklisted = contains && ConfigStore.getBoolean(ConfigKeys.AEC_BLACKLIST, false);
        if (isBlacklisted) {
            Trace.error("AudioEffectsPolicy", Build.MODEL + " is blacklisted for HW AEC usage!");
        }
        return isBlacklisted;
    }

    private static boolean isNsBlacklisted() {
        boolean contains = ConfigStore.has(ConfigKeys.NS_BLACKLIST);
        final boolean isBlacklisted = contains && ConfigStore.getBoolean(ConfigKeys.NS_BLACKLIST, false);
        if (isBlacklisted) {
            Trace.error("AudioEffectsPolicy", Build.MODEL + " is blacklisted for HW NS usage!");
        }
        return isBlacklisted;
    }

    private static boolean isAgcBlacklisted() {
        boolean contains = ConfigStore.has(ConfigKeys.AGC_BLACKLIST);
        final boolean isBlacklisted = contains && ConfigStore.getBoolean(ConfigKeys.AGC_BLACKLIST, false);
        if (isBlacklisted) {
            Trace.error("AudioEffectsPolicy", Build.MODEL + " is blacklisted for HW AGC usage!");
        }
        return isBlacklisted;
    }

    private static boolean isHwAecCompatDisabled() {
        // Hardware use needs bit 4 of AEC_TYPE. Example: 7 & 4 = 4 keeps it enabled, while 3 & 4 =
        // 0 disables it; a missing key reads 4 and passes.
        int type = ConfigStore.getInt(ConfigKeys.AEC_TYPE, 4);
        return (type == 0) || ((type & 4) == 0);
    }

    private static boolean isHwAgcCompatDisabled() {
        // Unlike AEC and NS, the missing-key default here is 0, which disables hardware AGC.
        int type = ConfigStore.getInt(ConfigKeys.AGC_TYPE, 0);
        return (type == 0) || ((type & 4) == 0);
    }

    private static boolean isHwNsCompatDisabled() {
        int type = ConfigStore.getInt(ConfigKeys.NS_TYPE, 4);
        return (type == 0) || ((type & 4) == 0);
    }

    private static boolean isSwAecCompatDisabled() {
        // Consulted only when hardware AEC is usable; the default 3 passes when the key is absent,
        // and AEC_TYPE 4 fails because 4 & 3 = 0.
        int type = ConfigStore.getInt(ConfigKeys.AEC_TYPE, 3);
        return (type == 0) || ((type & 3) == 0);
    }

    private static boolean isSwAgcCompatDisabled() {
        int type = ConfigStore.getInt(ConfigKeys.AGC_TYPE, 1);
        return (type == 0) || ((type & 1) == 0);

    }

    private static boolean isSwNsCompatDisabled() {
        int type = ConfigStore.getInt(ConfigKeys.NS_TYPE, 1);
        return (type == 0) || ((type & 1) == 0);
    }

    private static boolean isSwAecConfigDisabled() {
        // Consulted only when hardware AEC is unusable: any nonzero value allows software,
        // including the default 7 for a missing key.
        int type = ConfigStore.getInt(ConfigKeys.AEC_TYPE, 7);
        return (type == 0);
    }

    private static boolean isSwAgcConfigDisabled() {
        int type = ConfigStore.getInt(ConfigKeys.AGC_TYPE, 5);
        return (type == 0);
    }

    private static boolean isSwNsConfigDisabled() {
        int type = ConfigStore.getInt(ConfigKeys.NS_TYPE, 5);
        return (type == 0);
    }

    private static boolean hasEffectOfType(final UUID effectType) {
        // Linear scan by effect type; a null or empty list means no effect of that type is
        // present.
        final AudioEffect.Descriptor[] effects = getEffectDescriptors();

        if (ArrayUtils.isEmpty(effects)) {
            return false;
        }

        for (AudioEffect.Descriptor d : effects) {
            if (d.type.equals(effectType)) {
                return true;
            }
        }

        return false;
    }

    @TargetApi(18)
    private static boolean hasHardwareAgc() {
        // Must match both the AGC type and AGC_UUID; any other AGC implementation leaves the
        // result false.
        for (AudioEffect.Descriptor d : getEffectDescriptors()) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_AGC)) {
                if (d.uuid.equals(AGC_UUID)) {
                    return true;
                }
            }
        }
        return false;
    }

    @TargetApi(18)
    private static boolean hasHardwareAec() {
        for (AudioEffect.Descriptor d : getEffectDescriptors()) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_AEC)) {
                if (d.uuid.equals(AEC_UUID)) {
                    return true;
                }
            }
        }
        return false;
    }

    @TargetApi(18)
    private static boolean hasHardwareNs() {
        for (AudioEffect.Descriptor d : getEffectDescriptors()) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_NS)) {
                if (d.uuid.equals(NS_UUID)) {
                    return true;
                }
            }
        }
        return false;
    }


    private static AudioEffect.Descriptor[] getEffectDescriptors() {
        // Queries the system only while the cache is null; later calls return the same array.
        if (effectDescriptors != null) {
            return effectDescriptors;
        }

        effectDescriptors = AudioEffect.queryEffects();
        return effectDescriptors;
    }
}
