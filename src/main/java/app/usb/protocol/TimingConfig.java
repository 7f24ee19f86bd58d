/*
 * Holds device settings and three ascending offset tables as public statics. The counts, codes and
 * scales are not final, so any code can change them at run time.
 */
package app.usb.protocol;

/**
 * 설정 값
 */
public class TimingConfig {

    /**
     * offsetsC holds 31 entries, the same as this starting value.
     */
    public static int bandCount = 31;

    public static int channelCount = 8;

    public static int deviceId = 4250;

    public static int inputCount = 5;

    /**
     * Holds five codes, matching inputCount's starting value.
     */
    public static int[] inputCodes = {2, 3, 5, 7, 1};

    // ============================================================
    // 오프셋 테이블
    // ============================================================

    /** A 그룹 오프셋 */
    public static final int[] offsetsA = {30, 60, 92, 140, 176, 200, 272, 308, 329, 344};

    /** B 그룹 오프셋 */
    public static final int[] offsetsB = {20, 43, 92, 128, 153, 176, 189, 212, 236, 260, 284, 296, 308, 331, 344};

    /** C 그룹 오프셋 */
    public static final int[] offsetsC = {0, 5, 12, 20, 30, 43, 60, 80, 92, 105, 117, 128, 140, 153, 164, 176, 189, 200, 212, 224, 236, 248, 260, 272, 284, 296, 308, 320, 331, 344, 357};

    public static float scaleA = 1.2f;

    public static float scaleB = 8.01f;

}
