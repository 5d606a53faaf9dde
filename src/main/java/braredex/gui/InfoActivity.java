/*
 * Info screen: shows the app's version name, renders the info string's bracket markup as HTML, and
 * closes when OK is pressed.
 */
package braredex.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import braredex.gui.util.MenuBackground;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.SoundPlayer;

public class InfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.info);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHandler.init(this);
		MenuBackground.apply(getWindow());
		
		TextView tvVersion = (TextView)findViewById(R.id.version);
		tvVersion.setTypeface(FontAndColorManager.getDecoratedFont());
		String sVersionName = "";
		try {
			sVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {
			// If the lookup fails the version view is hidden, but its text is still set, with an
			// empty name.
			tvVersion.setVisibility(View.GONE);
		}
		tvVersion.setText(getString(R.string.version)+" "+sVersionName);
		
		TextView text = (TextView)findViewById(R.id.textView);		
		// Double brackets are replaced before single ones; otherwise "[[Title]]" would become two
		// coloured spans instead of "<b><big>Title</big></b>".
		Spanned sText = Html.fromHtml(getString(R.string.info).replace("^", "<br/>").replace("[[", "<b><big>")
				.replace("[", "<b><font color=\"#FE6E32\">").replace("]]", "</big></b>").replace("]", "</font></b>"));
		text.setText(sText);
		text.setTypeface(FontAndColorManager.getStandartFont());
		
		Button okButton = (Button)findViewById(R.id.okButton);
		int btnHeight = FontAndColorManager.getDefaultButtonHeight(getResources());
		FontAndColorManager.prepareComponentFont(okButton, btnHeight);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				// Closes this screen and returns to the previous activity.
				finish();
			}
		});
	}
	protected void onStart() {
		super.onStart();
		ActivityHandler.onStart(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		ActivityHandler.onStop(this);
	}
}
