/*
 * Runs a twenty-page tutorial, pages 0 to 19, where index picks a row of texts for the title,
 * center and footer views, a drawable named tutorial_ plus the index for the picture, and a row of
 * buttons for the two button labels. The next and back buttons, and the system back key, move
 * index by one through gotoNextPage and gotoBackPage. Those two crossfade the picture and then
 * refresh the texts and labels. The TYPE extra decides how the ends behave: with 0, leaving from
 * the last page or skipping from the first opens SettingsActivity and turns off the tutorial_alert
 * setting; any other value just closes the screen.
 */
package com.bravelia.feathertaskbarfree.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelia.feathertaskbarfree.R;
import com.bravelia.feathertaskbarfree.classes.Framework;

public class TutorialActivity extends ActionBarActivity {
	
	private ImageView image;
	private TextView titleText;
	private Button nextButton;
	private Button backButton;
	private TextView centerText;
	private TextView bottomText;
	private Framework fmk;
	/**
	 * Current page, kept between 0 and 19; 19 is the last row of texts and also the value the
	 * button handlers treat as the end of the tutorial.
	 */
	private int index = 0;
	/**
	 * One row per page holding title, center text and footer in that order; an empty string leaves
	 * that view blank, as on page 11, which shows only its picture.
	 */
	String[][] texts;
	/**
	 * Three label pairs for back and next: row 0 for the first page, row 1 for pages 1 to 18, row
	 * 2 for page 19.
	 */
	String[][] buttons;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		this.fmk = new Framework(this);
		
		// A missing extra counts as 0, the first-run flow.
		final int type = getIntent().getIntExtra("TYPE", 0);
		
		image = (ImageView) findViewById(R.id.image);
		titleText = (TextView) findViewById(R.id.titleText);
		centerText = (TextView) findViewById(R.id.centerText);
		bottomText = (TextView) findViewById(R.id.bottomText);
		
		
		String starttext;
		
		if(type == 0){
			starttext = getString(R.string.tutorial_footer0);
		}
		else{
			starttext = getString(R.string.tutorial_footer_extra);
		}
		
