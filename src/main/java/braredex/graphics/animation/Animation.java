package braredex.graphics.animation;

import braredex.game.controller.TutorialController;
import braredex.game.model.ExtendedSituation;
import braredex.graphics.GameRenderer;
import braredex.platformSpecific.GraphicsAdapter;

public abstract class Animation {

    protected ExtendedSituation frozenSituation;
    private int lengthInMilis;

    public Animation(ExtendedSituation frozenSituation, int lengthInMilis) {
        this.frozenSituation = frozenSituation;
        this.lengthInMilis = lengthInMilis;
        // In tutorial slow mode the length grows by half and is truncated back to an int, e.g. 750
        // ms becomes 1125 ms.
        if(TutorialController.isInProgress() && TutorialController.getInstance().slowAnim())
            this.lengthInMilis *= 1.5f;
    }

    public ExtendedSituation getFrozenSituation() {
        return frozenSituation;
    }

    public int getLengthInMilis() {
        return lengthInMilis;
    }

    /**
     * Start initiation
     */
    public abstract void init(GameRenderer renderer);

    /**
     * Render a animation frame
     * @param t - normalized [0,1], tells what frame in the animation
     * @param g - graphics to write on
     */
    public abstract void renderFrame(float t, GameRenderer renderer, GraphicsAdapter g);

}
