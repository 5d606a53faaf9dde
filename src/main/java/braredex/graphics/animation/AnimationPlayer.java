package braredex.graphics.animation;

import java.util.LinkedList;
import java.util.Queue;

import braredex.game.controller.GlobalSettings;
import braredex.graphics.GameRenderer;
import braredex.graphics.RenderingView;
import braredex.platformSpecific.GraphicsAdapter;
import braredex.util.Stopwatch;

public class AnimationPlayer {

    private static AnimationPlayer instance;
    /**
     * Pause between redraw requests in milliseconds, not a guaranteed frame rate.
     */
    private static int FRAME_LENGTH = 5;
    private Stopwatch runtimeStopwatch;
    private volatile Animation currentAnimation = null;
    private Queue<Animation> animQueue = new LinkedList<Animation>();
    private boolean paused = true;
    private boolean dropped = false;
    private final Object ANIM_LOCK = new Object();
    private RenderingView renderingView;
    private GameRenderer renderer;
    private int frames;

    private AnimationPlayer() { }

    /**
     * Keeps the pause state, view and renderer only; the queue, current animation and dropped flag
     * start fresh.
     */
    private AnimationPlayer(AnimationPlayer old) {  //constructor for restarting
        paused = old.paused;
        renderingView = old.renderingView;
        renderer = old.renderer;
    }

    public static AnimationPlayer getInstance() {
        if (instance == null) {
            instance = new AnimationPlayer();
        }
        return instance;
    }

    public void init(GameRenderer renderer, RenderingView renderingView) {
        this.renderer = renderer;
        this.renderingView = renderingView;
    }

    public void setPaused(boolean paused) {
        if (currentAnimation != null) {
            if (paused) {
                runtimeStopwatch.pause();
            } else {
                initAnimation();
                runtimeStopwatch.unpause();
            }
        }
        this.paused = paused;
    }

    /**
     * Blocks while paused, then plays the queued animations one after another: playAnimation calls
     * back here after each one until the queue is empty. With animations disabled it only unlocks
     * and redraws the view.
     */
    public void commitAnimations() {
        sleepIfPaused();
        if(!GlobalSettings.getInstance().isAnimationEnabled()) {
            renderingView.setLocked(false);
            renderingView.forceRedraw();
            return;
        }
        renderingView.finishPreviousCallbacks();
        synchronized(ANIM_LOCK) {
            // Only interrupt sets dropped, so a replaced instance stops here for good.
            if(dropped)
                return;
            // An empty queue ends the run: unfreeze and unlock so the live situation is drawn
            // again.
            if (animQueue.isEmpty()) {
                currentAnimation=null;
                renderer.unfreezeScreen();
                renderingView.setLocked(false);
                renderingView.forceRedraw();
                return;
            }
            currentAnimation = animQueue.poll();
        }
        playAnimation();
    }

    private void playAnimation() {
        frames = 0;
        runtimeStopwatch = new Stopwatch();
        runtimeStopwatch.start();

        // A paused start holds the clock at zero; init and freezing then happen in
        // setPaused(false).
        if (paused) {
            runtimeStopwatch.pause();
        } else {
            initAnimation();
        }
        if(!dropped) {
            renderingView.setLocked(false);
            animationLoop();
            commitAnimations();
        }
    }

    /**
     * While animations are disabled, animations are discarded rather than queued.
     */
    public void enqueueAnimation(Animation animation) {
        if (GlobalSettings.getInstance().isAnimationEnabled()) {
            animQueue.add(animation);
        }
    }

    private void sleepIfPaused() {
        while (paused) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                System.err.println(ex);
            }
        }
    }

    private void animationLoop() {
        // Ends once the elapsed time reaches the length, or when interrupt clears
        // currentAnimation. The field is read once per check, so a clear in between is seen as null.
        Animation animation;
        while((animation = currentAnimation) != null && animation.getLengthInMilis() > runtimeStopwatch.checkTime()) {
            try {
                sleepIfPaused();
                renderingView.redraw();
                Thread.sleep(FRAME_LENGTH);
            } catch (InterruptedException ex) {
                System.err.println(ex);
            } catch (NullPointerException e) {
                /* will happen if the animation is stopped during one iteration of the loop
                 * this could cause 2 consecutive nullPointer exceptions in very rare cases, but the probability is very low
                 * There is no danger after throwing this NullPointerException, the exception is only used to control the flow
                 */
            }
        }
    }

    public void renderCurrentAnimation(GraphicsAdapter g) {
        synchronized(ANIM_LOCK) {
            if(currentAnimation != null) {
                long currTime = runtimeStopwatch.checkTime();
                frames++;
                // The last redraw can come after the length has passed, so t is capped, e.g. 450
                // ms of a 400 ms animation gives 1.
                float t = ((float)currTime)/currentAnimation.getLengthInMilis();
                if(t>1)
                    t = 1;
                currentAnimation.renderFrame(t, renderer, g);
            }
        }
    }

    /**
     * Eases 0..1 with zero slope at both ends, e.g. 0.25 maps to 0.15625 and 0.5 stays 0.5.
     */
    public static float smoothstep(float t) {
        return t*t*(3-2*t);
    }

    private void initAnimation() {
        synchronized(ANIM_LOCK) {
            if(renderer == null || currentAnimation == null)
                return;
            currentAnimation.init(renderer);
        }
        // interrupt may clear currentAnimation between the two locked sections, so both checks are
        // repeated.
        synchronized(ANIM_LOCK) {
            if(renderer != null && currentAnimation != null) {
                renderer.freezeScreen(currentAnimation.getFrozenSituation());
            }
        }
    }

    public void interrupt() {
        synchronized(ANIM_LOCK) {
            currentAnimation = null;
            animQueue.clear();
            dropped = true;
        }
        // The old instance stays dropped, so its running loop and commit chain stop while the new
        // singleton takes over.
        instance = new AnimationPlayer(this);
        if(renderer != null)
            renderer.unfreezeScreen();
        if(renderingView != null)
            renderingView.setLocked(false);
    }

    public boolean isAnimationInProgress() {
        return currentAnimation != null;
    }

}