		// Row 0 takes starttext as its footer, so the opening page differs between TYPE 0 and
		// other values; the other rows are the same for both.
		texts = new String[][]{
				   {getString(R.string.tutorial_title0), "",starttext},
				   {"",getString(R.string.tutorial_center0), ""},
				   {"",getString(R.string.tutorial_center1), ""},
				   {"",getString(R.string.tutorial_center2), ""},
				   {"",getString(R.string.tutorial_center3), ""},
				   {"",getString(R.string.tutorial_center4), ""},
				   {"",getString(R.string.tutorial_center5), ""},
				   {"",getString(R.string.tutorial_center6), ""},
				   {"",getString(R.string.tutorial_center7), ""},
				   {"",getString(R.string.tutorial_center8), ""},
				   {"",getString(R.string.tutorial_center9), ""},
				   {"","", ""},
				   {"",getString(R.string.tutorial_center10), ""},
				   {"",getString(R.string.tutorial_center11), ""},
				   {"",getString(R.string.tutorial_center12), ""},
				   {"",getString(R.string.tutorial_center13), ""},
				   {"",getString(R.string.tutorial_center14), ""},
				   {"",getString(R.string.tutorial_center15), ""},
				   {getString(R.string.tutorial_title1), "", getString(R.string.tutorial_footer1)},
				   {getString(R.string.tutorial_title2), "", getString(R.string.tutorial_footer2)}
				};
		// Only the texts are ready here; setButtons waits until both buttons are looked up and the
		// labels array is built below.
		setText();
		
		
		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On the last page next ends the tutorial instead of advancing.
				if(index == 19) {
					
					if(type == 0){
						Intent i = new Intent(TutorialActivity.this, SettingsActivity.class);
						i.putExtra("SETTING", 0);
						startActivity(i);
						// tutorial_alert is turned off only here and on a confirmed skip from page
						// 0.
						fmk.setBooleanSetting("tutorial_alert", false);
						finish();
					}
					else{
						finish();
					}

				}else{
					gotoNextPage();
				}
			}
		});
		
		backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On the first page back acts as skip; for TYPE 0 a dialog asks first, and only
				// its positive button does what next does on the last page.
				if(index == 0) {
					
					if(type == 0){
						AlertDialog.Builder msg = new AlertDialog.Builder(TutorialActivity.this);
						msg.setTitle(getString(R.string.warning_msg_title));
						msg.setMessage(getString(R.string.skip_tutorial_msg_warning));

						msg.setPositiveButton(getString(R.string.skip_anyway_button_msg), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(TutorialActivity.this, SettingsActivity.class);
								i.putExtra("SETTING", 0);
								startActivity(i);
								fmk.setBooleanSetting("tutorial_alert", false);
								finish();
							}
						});

						// The neutral button has no listener, so it just closes the dialog and the
						// tutorial stays on page 0.
						msg.setNeutralButton(getString(R.string.cancel_button_msg), null).show();
					}
					else{
						finish();
					}

				}else{
					gotoBackPage();
				}
			}
		});
		
		String skipstring;
		String nextstring;
		
		// For values other than 0 the first page shows labels taken from the right-button strings
		// in both places.
		if(type == 0){
			skipstring = getString(R.string.tutorial_button_left);
			nextstring = getString(R.string.tutorial_button_right);
		}
		else{
			skipstring = getString(R.string.tutorial_button_right2);
			nextstring = getString(R.string.tutorial_button_right1);
		}
		
		 buttons = new String[][]{
				{   skipstring, nextstring},
			 	{   getString(R.string.tutorial_button_left1), getString(R.string.tutorial_button_right1)},
			 	{   getString(R.string.tutorial_button_left1), getString(R.string.tutorial_button_right2)}
		    };
		setButtons();
		
	}
	
	
	public void gotoNextPage(){
		if(index < 19){
			index++;
		}
		// Resource ids are found by name, so each page needs a drawable tutorial_0 to tutorial_19;
		// moving from page 3 to 4, for example, fades tutorial_3 into tutorial_4.
		int drawable = getResources().getIdentifier("tutorial_" + String.valueOf(index), "drawable", getPackageName());
		int olddrawable = getResources().getIdentifier("tutorial_" + String.valueOf(this.index-1), "drawable", getPackageName());
			
		TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
				getResources().getDrawable(olddrawable),
				getResources().getDrawable(drawable) });
		image.setImageDrawable(transitionDrawable);
		// Fades from the first layer to the second over 500 ms.
		transitionDrawable.startTransition(500);

		setText();
		setButtons();
		
	}
	
	
	public void gotoBackPage(){
		if(index > 0){
			index--;
		}
		int drawable = getResources().getIdentifier("tutorial_" + String.valueOf(index), "drawable", getPackageName());
		// Going back fades out the later page's picture; from page 5 to 4, tutorial_5 fades into
		// tutorial_4.
		int olddrawable = getResources().getIdentifier("tutorial_" + String.valueOf(index+1), "drawable", getPackageName());
			
		TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
				getResources().getDrawable(olddrawable),
				getResources().getDrawable(drawable) });
		image.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
		

		setText();
		setButtons();
		
	}
	
	public void setText(){
		this.titleText.setText(texts[index][0]);
		this.centerText.setText(texts[index][1]);
		this.bottomText.setText(texts[index][2]);
	}
	
	public void setButtons(){
		
		// Index 7, for example, falls in the middle branch and gets row 1 labels; only index 19
		// reaches the else branch.
		if(index == 0){
			backButton.setText(buttons[0][0]);
			nextButton.setText(buttons[0][1]);
		}
		else if(index > 0 && index < 19){
			backButton.setText(buttons[1][0]);
			nextButton.setText(buttons[1][1]);
		}
		else{
			backButton.setText(buttons[2][0]);
			nextButton.setText(buttons[2][1]);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Unlike the back button, the system back key on page 0 closes at once, with no dialog, no
		// SettingsActivity and no settings change.
		if(index == 0){
			finish();
		}else{
			this.gotoBackPage();
		}
	}

}
