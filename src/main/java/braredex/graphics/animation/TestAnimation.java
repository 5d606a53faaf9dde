/*
 * Test animation that moves a filled circle straight down from y 0 to y 400 at x 300.
 */
package braredex.graphics.animation;

import braredex.game.model.ExtendedSituation;
import braredex.graphics.GameRenderer;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.GraphicsAdapter;

public class TestAnimation extends Animation {

    public TestAnimation(ExtendedSituation frozenSituation, int lengthInMilis) {
        // The lengthInMilis argument is ignored; the length is always 1000 ms.
        super(frozenSituation, 1000);
    }

    @Override
    public void renderFrame(float t, GameRenderer renderer, GraphicsAdapter g) {
        g.setColor(FontAndColorManager.MAJOR_HIGHLIGHT_LIGHTER);
        g.drawEllipse(300, Math.round(400*t), 20, 20, true);
    }

    @Override
    public void init(GameRenderer renderer) {
        return;
    }

}
