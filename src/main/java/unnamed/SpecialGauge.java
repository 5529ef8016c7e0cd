package unnamed;

/**
 * The laser. Holding centre or 5 charges the gauge; letting go when it is full fires a beam of
 * 15x14 segments up from the ship until the gauge has drained. Letting go earlier fires nothing.
 */
public final class SpecialGauge {

    private static final int FULL = 17;

    private static final SpecialGauge INSTANCE = new SpecialGauge();

    private int charge;

    private boolean charging;

    private boolean firing;

    private int beamLength;

    private int drainTick;

    public static SpecialGauge getInstance() {
        return INSTANCE;
    }

    public void init() {
        stop();
    }

    public void stop() {
        charge = 0;
        charging = false;
        firing = false;
        beamLength = 0;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isFiring() {
        return firing;
    }

    public boolean isFull() {
        return charge >= FULL;
    }

    /** The charge, 0 to 17, that the HUD bar shows. */
    public int getCharge() {
        return charge;
    }

    /** The beam's length in segments above the first one. */
    public int getBeamLength() {
        return beamLength;
    }

    /** Called each play frame with whether the laser key is held and where the ship is. */
    void update(boolean held, int shipY) {
        // While firing, the held key is ignored, and the beam runs until the charge drains.
        if (firing) {
            // This is how many 14-pixel segments fit above the ship's y less 23; at shipY 275 that
            // is 18.
            int longest = (shipY - 23) / 14;
            beamLength = beamLength + 3 < longest ? beamLength + 3 : longest;
            // The charge drops only on even ticks, so a full gauge of 17 fires for 34 frames.
            if (++drainTick % 2 == 0 && --charge <= 0) {
                stop();
            }
        } else if (held) {
            charging = true;
            if (charge < FULL) {
                charge++;
            }
        } else if (charging) {
            charging = false;
            if (isFull()) {
                firing = true;
                beamLength = 0;
                drainTick = 0;
                BattleCanvas.getInstance().playSoundEffect(2);
            } else {
                // Letting go before the gauge is full throws the charge away.
                charge = 0;
            }
        }
    }
}
