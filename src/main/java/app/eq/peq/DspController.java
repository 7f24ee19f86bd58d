package app.eq.peq;

/**
 * Receives the commands of the settings page for the DSP.
 */
public interface DspController {
    /**
     * Sends one numbered DSP parameter with a value that is already encoded.
     */
    void setParam(int param, int value);
    void setFrontSound(int index);
    void setRearSound(int index);
    void setSwSound(int index);
    void setSubSound(int index);
    void setAllSound(int index);
    void unlinkAll();
    void recallMode(int mode);
    /**
     * name is the mode name encoded as GBK bytes.
     */
    void saveMode(int mode, byte[] name);
    void resetFactory();
    void resetPreset(int mode);
}
