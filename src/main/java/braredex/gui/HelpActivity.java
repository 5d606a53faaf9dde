/*
 * Shows paged help with an image and formatted text on each page, for either the game rules or
 * scoring, chosen by the "rules" intent extra. onCreate wires the previous/next buttons and a seek
 * bar; each one changes currPage and calls displayCurrentPage. onStart loads the page image, video
 * and text arrays for the chosen topic and must run before any page is shown. displayCurrentPage
 * clamps the page, picks video or image, turns the text markup into HTML, appends AI scores on two
 * scoring pages and logs an analytics event.
 */
package braredex.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;

import braredex.game.model.GameMode;
import braredex.game.model.PlayerType;
import braredex.gui.util.MenuBackground;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.ImageLoader;
import braredex.platformSpecific.SoundPlayer;
import braredex.score.Score;

public class HelpActivity extends Activity {
	/**
	 * The last entry is shown only when the "howTo" extra is true; onStart trims it otherwise.
	 */
	private static final int[] CONTENT_RULES = {R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3,
		R.drawable.tutorial4, R.drawable.tutorial5, R.drawable.tutorial6, R.drawable.tutorial6b, R.drawable.tutorial7, R.drawable.tutorial8,
		R.drawable.tutorial9, R.drawable.tutorial10, R.drawable.tutorial1, R.drawable.tutorial11, R.drawable.tutorial12, R.drawable.tutorial13, R.drawable.tutorial14,
		R.drawable.tutorial_more};
	/**
	 * Video resource per rules page, parallel to CONTENT_RULES; 0 means the page shows its image.
	 */
	private static final int[] VIDEOS_RULES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static final int[] CONTENT_SCORE = {R.drawable.score_tutorial_intro, R.drawable.score_tutorial_1, R.drawable.score_tutorial_2,
		R.drawable.score_tutorial_3, R.drawable.tutorial_undo, R.drawable.score_tutorial_4, 
		R.drawable.mode_standart, R.drawable.mode_fort, R.drawable.mode_blind};
	/**
	 * contentRes, videoRes and texts are indexed by the same page number, so the text arrays need
	 * at least as many entries as there are pages.
	 */
	private int[] contentRes;
	private int[] videoRes;
	private String[] texts;
	/**
	 * Not reset in onStart, so returning to the activity shows the same page, clamped to the new
	 * page count.
	 */
	private int currPage = 0;
	private SeekBar pageSeekBar;
	private boolean rules;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.help);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHandler.init(this);
		MenuBackground.apply(getWindow());
		
		Button prevButton = (Button)findViewById(R.id.prevButton);
		Button nextButton = (Button)findViewById(R.id.nextButton);
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				// May go out of range here; displayCurrentPage clamps it.
				currPage--;
				pageSeekBar.setProgress(currPage);
				displayCurrentPage();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				currPage++;
				pageSeekBar.setProgress(currPage);
				displayCurrentPage();
			}
		});
		
		TextView tvText = (TextView)findViewById(R.id.textView);
		tvText.setTypeface(FontAndColorManager.getStandartFont(), Typeface.NORMAL);
		
		pageSeekBar = (SeekBar)findViewById(R.id.pageSeekBar);
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are handled; setProgress from the buttons would otherwise
				// display the page a second time.
				if(fromUser) {
					currPage = progress;
					displayCurrentPage();
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}
	private void displayCurrentPage() {
		if(currPage < 0)
			currPage = 0;
		if(currPage >= contentRes.length)
			currPage = contentRes.length-1;
		
		ScrollView sw = (ScrollView)findViewById(R.id.scrollView);
		sw.fullScroll(View.FOCUS_UP);
		
		final VideoView vv = (VideoView)findViewById(R.id.videoView);
		final ImageView iv = (ImageView)findViewById(R.id.imageView);
		TextView tvText = (TextView)findViewById(R.id.textView);
		Button prevButton = (Button)findViewById(R.id.prevButton);
		Button nextButton = (Button)findViewById(R.id.nextButton);
		// Exactly one of the video and the image is visible.
		vv.setVisibility(videoRes[currPage] != 0 ? View.VISIBLE : View.GONE);
		iv.setVisibility(videoRes[currPage] == 0 ? View.VISIBLE : View.GONE);
		prevButton.setVisibility(currPage == 0 ? View.INVISIBLE : View.VISIBLE);		
		nextButton.setVisibility(currPage == contentRes.length-1 ? View.INVISIBLE : View.VISIBLE);
		String adding = "";
		// Markup: "^" becomes a paragraph break and "[...]" bold coloured text, e.g. "Tap
		// [here]^Next" becomes "Tap <b><font ...>here</font></b><br/><br/>Next".
		String text = texts[currPage].replace("^", "<br/><br/>").replace("[", "<b><font color=\"#FE6E32\">")
			.replace("]", "</font></b>");
		if(!rules) {
			// In the scoring pages, indexes 6 and 8 are the mode_standart and mode_blind images,
			// so they list AI scores for STANDART and BLIND.
			if(currPage == 6 || currPage == 8) {
				StringBuilder sb = new StringBuilder();
				sb.append("<br/>");
				String[] playerTypes = getResources().getStringArray(R.array.player_types);
				for(PlayerType pt : PlayerType.values()) {
					if(pt != PlayerType.HUMAN && pt != PlayerType.COMPUTER_HINT) {
						sb.append("<br/>");
						// Indexed by enum ordinal, so R.array.player_types must follow
						// PlayerType's declaration order.
						sb.append(playerTypes[pt.ordinal()]).append(": ");
						sb.append(Score.getAIScore(currPage == 6 ? GameMode.STANDART : GameMode.BLIND, pt));
					}
				}
				adding = sb.toString();
			}
		}
		tvText.setText(Html.fromHtml(text+adding+"<br/>"));
		Log.d("braredex", "videos: "+Arrays.toString(videoRes));
		if(videoRes[currPage] != 0) {
			vv.setVideoURI(Uri.parse("android.resource://"+getPackageName()+"/"+videoRes[currPage]));
			vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.setLooping(true);
					vv.start();
				}
			});
			vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					vv.setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
					// Reads currPage when the error fires, not when the listener was set.
					iv.setImageBitmap(ImageLoader.loadImg(contentRes[currPage], true).getImg());
					Log.d("braredex", "video error: "+what+" "+extra);
					return true;
				}
			});
		} else 
			iv.setImageBitmap(ImageLoader.loadImg(contentRes[currPage], true).getImg());
		// E.g. page 3 logs "Help_pg3" for rules and "Help_score_pg3" for scoring.
		FlurryAgent.logEvent("Help_"+(rules ? "" : "score_")+"pg"+currPage, true);
	}
	protected void onStart() {
		super.onStart();
		ActivityHandler.onStart(this);
		// Missing extras mean the rules topic without the final page.
		rules = getIntent().getBooleanExtra("rules", true);
		boolean howTo = getIntent().getBooleanExtra("howTo", false);
		contentRes = rules ? CONTENT_RULES : CONTENT_SCORE;
		if(rules && !howTo)
			contentRes = Arrays.copyOfRange(contentRes, 0, contentRes.length-1);
		if(rules)
			videoRes = VIDEOS_RULES;
		else {
			// Scoring pages have no videos, so every entry is 0.
			videoRes = new int[contentRes.length];
			Arrays.fill(videoRes, 0);
		}
		// Seek positions run 0 to last page index, matching currPage.
		pageSeekBar.setMax(contentRes.length-1);
		texts = rules ? getResources().getStringArray(R.array.help_texts) : getResources().getStringArray(R.array.help_texts_score);
		displayCurrentPage();
	}
	@Override
	protected void onStop() {
		super.onStop();
		ActivityHandler.onStop(this);
	}
}
