/*
 * Draws the game board on a SurfaceView, hosted either by GameActivity (standard mode) or by an
 * example-game screen (example mode, driven by the GameControl passed to setExampleGameControl).
 * Each redraw request queues this view as a Runnable on a shared two-thread pool. The volatile
 * flags threadEnqueued, threadRendering and locked keep at most one job queued per view and stop
 * two jobs from drawing at once. surfaceChanged sizes the renderer, registers the view with the
 * game control and either starts the game or resumes it. surfaceDestroyed detaches the view and
 * blocks until any pending draw has finished.
 */
package braredex.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.ads.AdSize;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import braredex.game.controller.GameControl;
import braredex.game.controller.GameState;
import braredex.game.controller.GlobalSettings;
import braredex.game.controller.TutorialController;
import braredex.graphics.BasicGameRenderer;
import braredex.graphics.GameRenderer;
import braredex.graphics.RenderingView;
import braredex.graphics.animation.AnimationPlayer;
import braredex.gui.util.UserEventProcessor;
import braredex.platformSpecific.GraphicsAdapter;

public class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable, RenderingView {
	/**
	 * Static, so every GameView shares these two threads; both can pick up jobs for the same view,
	 * which is why run waits on threadRendering.
	 */
	private static Executor executor = Executors.newFixedThreadPool(2);
	/**
	 * Set under the enqueueThread lock and cleared by run once it starts drawing or gives up, so a
	 * burst of redraw calls queues only one job.
	 */
	private volatile boolean threadEnqueued = false;
	/**
	 * True while run holds the canvas; redraw skips queuing while it is set, but forceRedraw still
	 * queues a job that waits for it to clear.
	 */
	private volatile boolean threadRendering = false;
	/**
	 * When set, queued jobs exit without drawing and enqueueThread queues nothing.
	 */
	private volatile boolean locked = false;
	private boolean ready = false;
	private SurfaceHolder holder;
	private boolean standartMode;
	private GameControl exampleGameControl;
	private GameRenderer gameRenderer;
	private Context parent;
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public GameView(Context c) {
		super(c);
		init(c);
	}
	private void init(Context c) {
		parent = c;
		// Example mode later casts parent to ExampleGameActivity, so any other host context must
		// be one of these two activities.
		if(c instanceof GameActivity)
			standartMode = true;
		else
			standartMode = false;
		gameRenderer = BasicGameRenderer.getInstance();
		holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(GlobalSettings.getInstance().isTrueColorEnabled() ? PixelFormat.RGBA_8888 : PixelFormat.RGB_565);
	}
	/**
	 * Only in example mode, when this view is meant to display an ExampleGameControl
	 */
	public void setExampleGameControl(GameControl gc) {
		// Must be set before the surface changes in example mode, because surfaceChanged
		// dereferences it.
		exampleGameControl = gc;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(standartMode) {
			// A new processor is built for each event; in example mode touches are not consumed.
			return new UserEventProcessor(gameRenderer, this, (GameActivity)parent).processEvent(event);
		} else
			return false;
	}
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("braredex", "Surface created");
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The renderer is sized before animations are initialised and the game is started, so the
		// first frame already uses the new dimensions.
		GameControl usedGameControl = standartMode ? GameControl.getInstance() : exampleGameControl;
		updateRendererSize(usedGameControl);
		Log.d("braredex", "surface changed: "+width+"x"+height);
		
		AnimationPlayer.getInstance().init(gameRenderer, this);
		usedGameControl.setRenderingView(this);
		// A game not yet running is started; a running one shows the resume screen in standard
		// mode, or simply unpauses animations in example mode.
		if(usedGameControl.getGameState() == GameState.NOT_RUNNIG) {
			gameRenderer.resetHighlights();
			usedGameControl.start();
			AnimationPlayer.getInstance().setPaused(false);
			if(!standartMode)
				((ExampleGameActivity)parent).displayTurn(true);
		} else {
			if(standartMode)
				((GameActivity)parent).ShowResumeScreen(gameRenderer);
			else
				AnimationPlayer.getInstance().setPaused(false);
		}
		// forceRedraw rather than redraw, so a frame is queued even while an older draw is still
		// in progress.
		forceRedraw();
		
