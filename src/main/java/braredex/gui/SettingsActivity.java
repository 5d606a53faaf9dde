/*
 * Edits the sound and music volume plus the turn-confirmation mode. Slider moves are written into
 * GlobalSettings immediately, so changes are heard live, and the starting volumes are kept so
 * Cancel can put them back. The picker choice is applied only by Confirm, which then stores the
 * app settings; Cancel leaves it unapplied and stores nothing.
 */
package braredex.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import braredex.game.controller.GlobalSettings;
import braredex.gui.util.LocaleUtils;
import braredex.gui.util.MenuBackground;
import braredex.gui.util.PickerParser;
import braredex.platformSpecific.ActivityHandler;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.SettingsStorage;
import braredex.platformSpecific.SoundPlayer;

public class SettingsActivity extends Activity {

	/**
	 * Volumes on GlobalSettings' 0-1 scale at the time the screen opened, restored by Cancel.
	 */
	private float origSoundVolume;
	private float origMusicVolume;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHandler.init(this);
        MenuBackground.apply(getWindow());
        
        final GlobalSettings gs = GlobalSettings.getInstance(); 
        SeekBar soundVolumeBar = (SeekBar) findViewById(R.id.soundVolumeBar);
        SeekBar musicVolumeBar = (SeekBar) findViewById(R.id.musicVolumeBar);
        
        origSoundVolume = gs.getSoundVolume();
        origMusicVolume = gs.getMusicVolume();
        
    	// The bars run from 0 to 100, mapped from the 0-1 volume, so 0.75 becomes 75. The
    	// listeners are attached only after setProgress, so these initial values do not write
    	// back.
    	soundVolumeBar.setMax(100);
        musicVolumeBar.setMax(100);
    	soundVolumeBar.setProgress(Math.round(origSoundVolume * 100));
        musicVolumeBar.setProgress(Math.round(origMusicVolume * 100));
        
        soundVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Plays a sample sound once the user releases the thumb.
				SoundPlayer.playSound("wrong");
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Writes on every change, whether it comes from the user or not; progress 40
				// stores 0.4f.
				gs.setSoundVolume(progress / 100f);
			}
		});

        musicVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				gs.setMusicVolume(progress / 100f);				
			}
		});
        
        final PickerParser turnConfirm = new PickerParser(this, R.id.turnConfirming);
        
        turnConfirm.setIconResource(R.drawable.tut_hand);
        turnConfirm.setCaptionResource(R.string.turn_confirm);        
        turnConfirm.setContentResource(R.array.turn_confirm_options);
        turnConfirm.setSpinnerResource(R.drawable.braredex_picker_blue);
        // Picker index 1 means confirm with a button, and 0 means not.
        turnConfirm.setSelectedItem(gs.isConfirmWithButtonEnabled() ? 1 : 0);        
                
        int btnHeight = FontAndColorManager.getDefaultButtonHeight(getResources());
        
        TextView title = (TextView) findViewById(R.id.settingsTitle);
        
        title.setTypeface(FontAndColorManager.getDecoratedFont());
        
        // Button text scale is 0.9 by default and smaller for German and Russian.
        float btnScale = 0.9f;        

        if (LocaleUtils.IsCurrentLang("deu"))
        	btnScale = 0.8f;

        if (LocaleUtils.IsCurrentLang("rus"))
        	btnScale = 0.7f;
        
        Button confirmButton = (Button) findViewById(R.id.confirmButton);
        FontAndColorManager.prepareComponentFont(confirmButton, btnHeight, btnScale, false);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        FontAndColorManager.prepareComponentFont(cancelButton, btnHeight, btnScale, false);
        
        confirmButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				SoundPlayer.playSound("click");
				// The volumes are already in GlobalSettings from the sliders, so only the picker
				// choice is applied before storing.
				gs.setConfirmWithButtonEnabled(turnConfirm.getSelectedItem() == 1);
				SettingsStorage.storeAppSettings();
				finish();
			}
		});

        cancelButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Restores the volumes captured in onCreate; nothing is stored.
				gs.setSoundVolume(origSoundVolume);
		        gs.setMusicVolume(origMusicVolume);
				SoundPlayer.playSound("click");
				finish();
			}
		});
    }    
    
    @Override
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
