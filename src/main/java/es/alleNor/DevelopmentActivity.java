/*
 * Shows a baby's development milestones grouped into four age phases, lets the user mark
 * milestones as done, and writes or removes reminder events in the device calendar. onCreate loads
 * the catalogue milestones, overlays the selected baby's done flags, splits them into four phase
 * lists and gives each phase button an icon from the most urgent state among its milestones. A
 * ViewFlipper moves between the phase buttons, one phase's list, one milestone's detail and a
 * no-baby screen, and the back key walks back through them while refreshing the state of the phase
 * just left. Marking and calendar actions need premium mode and otherwise open an upsell dialog;
 * calendar work runs in AsyncTasks that share the milestones list and the calendarId found just
 * before.
 */
package es.alleNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.Milestone;
import es.alleNor.helpers.CallHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class DevelopmentActivity extends Activity
{
	/**
	 * Child indices of this flipper are the FLIPPER_* constants below, so they must follow the
	 * child order in the development_flipper layout.
	 */
	private ViewFlipper		flipper;
	/**
	 * setDisplayedChild takes these values directly; onKeyDown instead tells screens apart by the
	 * view id of the current child.
	 */
	private final static int FLIPPER_PHASES = 0;
	private final static int FLIPPER_DEVELOPMENT = 1;
	private final static int FLIPPER_MILESTONE = 2;
	private final static int FLIPPER_NO_BABY = 3;
	
	/**
	 * Full milestone catalogue. The four phase lists hold the same Milestone objects, so a done
	 * flag changed through a phase list is also seen here by the calendar tasks.
	 */
	private ArrayList<Milestone>	milestones;
	/**
	 * Keyed by milestone id; used only to copy each baby's done flag onto the matching catalogue
	 * milestone.
	 */
	private SparseArray<Milestone>	babyMilestones;
	/**
	 * Each phase list is rebuilt from milestones by divideMilestonesByPhases and is also the list
	 * behind the ListView adapter while that phase is open.
	 */
	private ArrayList<Milestone>	milestonesPhase1;
	private ArrayList<Milestone>	milestonesPhase2;
	private ArrayList<Milestone>	milestonesPhase3;
	private ArrayList<Milestone>	milestonesPhase4;
	private ListView				milestonesListView;
	
	/**
	 * Icon state for each phase button, worked out by getPhaseState and shown by
	 * updatePhasesButtons.
	 */
	private State					phase1State;
	private State					phase2State;
	private State					phase3State;
	private State					phase4State;
	
	/**
	 * Upper bounds, inclusive, on a milestone's warning day for phases 1 to 3; anything above
	 * PHASE3_DAYS_LIMIT falls into phase 4.
	 */
	private	static int				PHASE1_DAYS_LIMIT = 29;
	private static int				PHASE2_DAYS_LIMIT = 89;
	private static int				PHASE3_DAYS_LIMIT = 173;
	
	/**
	 * 1 to 4 once a phase button has been pressed, 0 before that. onKeyDown and the list click
	 * listener use it to pick the matching phase list.
	 */
	private int						selectedPhase;
	
	/**
	 * Null when DataModel reports no selected baby, in which case only the no-baby screen is shown
	 * and no milestones are loaded.
	 */
	private Baby					selectedBaby;
	
	/**
	 * Set by the list click listener and read by markMilestoneListener, so marking only works
	 * after a row has been opened.
	 */
	private Milestone				selectedMilestone;
	
	/**
	 * Kept in fields so the listeners of their own buttons can dismiss them; each show replaces
	 * the previous instance.
	 */
	private AlertDialog				dialog;
	private AlertDialog				premiumDialog;
	private AlertDialog				processingDialog;
	
	/**
	 * Selectors passed to getCalendarURI to choose the calendars, events or reminders table.
	 */
	private static int				CALENDARS = 0;
	private static int				EVENTS = 1;
	private static int				REMINDERS = 2;
	
	/**
	 * Filled by getDefaultCalendar just before a calendar task starts; createEvent writes
	 * calendarId into each event and the success message quotes calendarName.
	 */
	private String					calendarId;
	private String					calendarName;
	
	/**
	 * Declared from least to most severe. getPhaseState only moves a phase up this order, so the
	 * final state is the worst one among its milestones.
	 */
	private enum State
	{
		Nothing, Green, Warning, Alert, 
	} 

	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The custom title feature has to be requested before setContentView, and the header layout
	 * can only be set after it, so these first calls must keep this order.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.development_flipper);     
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_header);
		setTitle(getString(R.string.development_title));
		
        flipper = (ViewFlipper) findViewById(R.id.development_flipper);
        
		eventsDefinition();
        
        // Listeners are attached before the baby is known, because the no-baby screen also needs
        // its add-baby button wired.
        selectedBaby = DataModel.getInstance().getSelectedBaby(this);
        
        // Without a baby there is no birth age to compare milestones against, so loading is
        // skipped and loadMilestones' fields stay null.
        if (selectedBaby != null)
        {
        	loadMilestones();

    		showFlipperPhases();
        }
        else
        {
        	showFlipperNoBaby();
        }

	}
	
	/**
	 * Starts the analytics activity session and fetches the tracker that every sendEvent call in
	 * the listeners uses, so it has to be set before any click can happen.
	 */
	@Override
	public void onStart() 
	{
		super.onStart(); // Call the super method first
		
		//Initialize the googleAnalytics tracker
		EasyTracker.getInstance().activityStart(this);
		myTracker = EasyTracker.getTracker();
	}
	
	/**
	 * Closes the analytics session opened in onStart.
	 */
	@Override
	public void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Overloads Activity.setTitle with a String parameter; calls made with a String pick this
	 * version, which writes into the custom header TextView instead of the window title.
	 */
	private void setTitle(String title) 
	{
		TextView tempTextView = (TextView) findViewById(R.id.HeaderTextView);
		tempTextView.setText(title);
	}	

	/**
	 * Each showFlipper method sets the child, the header text and the two header buttons together.
	 * The emergency button stays visible on every screen but milestone detail, and the calendar
	 * button only on the phases screen.
	 */
	private void showFlipperPhases()
	{
		flipper.setDisplayedChild(FLIPPER_PHASES);
		setTitle(getString(R.string.development_phases_title));
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderImageButton);
		tempImageButton.setVisibility(View.VISIBLE);
		tempImageButton = (ImageButton) findViewById(R.id.HeaderLeftActionImageButton);
		tempImageButton.setVisibility(View.VISIBLE);
	}
	
	private void showFlipperNoBaby()
	{
		flipper.setDisplayedChild(FLIPPER_NO_BABY);
		setTitle(getString(R.string.development_title));
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderImageButton);
		tempImageButton.setVisibility(View.VISIBLE);
		tempImageButton = (ImageButton) findViewById(R.id.HeaderLeftActionImageButton);
		tempImageButton.setVisibility(View.GONE);
	}
	
	private void showFlipperDevelopment()
	{
		flipper.setDisplayedChild(FLIPPER_DEVELOPMENT);
		setTitle(getString(R.string.development_title));
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderImageButton);
		tempImageButton.setVisibility(View.VISIBLE);
		tempImageButton = (ImageButton) findViewById(R.id.HeaderLeftActionImageButton);
		tempImageButton.setVisibility(View.GONE);
	}

	/**
	 * Both header buttons are hidden on the detail screen, so the emergency and calendar actions
	 * cannot open while a single milestone is shown.
	 */
	private void showFlipperMilestone()
	{
		flipper.setDisplayedChild(FLIPPER_MILESTONE);
		setTitle(getString(R.string.development_milestone_detail_title));
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderImageButton);
		tempImageButton.setVisibility(View.GONE);
		tempImageButton = (ImageButton) findViewById(R.id.HeaderLeftActionImageButton);
		tempImageButton.setVisibility(View.GONE);
	}	
	
	/**
	 * Handles back inside the flipper: detail goes back to the list, and the list goes back to the
	 * phases. On any other screen, or for any other key, the call is passed to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (flipper.getCurrentView().getId() == R.id.development_milestone_detail)
			{
				// The detail screen may have changed the done flag of the shown milestone, so the
				// adapter is told to redraw its rows before the list is shown again.
				MilestoneListViewAdapter milestoneAdapter = (MilestoneListViewAdapter) milestonesListView.getAdapter();
				milestoneAdapter.notifyDataSetChanged();
				ApplyPrevAnimation();
				showFlipperDevelopment(); 
				return result;
			}
			else if (flipper.getCurrentView().getId() == R.id.development)
			{
				// Only the phase that was open can have changed, so only its state is worked out
				// again. A selectedPhase of 4 or anything else falls to phase 4.
				if (selectedPhase == 1)
				{
					phase1State = refreshPhaseState(milestonesPhase1);
				}
				else if (selectedPhase == 2)
				{
					phase2State = refreshPhaseState(milestonesPhase2);
				}
				else if (selectedPhase == 3)
				{
					phase3State = refreshPhaseState(milestonesPhase3);
				}
				else
				{
					phase4State = refreshPhaseState(milestonesPhase4);
				}
				
				updatePhasesButtons();
				ApplyPrevAnimation();
				showFlipperPhases(); 
				return result;
			}
		}
		
		// Reached for keys other than back and for back on the phases or no-baby screen, where the
		// superclass handles it as usual.
		result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Needs selectedBaby to be set, because the baby's done flags and birth age feed the phase
	 * states.
	 */
	private void loadMilestones()
	{
		//Get the milestone data
		milestones = DataModel.getInstance().getMilestones();
		
		//Get the milestone baby data
		babyMilestones = DataModel.getInstance().getBabyMilestones(selectedBaby);
		
		//Update milestones with baby milestone data
		updateMilestonesWithBabyData();
		
		//Divide milestones by phase and put initial state
		divideMilestonesByPhases();
		
		// Button icons are set here as well, because the phases screen is the first one shown
		// after loading.
		updatePhasesButtons();
	}
	
	/**
	 * Copies the baby's done flag onto each catalogue milestone. A milestone with no entry for the
	 * baby keeps whatever done flag it already had.
	 */
	private void updateMilestonesWithBabyData()
	{
		for (int i=0;i<milestones.size();i++)
		{
			Milestone milestone = milestones.get(i);
			
			//Search for baby milestone
			Milestone babyMilestone = babyMilestones.get(milestone.getId());
			
			// SparseArray.get returns null for a missing key, which here means the baby has no
			// saved record for this milestone.
			if (babyMilestone != null)
			{
				milestone.setDone(babyMilestone.getDone());
			}
		}
	}
	
	/**
	 * Resets all four lists and states before refilling them, so calling it again rebuilds the
	 * phases and does not add to them.
	 */
	private void divideMilestonesByPhases()
	{
		milestonesPhase1 = new ArrayList<Milestone>();
		phase1State = State.Nothing;
		
		milestonesPhase2 = new ArrayList<Milestone>();
		phase2State = State.Nothing;
		
		milestonesPhase3 = new ArrayList<Milestone>();
		phase3State = State.Nothing;
		
		milestonesPhase4 = new ArrayList<Milestone>();
		phase4State = State.Nothing;
		
		
		for (int i=0;i<milestones.size();i++)
		{
			Milestone milestone = milestones.get(i);
			
			// Phases are chosen by warning day alone. For example, a warning day of 30 fails the
			// first test (30 > 29) and passes the second (30 <= 89), so it goes to phase 2; a
			// warning day of 0 or below lands in phase 1.
			if (milestone.getDayWarning() <= PHASE1_DAYS_LIMIT)
			{
				milestonesPhase1.add(milestone);
				phase1State = getPhaseState(phase1State, milestone);
			}
			else if (milestone.getDayWarning() <= PHASE2_DAYS_LIMIT)
			{
				milestonesPhase2.add(milestone);
				phase2State = getPhaseState(phase2State, milestone);
			}
			else if (milestone.getDayWarning() <= PHASE3_DAYS_LIMIT)
			{
				milestonesPhase3.add(milestone);
				phase3State = getPhaseState(phase3State, milestone);
			}
			else
			{
				milestonesPhase4.add(milestone);
				phase4State = getPhaseState(phase4State, milestone);
			}
		}
	}

	/**
	 * Folds one milestone into a running phase state and never lowers it. A done milestone only
	 * lifts Nothing to Green; an undone one that is due raises the state to Warning or Alert; an
	 * undone one not yet due leaves it unchanged. Because of this, the order of milestones does
	 * not change the result.
	 */
	private State getPhaseState(State phaseState, Milestone milestone)
	{
		if (milestone.getDone())
		{
			if (phaseState == State.Nothing)
			{
				phaseState = State.Green;
			}
		}
		else 
		{
			// A begin day of 0 or below turns off that check. For example, with a baby 100 days
			// old, an undone milestone with alert begin 90 gives Alert; with alert begin 120 and
			// warning day 60 it gives Warning, unless the phase is already Alert.
			if ((milestone.getDayAlertBegin() <= selectedBaby.getBirthDays()) && (milestone.getDayAlertBegin() > 0))
			{
				if ((phaseState == State.Nothing) || (phaseState == State.Green) || (phaseState == State.Warning))
				{
					phaseState = State.Alert;
				}
			}
			else if ((milestone.getDayWarning() <= selectedBaby.getBirthDays()) && (milestone.getDayWarning() >  0))
			{
				if ((phaseState == State.Nothing) || (phaseState == State.Green))
				{
					phaseState = State.Warning;
				}
			}
		}

		return phaseState;
	}
	
	/**
	 * Works out a phase's state again from Nothing, since done flags may have been toggled while
	 * the phase was open. An empty list gives Nothing.
	 */
	private State refreshPhaseState(ArrayList<Milestone> milestonesPhase)
	{
		State phaseState = State.Nothing;
		
		for (int i=0;i<milestonesPhase.size();i++)
		{
			Milestone milestone = milestonesPhase.get(i);
			
			phaseState = getPhaseState(phaseState, milestone);
		}
		
		return phaseState;
	}
	

	/**
	 * Maps each phase state to one of four drawables for that button. Any state not matched
	 * earlier, which is Alert, gets the alarm icon.
	 */
	private void updatePhasesButtons()
	{
		Button tempButton = (Button) findViewById(R.id.DevelopmentPhases1Button);
		if (phase1State == State.Nothing)
		{
			//No icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_1), null, null, null);;
		}
		else if (phase1State == State.Green)
		{
			//Green icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_1_done), null, null, null);;
		}
		else if (phase1State == State.Warning)
		{
			//Yellow icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_1_warning), null, null, null);
		}
		else
		{
			//Red icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_1_alarm), null, null, null);
		}
		
		tempButton = (Button) findViewById(R.id.DevelopmentPhases2Button);
		if (phase2State == State.Nothing)
		{
			//No icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_2), null, null, null);;
		}
		else if (phase2State == State.Green)
		{
			//Green icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_2_done), null, null, null);
		}
		else if (phase2State == State.Warning)
		{
			//Yellow icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_2_warning), null, null, null);
		}
		else
		{
			//Red icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_2_alarm), null, null, null);
		}

		tempButton = (Button) findViewById(R.id.DevelopmentPhases3Button);
		if (phase3State == State.Nothing)
		{
			//No icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_3), null, null, null);;
		}
		else if (phase3State == State.Green)
		{
			//Green icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_3_done), null, null, null);
		}
		else if (phase3State == State.Warning)
		{
			//Yellow icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_3_warning), null, null, null);
		}
		else
		{
			//Red icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_3_alarm), null, null, null);
		}

		tempButton = (Button) findViewById(R.id.DevelopmentPhases4Button);
		if (phase4State == State.Nothing)
		{
			//No icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_4), null, null, null);;
		}
		else if (phase4State == State.Green)
		{
			//Green icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_4_done), null, null, null);
		}
		else if (phase4State == State.Warning)
		{
			//Yellow icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_4_warning), null, null, null);
		}
		else
		{
			//Red icon
			tempButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_development_phases_4_alarm), null, null, null);
		}
	}

	//Assign the listeners to the screen controls
	private void eventsDefinition()
	{
		// Both header buttons start visible here; the showFlipper methods then hide them per
		// screen.
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderImageButton);
		tempImageButton.setVisibility(View.VISIBLE);
		tempImageButton.setOnClickListener(emergencyListener);
		tempImageButton = (ImageButton) findViewById(R.id.HeaderLeftActionImageButton);
		tempImageButton.setVisibility(View.VISIBLE);
		tempImageButton.setOnClickListener(iCalListener);	
		
		Button tempButton = (Button) findViewById(R.id.DevelopmentNoBabyButton);;
		tempButton.setOnClickListener(addBabyListener);
				
		tempButton = (Button) findViewById(R.id.DevelopmentMilestoneDetailButton);
		tempButton.setOnClickListener(markMilestoneListener);
		
		//Buttons phase definitions
		tempButton = (Button) findViewById(R.id.DevelopmentPhases1Button);
		tempButton.setOnClickListener(phase1Listener);		

		tempButton = (Button) findViewById(R.id.DevelopmentPhases2Button);
		tempButton.setOnClickListener(phase2Listener);		

		tempButton = (Button) findViewById(R.id.DevelopmentPhases3Button);
		tempButton.setOnClickListener(phase3Listener);		
		
		tempButton = (Button) findViewById(R.id.DevelopmentPhases4Button);
		tempButton.setOnClickListener(phase4Listener);	
		
		//Milestones list view definitions
		milestonesListView = (ListView) findViewById(R.id.DevelopmentlistView);
		milestonesListView.setOnItemClickListener(milestoneClickListener);
	}	

	//Listener method to show the milestones of the first phase
	private OnClickListener phase1Listener = new OnClickListener() 
	{
		// The adapter wraps milestonesPhase1 itself, not a copy, so a list position matches an
		// index into that list in milestoneClickListener.
		public void onClick(View v) 
		{
			try
			{
				MilestoneListViewAdapter milestoneAdapter = new MilestoneListViewAdapter(DevelopmentActivity.this, R.layout.development_milestone, milestonesPhase1);
				milestonesListView.setAdapter(milestoneAdapter);
				
				// Must be set along with the adapter, because item clicks and the back key choose
				// the phase list by this value.
				selectedPhase = 1;
				
				//Prepare the animation for development screen
				ApplyNextAnimation();
				
				showFlipperDevelopment();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	//Listener method to show the milestones of the second phase
	private OnClickListener phase2Listener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				MilestoneListViewAdapter milestoneAdapter = new MilestoneListViewAdapter(DevelopmentActivity.this, R.layout.development_milestone, milestonesPhase2);
				milestonesListView.setAdapter(milestoneAdapter);
				
				selectedPhase = 2;
				
				//Prepare the animation for development screen
				ApplyNextAnimation();
				
				showFlipperDevelopment();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	//Listener method to show the milestones of the third phase
	private OnClickListener phase3Listener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				MilestoneListViewAdapter milestoneAdapter = new MilestoneListViewAdapter(DevelopmentActivity.this, R.layout.development_milestone, milestonesPhase3);
				milestonesListView.setAdapter(milestoneAdapter);
				
				selectedPhase = 3;
				
				//Prepare the animation for development screen
				ApplyNextAnimation();
				
				showFlipperDevelopment();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	//Listener method to show the milestones of the fourth phase
	private OnClickListener phase4Listener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				MilestoneListViewAdapter milestoneAdapter = new MilestoneListViewAdapter(DevelopmentActivity.this, R.layout.development_milestone, milestonesPhase4);
				milestonesListView.setAdapter(milestoneAdapter);
				
				selectedPhase = 4;
				
				//Prepare the animation for development screen
				ApplyNextAnimation();
				
				showFlipperDevelopment();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};	
	
	/**
	 * Hands the selected baby to CallHelper, which shows the emergency dialog; on the no-baby
	 * screen selectedBaby is null.
	 */
	private OnClickListener emergencyListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				CallHelper.showDialog(selectedBaby, DevelopmentActivity.this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Closes this screen before opening the baby list, so going back from there does not return to
	 * the empty development screen.
	 */
	private OnClickListener addBabyListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				finish();
				Intent newIntent = new Intent(DevelopmentActivity.this, BabiesActivity.class);
				startActivity(newIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Loads the tapped milestone into the detail screen and sets the mark button to match its
	 * current done flag.
	 */
	private OnItemClickListener milestoneClickListener = new OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			try
			{
				//Get the selected milestone
				if (selectedPhase == 1)
				{
					// position indexes the same phase list the adapter was built on, so it points
					// to the row the user tapped.
					selectedMilestone = milestonesPhase1.get(position);
				}
				else if (selectedPhase == 2)
				{
					selectedMilestone = milestonesPhase2.get(position);
				}
				else if (selectedPhase == 3)
				{
					selectedMilestone = milestonesPhase3.get(position);
				}
				else
				{
					selectedMilestone = milestonesPhase4.get(position);
				}
				
				WebView tempWebView = (WebView) findViewById(R.id.DevelopmentMilestoneDetailWebView);
				// Content is built as HTML from the name and description and loaded with no base
				// URL.
				tempWebView.loadDataWithBaseURL(null, Utils.developmentTextToHTML(selectedMilestone.getName(), selectedMilestone.getDescription()), "text/html", "utf-8", null);

				Button tempButton = (Button) findViewById(R.id.DevelopmentMilestoneDetailButton);;
				if (selectedMilestone.getDone())
				{
					//Mark
					Drawable img = getResources().getDrawable(R.drawable.ic_development_mark);
					tempButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
					tempButton.setText(getResources().getString(R.string.development_milestone_detail_unmark));
				}
				else
				{
					//No mark
					tempButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					tempButton.setText(getResources().getString(R.string.development_milestone_detail_complete));

				}
				
				// Uses the tracker from onStart; any exception in this listener is only printed
				// and the detail screen is not shown.
				myTracker.sendEvent("ui_action", "development", "milestone_consult", null);
				
				ApplyNextAnimation();
				
				//Show milestone detail screen
				showFlipperMilestone();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	//Listener method to mark or unmark the selected milestone as done
	private OnClickListener markMilestoneListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				// Marking is only allowed in premium mode. In other modes the upsell dialog below
				// is shown and nothing is stored.
				if (DataModel.getInstance().getAppMode(DevelopmentActivity.this) == DataModel.PREMIUM_MODE)
				{
					Button tempButton = (Button) v;
					
					if (selectedMilestone.getDone())
					{
						//Mark as not done
						
						//Update baby milestones
						DataModel.getInstance().updateBabyMilestone(selectedMilestone.getId(), selectedBaby.getId(), false);
						
						// The stored record and the in-memory flag are changed together, so the
						// list, the phase state on back, and a later calendar run all see the new
						// value without reloading.
						selectedMilestone.setDone(false);

						tempButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						tempButton.setText(getResources().getString(R.string.development_milestone_detail_complete));
						myTracker.sendEvent("ui_action", "development", "milestone_unmark", null);
					}
					else
					{
						//Mark as done
						
						//Update baby milestones
						DataModel.getInstance().updateBabyMilestone(selectedMilestone.getId(), selectedBaby.getId(), true);
						
						selectedMilestone.setDone(true);

						Drawable img = getResources().getDrawable(R.drawable.ic_development_mark);
						tempButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
						tempButton.setText(getResources().getString(R.string.development_milestone_detail_unmark));
						myTracker.sendEvent("ui_action", "development", "milestone_mark", null);
					}
				}
				else
				{
					// Upsell dialog built from the dialog_query layout. Option 1 opens the store
					// page and option 2 closes it; both listeners dismiss it through the
					// premiumDialog field.
					AlertDialog.Builder builder = new AlertDialog.Builder(DevelopmentActivity.this);
					builder.setCancelable(true);
					premiumDialog = builder.create();
					
					View tempView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_query, null);  
					
					TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
					tempTextView.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_title));
					
					TextView tempTextView1 = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
					tempTextView1.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_subtitle));
					
					Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
		    		tempButton.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_option1));
		    		tempButton.setOnClickListener(premiumConfirmListener);
		    		
		    		Button tempButton1 = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
		    		tempButton1.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_option2));
		    		tempButton1.setOnClickListener(premiumCancelListener);
					
					premiumDialog.setView(tempView, 0, 0, 0, 0);
					
					// The window animation is set on the dialog's window attributes before show.
					premiumDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
					
					premiumDialog.show();
					
					myTracker.sendEvent("ui_action", "development", "premium_alert_milestone_mark", null);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	//Listener method to open the market page of the premium version
	private OnClickListener premiumConfirmListener = new OnClickListener() 
	{
		// Dismisses the upsell dialog, then opens a market details intent. The package id is built
		// from the premium package name with the referral string appended straight after it.
		public void onClick(View v) 
		{
			try
			{
				premiumDialog.dismiss();
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse("market://details?id=" + DataModel.getInstance().getPremiumPackage() + DataModel.getInstance().getPremiumReferral()));
		        startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	//Listener method to close the premium dialog
	private OnClickListener premiumCancelListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				premiumDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	//Listener method to show the dialog to choose among alertCalendar options
	private OnClickListener iCalListener = new OnClickListener() 
	{
		// Offers adding or removing calendar alerts. The title view is hidden and only the
		// subtitle text is shown.
		public void onClick(View v) 
		{
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(DevelopmentActivity.this);
				builder.setCancelable(true);
				dialog = builder.create();
				
				View tempView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_query_vertical, null);  
				
				TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalTitleTextView);
				tempTextView.setVisibility(View.GONE);
				
				tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalSubTitleTextView);
				tempTextView.setText(DevelopmentActivity.this.getString(R.string.development_calendar_subtitle));
				
				Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption1Button);
	    		tempButton.setText(DevelopmentActivity.this.getString(R.string.development_calendar_option1));
	    		tempButton.setOnClickListener(addAlertsListener);
	    		
	    		Button tempButton1 = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption2Button);
	    		tempButton1.setText(DevelopmentActivity.this.getString(R.string.development_calendar_option2));
	    		// The remove option gets the delete button background so it looks different from
	    		// the add option.
	    		tempButton1.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_delete_button));
	    		tempButton1.setOnClickListener(deleteAlertsListener);
				
				dialog.setView(tempView, 0, 0, 0, 0);
				
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushBottomAnimation;
				
				dialog.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	//Listener method to add the milestone alerts to the calendar
	private OnClickListener addAlertsListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				// The chooser is closed first in both modes; the add flow then needs premium mode
				// and a default calendar.
				dialog.dismiss();
				
				if (DataModel.getInstance().getAppMode(DevelopmentActivity.this) == DataModel.PREMIUM_MODE)
				{
					myTracker.sendEvent("ui_action", "development", "calendar_add", null);
					
					//Get the default calendarId
					getDefaultCalendar();

					// If getDefaultCalendar finds no row, calendarId keeps its earlier value, so
					// only a session that never found a calendar reaches this message.
					if ((calendarId == null) || (calendarId.isEmpty()))
					{
						Utils.showAlert(getString(R.string.development_calendar_no_exists), DevelopmentActivity.this);
					}
					else
					{
						//Create calendar events
						addAlertsToCalendar();					
					}
					
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(DevelopmentActivity.this);
					builder.setCancelable(true);
					premiumDialog = builder.create();
					
					View tempView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_query, null);  
					
					TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
					tempTextView.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_title));
					
					TextView tempTextView1 = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
					tempTextView1.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_subtitle));
					
					Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
		    		tempButton.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_option1));
		    		tempButton.setOnClickListener(premiumConfirmListener);
		    		
		    		Button tempButton1 = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
		    		tempButton1.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_option2));
		    		tempButton1.setOnClickListener(premiumCancelListener);
					
					premiumDialog.setView(tempView, 0, 0, 0, 0);
					
					premiumDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
					
					premiumDialog.show();
					
					myTracker.sendEvent("ui_action", "development", "premium_alert_calendar_add", null);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Covers failures before the background task starts, such as the calendar query;
				// failures inside the task are reported by its own onPostExecute.
				Utils.showAlert(getString(R.string.development_calendar_error), DevelopmentActivity.this);
			}
		}
	};
		
	//Listener method to remove the milestone alerts from the calendar
	private OnClickListener deleteAlertsListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				// Same steps as the add flow, except it removes events that earlier runs recorded.
				dialog.dismiss();
				
				if (DataModel.getInstance().getAppMode(DevelopmentActivity.this) == DataModel.PREMIUM_MODE)
				{
					myTracker.sendEvent("ui_action", "development", "calendar_remove", null);
					
					//Get the default calendarId
					getDefaultCalendar();

					if ((calendarId == null) || (calendarId.isEmpty()))
					{
						Utils.showAlert(getString(R.string.development_calendar_no_exists), DevelopmentActivity.this);
					}
					else
					{
						//Delete events
						deleteAlertsFromCalendar();
					}
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(DevelopmentActivity.this);
					builder.setCancelable(true);
					premiumDialog = builder.create();
					
					View tempView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_query, null);  
					
					TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
					tempTextView.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_title));
					
					TextView tempTextView1 = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
					tempTextView1.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_subtitle));
					
					Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
		    		tempButton.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_option1));
		    		tempButton.setOnClickListener(premiumConfirmListener);
		    		
		    		Button tempButton1 = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
		    		tempButton1.setText(DevelopmentActivity.this.getString(R.string.dialog_query_premium_option2));
		    		tempButton1.setOnClickListener(premiumCancelListener);
					
					premiumDialog.setView(tempView, 0, 0, 0, 0);
					
					premiumDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
					
					premiumDialog.show();
					
					myTracker.sendEvent("ui_action", "development", "premium_alert_calendar_remove", null);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Utils.showAlert(getString(R.string.development_calendar_error), DevelopmentActivity.this);
			}
		}
	};
	
	/**
	 * The processing dialog cannot be cancelled and stays up until onPostExecute in the task
	 * dismisses it. The string argument to execute is not read.
	 */
	private void addAlertsToCalendar()
	{
		showProcessDialog(getString(R.string.development_calendar_adding));
		// Uses the calendarId set just before by getDefaultCalendar.
		new AddAlertsToCalendarInBackground().execute("");
	}
	
	/**
	 * Creates warning and alarm calendar events for every undone milestone in the full catalogue,
	 * not only the open phase. It returns "0" on success and "-1" if any step throws.
	 */
	private class AddAlertsToCalendarInBackground extends AsyncTask<String, Void, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			//Do nothing
		}
		
		@Override
		protected void onProgressUpdate(Void... values) 
		{
			//Do nothing
		}	
		
		@Override
		protected String doInBackground(String... params) 
		{
			// The first exception stops the loop. Events created for earlier milestones stay in
			// the calendar and stay recorded in DataModel.
			String result;
			int i = 0;
			
			try
			{
				for (i=0;i<milestones.size();i++)
				{
					Milestone milestone = milestones.get(i);
					
					// Done milestones get no events; events made before a milestone was marked
					// done are not removed here.
					if (! milestone.getDone())
					{
						//add an alert for milestone and baby
						
						//Get the eventIds, if already exists, do nothing
						String warningId = selectedBaby.getId() + "_warn_" + milestone.getId();
						// Keys that link a baby and milestone pair to the calendar row. For
						// example, baby 3 and milestone 12 give "3_warn_12" and "3_alarm_12",
						// which the delete task rebuilds the same way.
						String alarmId = selectedBaby.getId() + "_alarm_" + milestone.getId();
						
						//Get the milestone configuration
						int dayWarning = milestone.getDayWarning();
						int dayAlarm = milestone.getDayAlertBegin();
						int dayAlertEnd = milestone.getDayAlertEnd();
						
						//Get the notification dates with the days to subtract
						int dayWarningOffset = dayWarning - selectedBaby.getBirthDays();
						// Offsets count days from today. For a baby 40 days old, a warning day of
						// 60 gives +20 and an alarm day of 90 gives +50, so the events fall 20 and
						// 50 days from now.
						int dayAlarmOffset = dayAlarm - selectedBaby.getBirthDays();
						
						Calendar warningDate = Calendar.getInstance();
						// Calendar.add moves the current date and time by whole days, so the event
						// keeps today's time of day; createEvent marks it as all-day.
						warningDate.add(Calendar.DATE, dayWarningOffset);
						
						Calendar alarmDate = Calendar.getInstance();
						alarmDate.add(Calendar.DATE, dayAlarmOffset);
						
						//Create the alert events for the milestone and baby
						if ((dayWarning > 0) && (dayWarningOffset > 0))
						{
							//Create the warning alert
							if (DataModel.getInstance().getEvent(warningId, DevelopmentActivity.this) == null)
							{
								// Reached only when both the warning day and its offset are
								// positive, so dates of today or earlier get no event. The
								// DataModel lookup just above skips pairs that already have an
								// event, so running the action twice adds no duplicates.
								String warningFormatted;
								
								// The three message templates follow the dayAlertEnd markers noted
								// in the branches; each template gets the baby's name and then the
								// milestone's name.
								if (dayAlertEnd == -1)
								{
									//From the date forward
									warningFormatted = String.format(getString(R.string.development_calendar_alert_warning_1), selectedBaby.getName(), milestone.getName());
								}
								else if (dayAlertEnd == -2)
								{
									//From the date forward but only for an specific period
									warningFormatted = String.format(getString(R.string.development_calendar_alert_warning_2), selectedBaby.getName(), milestone.getName());
								}
								else
								{
									//Only on the date specified
									warningFormatted = String.format(getString(R.string.development_calendar_alert_warning), selectedBaby.getName(), milestone.getName());
								}
								
								// The false flag marks this as the warning event; createEvent does
								// not read the flag.
								createEvent(warningDate, warningFormatted, false, warningId);
							}
						}
						
						// The same rules apply to the alarm day: it must be positive and still in
						// the future.
						if ((dayAlarm > 0) && (dayAlarmOffset > 0))
						{
							//Create the alarm alert
							if (DataModel.getInstance().getEvent(alarmId, DevelopmentActivity.this) == null)
							{
								String alarmFormatted;
								
								if (dayAlertEnd == -1)
								{
									//From date forward
									alarmFormatted = String.format(getString(R.string.development_calendar_alert_alarm_1), selectedBaby.getName(), milestone.getName());
								}
								else
								{
									//Only at the begining of an interval
									alarmFormatted = String.format(getString(R.string.development_calendar_alert_alarm), selectedBaby.getName(), milestone.getName());
								}
								
								// Alarm messages have only two forms: -1 gets its own template,
								// and any other dayAlertEnd, -2 included, gets the interval
								// template.
								createEvent(alarmDate, alarmFormatted, true, alarmId);
							}
						}
					}
				}
				
				// Reached only when every milestone went through without an exception.
				result = "0";
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The "-1" result makes onPostExecute show the calendar error alert instead of the
				// success message.
				result = "-1";
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread after the background work, so the processing dialog is closed
			// before the result alert appears.
			dismissProcessDialog();
			
			if (result.compareTo("-1") == 0)
			{
				Utils.showAlert(getString(R.string.development_calendar_error), DevelopmentActivity.this);
			}
			else
			{
				// The success message names the calendar only when the query gave it a non-empty
				// name.
				if ((calendarName == null) || (calendarName.isEmpty()))
				{
					Utils.showAlert(getString(R.string.development_calendar_add_ok), DevelopmentActivity.this);
				}
				else
				{
					Utils.showAlert(getString(R.string.development_calendar_add_ok) + " \"" + calendarName + "\"", DevelopmentActivity.this);
				}
			}
		}
	}
	
	/**
	 * Inserts one all-day event with a reminder and records its row id in DataModel under
	 * internalId. That record is what stops duplicates in the add task and what lets the delete
	 * task find the event later.
	 */
	private void createEvent(Calendar date, String text, boolean alarm, String internalId )
	{
		// event insert 
		ContentValues event = new ContentValues(); 
		// calendarId is read from the field, so getDefaultCalendar must have run first.
		event.put("calendar_id", calendarId); 
		event.put("title", text); 
		event.put("description", ""); 
		event.put("eventLocation", ""); 

		// Start and end use the same instant; the allDay flag below makes the calendar show it as
		// a whole-day event.
		event.put("dtstart", date.getTimeInMillis()); 
		event.put("dtend", date.getTimeInMillis()); 

		event.put("allDay", 1); 
		event.put("eventTimezone", "UTC"); 
		event.put("hasAlarm", 1); 

		Uri eventsUri = getCalendarURI(EVENTS); 
		// The returned URI ends with the new event's row id, which is read from its last path
		// segment. If the insert returns no URI, reading it throws, and the calling task reports
		// "-1".
		Uri url = getContentResolver().insert(eventsUri, event); 

		// reminder insert 
		long externalId = Long.parseLong(url.getLastPathSegment()); 
		// The reminder row is tied to the event through event_id, using the id parsed from the
		// insert URI.
		ContentValues reminder = new ContentValues(); 
		reminder.put("event_id", externalId); 
		reminder.put("method", 1); 
		reminder.put("minutes", 12*60); //Create reminder 12 hours before 

		Uri reminderUri = getCalendarURI(REMINDERS); 
		// The DataModel record is saved only after both inserts succeed, so a failure before this
		// point leaves no record for this event.
		getContentResolver().insert(reminderUri, reminder); 
		
		//Save the event in the application database
		DataModel.getInstance().saveEvent(internalId, String.valueOf(externalId), DevelopmentActivity.this);
	}
	
	/**
	 * Same flow as addAlertsToCalendar, with its own progress text and task.
	 */
	private void deleteAlertsFromCalendar()
	{
		showProcessDialog(getString(R.string.development_calendar_deleting));
		new DeleteAlertsFromCalendarInBackground().execute("");
	}
	
	/**
	 * Removes every calendar event recorded for the selected baby, checking both the warning and
	 * alarm keys for each catalogue milestone. Done status is ignored, so events for milestones
	 * marked done later are removed too.
	 */
	private class DeleteAlertsFromCalendarInBackground extends AsyncTask<String, Void, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			//Do nothing
		}
		
		@Override
		protected void onProgressUpdate(Void... values) 
		{
			//Do nothing
		}	
		
		@Override
		protected String doInBackground(String... params) 
		{
			String result;
			int i = 0;
			
			try
			{
				for (i=0;i<milestones.size();i++)
				{
					Milestone milestone = milestones.get(i);

					//Get the eventIds
					String warningId = selectedBaby.getId() + "_warn_" + milestone.getId();
					String alarmId = selectedBaby.getId() + "_alarm_" + milestone.getId();
					// A null from getEvent means no event was recorded for that key, so there is
					// nothing to delete for it.
					String externalWarningId = DataModel.getInstance().getEvent(warningId, DevelopmentActivity.this);
					String externalAlarmId = DataModel.getInstance().getEvent(alarmId, DevelopmentActivity.this);
					
					if (externalWarningId != null)
					{
						// Deletes and forgets one event at a time, so an exception partway through
						// leaves the rest recorded for a later retry.
						deleteEvent(warningId, externalWarningId);
					}
					
					if (externalAlarmId != null)
					{
						deleteEvent(alarmId, externalAlarmId);
					}
				}

				result = "0";
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "-1";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			dismissProcessDialog();

			if (result.compareTo("-1") == 0)
			{
				Utils.showAlert(getString(R.string.development_calendar_error), DevelopmentActivity.this);
			}
			else
			{
				if ((calendarName == null) || (calendarName.isEmpty()))
				{
					Utils.showAlert(getString(R.string.development_calendar_delete_ok), DevelopmentActivity.this);
				}
				else
				{
					Utils.showAlert(getString(R.string.development_calendar_delete_ok) + " \"" + calendarName + "\"", DevelopmentActivity.this);
				}
			}
		}
	}

	
	/**
	 * Turns off the event's alarm flag, deletes the calendar row with the same id, and then
	 * removes the DataModel record. The record is kept if an earlier step throws.
	 */
	private void deleteEvent(String internalId, String externalId)
	{
		Uri eventsUri = getCalendarURI(EVENTS);
		
		Uri updateEventUri = ContentUris.withAppendedId(eventsUri, Long.valueOf(externalId));
		ContentValues values = new ContentValues();
		// The update and the delete target the same URI, built from the stored external id.
		values.put("hasAlarm", 0);
		getContentResolver().update(updateEventUri, values, null, null);
		
		Uri deleteEventUri = ContentUris.withAppendedId(eventsUri, Long.valueOf(externalId));
		// Long.valueOf throws on a stored id that is not numeric; the task's catch then reports
		// "-1".
		getContentResolver().delete(deleteEventUri, null, null);
		
		//Delete from the application database too
		DataModel.getInstance().deleteEvent(internalId, DevelopmentActivity.this);

	}	

	/**
	 * Takes the first calendar whose "selected" column (named "visible" since API level 14) is 1.
	 * If none matches, calendarId and calendarName keep their previous values, which start as
	 * null. Callers check for null or empty before going on.
	 */
	private void getDefaultCalendar()
	{
		// Only the id and display name are read; both are kept as strings.
		String[] projection = new String[] { "_id", "name" }; 
		Uri calendarURI = getCalendarURI(CALENDARS); 
		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
		Cursor managedCursor = managedQuery(calendarURI, projection, (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "selected=1" : "visible=1", null, null);

		if (managedCursor.moveToFirst()) 
		{
			int nameColumn = managedCursor.getColumnIndex("name");
			int idColumn = managedCursor.getColumnIndex("_id");
			calendarName = managedCursor.getString(nameColumn);
			calendarId = managedCursor.getString(idColumn);
		} 
	}

	/**
	 * Returns the content URI of one calendar provider table. Up to ECLAIR_MR1 the older calendar
	 * authority is used, and later releases use com.android.calendar. Any value other than the
	 * three selectors returns null.
	 */
	private Uri getCalendarURI(int value)
	{
		Uri calendarURI = null;
		
		if (value == CALENDARS)
		{
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) 
			{ 
				calendarURI = Uri.parse("content://calendar/calendars"); 
			} 
			else 
			{ 
				calendarURI = Uri.parse("content://com.android.calendar/calendars"); 
			}
		}
		else if (value == EVENTS)
		{
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) 
			{ 
				calendarURI = Uri.parse("content://calendar/events"); 
			} 
			else 
			{ 
				calendarURI = Uri.parse("content://com.android.calendar/events"); 
			}
		}
		else if (value == REMINDERS)
		{
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) 
			{ 
				calendarURI = Uri.parse("content://calendar/reminders"); 
			} 
			else 
			{ 
				calendarURI = Uri.parse("content://com.android.calendar/reminders"); 
			}			
		}
		
		return calendarURI;
	}	
	
	/**
	 * Sets the animations the flipper uses on its next child change: the new screen enters from
	 * the right while the old one leaves to the left. They must be set before the showFlipper
	 * call.
	 */
	private void ApplyNextAnimation()
	{
		flipper.setInAnimation(inFromRightAnimation());
		flipper.setOutAnimation(outToLeftAnimation());
	}
	
	/**
	 * Mirror of ApplyNextAnimation for going back: the new screen enters from the left and the old
	 * one leaves to the right.
	 */
	private void ApplyPrevAnimation()
	{
		flipper.setInAnimation(inFromLeftAnimation());
		flipper.setOutAnimation(outToRightAnimation());
	}

	private Animation inFromRightAnimation() 
	{
		// Moves horizontally from one full parent width to the right (1.0) to its resting place
		// (0.0) over 200 ms, speeding up as it goes; the other three animations use the same
		// pattern with other signs.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation outToLeftAnimation() 
	{
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new AccelerateInterpolator());        
		return outtoLeft;
	}

	private Animation inFromLeftAnimation() 
	{
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() 
	{
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoRight.setDuration(200);
		outtoRight.setInterpolator(new AccelerateInterpolator());        
		return outtoRight;
	}	
	
	/**
	 * Builds a new processing dialog each time and replaces the field, so dismissProcessDialog
	 * closes the one shown last.
	 */
	private void showProcessDialog(String title)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(DevelopmentActivity.this);
		// Not cancellable, so the back key cannot close it while a calendar task is still running.
		builder.setCancelable(false);
		processingDialog = builder.create();
		
		View tempView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_processing, null);  
		
		TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogProcessingTitleTextView);
		tempTextView.setText(title);
		
		ProgressBar tempProgressBar = (ProgressBar) tempView.findViewById(R.id.DialogProcessingProgressBar);
		// Multiply with white leaves the indeterminate drawable's own colors as they are, applied
		// through a color filter.
		tempProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		
		processingDialog.setView(tempView, 0, 0, 0, 0);
		processingDialog.show();
	}
	
	/**
	 * The null check covers the case where no processing dialog has been shown yet.
	 */
	private void dismissProcessDialog()
	{
		if (processingDialog != null)
		{
			processingDialog.dismiss();
		}
	}

	
	/**
	 * Set in onStart and shared by all the listeners that send analytics events.
	 */
	private Tracker myTracker;
	
}