		ready = true;
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(standartMode) {
			if(GameControl.getInstance() != null)
				GameControl.getInstance().setRenderingView(null);
		} else if(exampleGameControl != null)
			exampleGameControl.setRenderingView(null);
		// Waits for any queued or running draw, so no job locks the canvas of a surface that is
		// gone.
		finishPreviousCallbacks();
		ready = false;
	}
	public void run() {
		try {
			// Polls every 5 ms until the other pool thread finishes its draw; an interrupt drops
			// this job.
			while(threadRendering) {
				Thread.sleep(5);
			}
		} catch(InterruptedException e) {
			threadEnqueued = false;
			return;
		}
		// Checked after the wait, so a setLocked(true) made during the wait still cancels the
		// draw.
		if(locked) {
			threadEnqueued = false;
			return;
		}
		threadRendering = true;
		// threadEnqueued is cleared only after threadRendering is set, so finishPreviousCallbacks
		// never sees both false in the middle of the hand-off.
		threadEnqueued = false;
		// lockCanvas yields null when no surface is available; the job then ends without drawing.
		Canvas c = holder.lockCanvas();
		if(c == null) {
			threadRendering = false;
			return;
		}
		try {
			if(standartMode)
				gameRenderer.render(new GraphicsAdapter(c));
			else
				gameRenderer.renderCustomGc(new GraphicsAdapter(c), exampleGameControl);
		} catch(IllegalStateException e) {
		}
		try {
			holder.unlockCanvasAndPost(c);
		} catch(IllegalArgumentException e) {
			// The canvas could not be posted; render again
			forceRedraw();
		}
		// Still true during the forceRedraw above, so that requeued job waits in its loop until
		// this line runs.
		threadRendering = false;
	}
	private synchronized void enqueueThread() {
		// synchronized makes the check and set of threadEnqueued atomic across callers.
		if(!threadEnqueued && !locked) {
			threadEnqueued = true;
			executor.execute(this);
		}
	}
	public void setLocked(boolean l) {
		locked = l;
	}
	public void redraw() {
		if(!threadRendering)
			enqueueThread();
	}
	public void forceRedraw() {
		enqueueThread();
	}
	public GameRenderer getGameRenderer() {
		return gameRenderer;
	}
	public void finishPreviousCallbacks() {
		try {
			while(threadEnqueued || threadRendering)
				Thread.sleep(15);
		} catch(InterruptedException ex) {
			System.err.println(ex);
		}
	}
	public boolean isReady() {
		return ready;
	}
	public void updateRendererSize(GameControl gc) {
		// Vertical space passed to the renderer: the tutorial text height during the tutorial,
		// else the banner height in standard mode without ad removal, else 0.
		int ofs = 0;
		if(TutorialController.isInProgress()) {
			float fDensity = parent.getResources().getDisplayMetrics().density;
			float widthDp = getWidth()/fDensity;
			int textSize = (int)parent.getResources().getDimension(R.dimen.text_size);
			// Example: density 2, width 720 px gives 360 dp; textSize 32 px gives 32/(16*2)=1, so
			// wraps=ceil(1280/360)=4 and ofs=ceil(4*32*1.2)=154 px.
			int wraps = (int)Math.ceil(1280.0f*(textSize/(16.0f*fDensity))/widthDp);
			ofs = (int)Math.ceil(wraps*textSize*1.2f);
		} else if(standartMode && !GlobalSettings.getInstance().isAdRemovalActive()) {
			ofs = AdSize.SMART_BANNER.getHeightInPixels(parent);
		}
		gameRenderer.setScreenSize(getWidth(), getHeight(), ofs, !standartMode, gc.getBoardSize());
		if(standartMode)
			((GameActivity)parent).initButtons(gameRenderer);
	}
}
