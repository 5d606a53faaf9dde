/*
 * Shows the end-of-game score breakdown as six rows that appear one after another, with counting
 * animations. onCreate styles the rows and the ad. onStart reads the game figures from the
 * launching intent, hides every row and starts a background thread running run(). That thread
 * sleeps between steps and posts ValueUpdateThread and CaptionUpdateThread tasks to the main
 * looper, and only those tasks touch the views; onStop interrupts the thread. The OK button is
 * revealed only when the whole sequence finishes.
 */
package braredex.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import braredex.game.controller.GlobalSettings;
import braredex.gui.util.AdHelper;
import braredex.gui.util.MenuBackground;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.FontAndColorManager;
import braredex.score.Score.Result;

public class ScoreSummaryActivity extends Activity implements Runnable {

    // delay between summary screen items in ms
    private static final int DELAY_ITEM = 200;

    /**
     * Row views by index: 0 base score, 1 undo, 2 sudden death, 3 total change, 4 score, 5 best
     * score; each row holds a caption and a value text view.
     */
    private View[] summaryLines = new View[6];

    private Button okButton;

    private AdView adView;
    private Thread thread;

    /**
     * Filled from intent extras in onStart and read by the background thread; score and best are
     * also read on the main thread to colour rows 4 and 5.
     */
    private Result result;
    private boolean fortMode;
    private int base;
    private int undoModif;
    private int undosSpent;
    private int score;
    private int fortDiff;
    private int totalChange;
    private int best;

    private boolean suddenDeath;

    private TextView getLineCaption(int line) {
        return ((TextView) summaryLines[line].findViewById(R.id.caption));
    }

    private TextView getLineValue(int line) {
        return ((TextView) summaryLines[line].findViewById(R.id.value));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.score_summary);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MenuBackground.apply(getWindow());
        ActivityHandler.init(this);

        TextView title = (TextView) findViewById(R.id.scoreTitle);
        title.setTypeface(FontAndColorManager.getDecoratedFont());        
        summaryLines[0] = findViewById(R.id.line1);
        summaryLines[1] = findViewById(R.id.line2);
        summaryLines[2] = findViewById(R.id.line3);
        summaryLines[3] = findViewById(R.id.line_total);
        summaryLines[4] = findViewById(R.id.line_score);
        summaryLines[5] = findViewById(R.id.line_best);
        
        // i carries over between the two loops, so rows 0-2 get the standard font and rows 3-5 the
        // decorated one.
        int i = 0;
        for (; i < 3; i++) {
        	getLineCaption(i).setTypeface(FontAndColorManager.getStandartFont());
        	getLineValue(i).setTypeface(FontAndColorManager.getStandartFont());
        }
        for (; i < 6; i++) {
        	getLineCaption(i).setTypeface(FontAndColorManager.getDecoratedFont());
        	getLineValue(i).setTypeface(FontAndColorManager.getDecoratedFont());
        }
        getLineCaption(4).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        getLineValue(4).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        getLineCaption(5).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        getLineValue(5).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        okButton = (Button) findViewById(R.id.okButton);

        int btnHeight = FontAndColorManager.getDefaultButtonHeight(getResources());

        FontAndColorManager.prepareComponentFont(okButton, btnHeight);     
        
