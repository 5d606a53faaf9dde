package braredex.gui.util;

import android.view.MotionEvent;

import braredex.game.controller.GameControl;
import braredex.game.controller.GlobalSettings;
import braredex.game.controller.TutorialController;
import braredex.game.model.CellPosition;
import braredex.game.model.NumberedToken;
import braredex.game.model.Turn;
import braredex.graphics.GameRenderer;
import braredex.gui.GameActivity;
import braredex.gui.GameView;

/**
 * Turns touches on the game screen into calls on the game: a touch on a pad picks a token, a
 * touch on the board previews the picked token there, a second touch on the previewed cell plays
 * it (unless turns are confirmed with the button), and a touch elsewhere cancels the preview.
 */
public class UserEventProcessor {
	private GameRenderer renderer;
	private GameView view;
	private GameActivity activity;

	public UserEventProcessor(GameRenderer renderer, GameView view, GameActivity activity) {
		this.renderer = renderer;
		this.view = view;
		this.activity = activity;
	}

	public boolean processEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (TutorialController.isInProgress()) {
			// Outside free play the scripted Next button drives the game, so a touch on the
			// board only points the hand at what to tap.
			if (!TutorialController.getInstance().freePlay()) {
				activity.updateTutorial(true);
				return true;
			}
			activity.hideTutorialHand();
		}

		GameControl gc = GameControl.getInstance();
		int x = Math.round(event.getX()), y = Math.round(event.getY());
		NumberedToken tkn = renderer.getNumTokenAtPoint(x, y);
		CellPosition pos = renderer.getCellAtPoint(x, y);

		if (tkn != null) {
			renderer.resetHighlights();
			gc.clearTurnPreview();
			gc.pickToken(tkn);
		} else if (pos != null && gc.isAmbigPickMode()) {
			gc.clickOnCell(pos);
		} else if (pos != null && gc.getPickedToken() != null) {
			Turn turn = new Turn(pos.row, pos.col, gc.getPickedToken().asBoardVal());
			if (turn.equals(gc.getPreviewedTurn()) && !GlobalSettings.getInstance().isConfirmWithButtonEnabled()) {
				renderer.resetHighlights();
				gc.clickOnCell(pos);
			} else {
				renderer.previewTurn(turn);
				if (TutorialController.isInProgress()) {
					TutorialController.getInstance().processTurnPreviewed(turn);
				}
			}
		} else {
			renderer.resetHighlights();
			gc.clickOutside();
		}
		view.forceRedraw();
		return true;
	}
}