        final Activity activity = this;
        okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Offers an interstitial ad or a donation request before closing the summary.
				AdHelper.showInterstitialAdOrDonationRequest(activity);
				finish();				
			}
		});
        
        adView = (AdView) findViewById(R.id.ad);
		// With ad removal active, the banner is removed from the layout instead of loading a
		// request.
		if (GlobalSettings.getInstance().isAdRemovalActive()) {
			adView.setVisibility(View.GONE);	
		} else {
			adView.loadAd(AdHelper.getAdRequest(this));	
		}                
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
        ActivityHandler.onStart(this);
        
        score = getIntent().getIntExtra("score", 0);
        base = getIntent().getIntExtra("base", 0);
        undosSpent = getIntent().getIntExtra("undoSpent", 0);
        undoModif = getIntent().getIntExtra("undoModif", 0);
        suddenDeath = getIntent().getBooleanExtra("suddenDeath", false);
        totalChange = getIntent().getIntExtra("totalChange", 0);
        fortMode = getIntent().getBooleanExtra("fortMode", false);
        fortDiff = getIntent().getIntExtra("fortDiff", 0);
        best = getIntent().getIntExtra("prevBest", 0);
        // The extra is a Result ordinal; a missing extra yields the first constant, and the value
        // must lie within the enum's range.
        result = Result.values()[getIntent().getIntExtra("result", 0)];
        // INVISIBLE keeps each row's space, so the layout does not shift as run() reveals rows;
        // only the rows dropped below use GONE.
        for (int i = 0; i < 6; i++) {
        	getLineCaption(i).setVisibility(View.INVISIBLE);
        	getLineValue(i).setVisibility(View.INVISIBLE);
        }
        
        if (!suddenDeath) {
        	summaryLines[2].setVisibility(View.GONE);
        }
        
        // A zero or negative base removes row 1 from the layout.
        if (base <= 0) {
        	summaryLines[1].setVisibility(View.GONE);
        }
        
        // Stays hidden until run() reaches its end, so it is not shown after an interrupted
        // sequence.
        okButton.setVisibility(View.INVISIBLE);
        
        // A new thread starts on every onStart, so returning to the screen replays the whole
        // sequence after all rows are hidden again. onStop interrupts the old one.
        thread = new Thread(this);
        thread.start();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        // The interrupt breaks the thread out of its current sleep, and run() swallows the
        // InterruptedException and stops.
        thread.interrupt();
        ActivityHandler.onStop(this);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
    	adView.resume();
	}

	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
	}    

    int getColorByVal(int val) {
    	// Positive values use WIN_HIGHLIGHT, negative values red and zero the light text colour;
    	// OR-ing 0xff000000 forces full opacity onto the two constants.
    	return (val > 0) ? (0xff000000 | FontAndColorManager.WIN_HIGHLIGHT) : ((val < 0) ? (Color.RED) : (0xff000000 | FontAndColorManager.LIGTH_TEXT_COLOR));
    }

    void setValColor(int line, int val) {
    	getLineValue(line).setTextColor(getColorByVal(val));
    }

    /**
     * The per-step delay shrinks as the target grows, so long counts finish quickly: val 0 sleeps
     * round(sqrt(20000)) = 141 ms, and val 99 sleeps round(sqrt(200)) = 14 ms.
     */
    private void DelayNumRoll(int val) throws InterruptedException {
    	Thread.sleep(Math.round(Math.sqrt(20000f / (Math.abs(val) + 1)))); 
    }
    
    private void displayVal(int line, int val, int preMul) {
    	// run() executes on a background thread, so updates are posted to the main looper rather
    	// than applied directly.
    	new Handler(Looper.getMainLooper()).post(new ValueUpdateThread(line, val, preMul));    	
    }

    private void displayVal(int line, int val) {
    	new Handler(Looper.getMainLooper()).post(new ValueUpdateThread(line, val, 0));    	
    }
    
    private void displayCaption(int line, String text) {
    	// Appends the colon that every caption shares.
    	new Handler(Looper.getMainLooper()).post(new CaptionUpdateThread(line, text + ":"));    	
    }

	@Override
	public void run() {
		try {
			
			int resId = 0;
			switch (result) {
			case DRAW:
				resId = R.string.draw;
				break;
			case WIN:
				resId = R.string.win;
				break;
			case LOSS:
				resId = R.string.loss;
				break;
			}
			StringBuilder bldr = new StringBuilder(getString(R.string.base_score));
			bldr.append(" (");
			// In fort mode, a win or loss shows the difference instead of the result word.
			if (fortMode && result != Result.DRAW) {
				bldr.append(getString(R.string.difference)).append(" ").append(fortDiff);
			} else {
				bldr.append(getString(resId).toLowerCase());
			}
			bldr.append(")");			
			displayCaption(0, bldr.toString());
			Thread.sleep(DELAY_ITEM);
			int dispVal = 0;
			// Counts from 0 towards base by its sign and shows each value including base: base 3
			// shows 0, 1, 2, 3 and stops when dispVal reaches 4; base 0 shows 0 once because the
			// sign step is 0.
			do {
				DelayNumRoll(base);
				
				// Each step gets the ×|fortDiff| suffix, so base 5 with fortDiff -2 ends at
				// "+5×2".
				if (fortMode && result != Result.DRAW)
					displayVal(0, dispVal, Math.abs(fortDiff));
				else					
					displayVal(0, dispVal);
				
				dispVal += (int) Math.signum(base);
			} while (dispVal != base + (int) Math.signum(base));
			Thread.sleep(DELAY_ITEM);
			
			displayCaption(1, getString(R.string.undo) + " (" + undosSpent + ")");
			// A zero undo penalty is displayed as "-" through ValueUpdateThread.
			if (undoModif == 0)
				displayVal(1, 0);
			else {
				Thread.sleep(DELAY_ITEM);
				// Counts down 0, -1, … to undoModif, paced by its size: undoModif -3 shows "-",
				// "-1%", "-2%", "-3%".
				for (int i = 0; i >= undoModif; i--) {
					displayVal(1, i);
					DelayNumRoll(undoModif);				
				}
			}
			Thread.sleep(DELAY_ITEM);
			
			if (suddenDeath) {
				displayCaption(2, getText(R.string.sudden_death).toString());
				// Rendered as "×2" because row 2 gets a × prefix.
				displayVal(2, 2);
				Thread.sleep(DELAY_ITEM);
			}
			
			displayCaption(3, getString(R.string.total));			
			Thread.sleep(DELAY_ITEM);

			dispVal = 0;
			// Uses the same inclusive count as the base row, from 0 to totalChange.
			do {
				DelayNumRoll(totalChange);
				displayVal(3, dispVal);
				dispVal += (int) Math.signum(totalChange);
			} while (dispVal != totalChange + (int) Math.signum(totalChange));
			Thread.sleep(DELAY_ITEM);

			displayCaption(4, getString(R.string.score));
			// Rows 4 and 5 first show the starting score and the previous best before rolling.
			displayVal(4, score);
			displayCaption(5, getString(R.string.my_best_score));
			displayVal(5, best);
			Thread.sleep(DELAY_ITEM);

			dispVal = score;
			// Rolls the score from score towards score + totalChange, and while it exceeds the old
			// best, the best row follows it. With score 10, totalChange 3 and best 11, row 4 shows
			// 10 to 13 and row 5 shows 12 and 13. The dispVal > -1 test ends the roll once the
			// next value would be -1, so score 1 with totalChange -3 shows only 1 and 0.
			do {
				DelayNumRoll(totalChange);
				displayVal(4, dispVal);
				if (dispVal > best) {
					displayVal(5, dispVal);
				}
				dispVal += (int) Math.signum(totalChange);
			} while (dispVal != score + totalChange + (int) Math.signum(totalChange) && dispVal > -1);
			Thread.sleep(DELAY_ITEM);
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					okButton.setVisibility(View.VISIBLE);
					
				}
			});
			
		} catch (@SuppressWarnings("unused") InterruptedException e) {
		}
	}

    /**
     * One posted value update for a row; each displayVal call builds a new instance because run()
     * alters val.
     */
    private class ValueUpdateThread implements Runnable {

    	private int line;
    	private int val;
    	private int preMul;
    	
    	public ValueUpdateThread(int line, int val, int preMul) {
			this.line = line;
			this.val = val;
			this.preMul = preMul;
		}

		@Override
		public void run() {
			// Formatting rules: row 1 shows "-" for 0 and otherwise a % suffix, row 2 gets a ×
			// prefix, rows 0, 1 and 3 get + on positive values, and a nonzero preMul adds ×preMul.
			// Row 1 with -3 gives "-3%", and row 0 with 5 and preMul 2 gives "+5×2".
			TextView v = getLineValue(line);
			synchronized (v) {
				if (line == 1 && val == 0)
					v.setText("-");
				else {
					StringBuilder text = new StringBuilder();
					if (line == 2)
						text.append("×");
					if (line != 2 && line < 4 && val > 0)
						text.append("+");
					text.append(val);
					if (line == 1)
						text.append("%");
					if (preMul != 0)
						text.append("×").append(preMul);
					v.setText(text.toString());
				}
				v.setVisibility(View.VISIBLE);
				// Rows 4 and 5 are coloured by their change from the starting score or old best,
				// so an unchanged value keeps the neutral colour; score 10 shown as 12 is coloured
				// as +2.
				if (line == 4)
					val -= score;
				if (line == 5)
					val -= best;
				setValColor(line, val);				
			}
		}    	
    }
    
    /**
     * Sets one row's caption text and reveals it, on the main thread.
     */
    private class CaptionUpdateThread implements Runnable {

    	private int line;
    	private String text;
    	
    	public CaptionUpdateThread(int line, String text) {
			this.line = line;
			this.text = text;
		}

		@Override
		public void run() {
			TextView v = getLineCaption(line);
			synchronized (v) {
					v.setText(text);
					v.setVisibility(View.VISIBLE);
			}
		}    	
    }

}
