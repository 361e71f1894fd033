import java.applet.Applet;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

//Applet to allow user to fiddle about with the bug mechanism.

public class BugApplet extends Applet implements ActionListener, ItemListener,
                                                 AdjustmentListener
{
   //Text area for messages.

   static final TextArea messageArea = new TextArea("BugApplet version 1.2, 98Nov08 11:00 BST.\nWritten by Sam Sample, sam@mail.example.\n\n", 15, 40);

   final static int TOP_INDEX = 0;           //Top panel for body itself.
   final static int SHP_INDEX = TOP_INDEX+1; //Panel for shoulder pitch control.
   final static int ELB_INDEX = SHP_INDEX+1; //Panel for elbow control.
   final static int SHY_INDEX = ELB_INDEX+1; //Panel for shoulder yaw control.
   final static int LIN_INDEX = SHY_INDEX+1; //Panel for linkages.
   final static int PER_INDEX = LIN_INDEX+1; //Panel for perceptions.
   final static int REF_INDEX = PER_INDEX+1; //Panel for references.
   final static int ERR_INDEX = REF_INDEX+1; //Panel for errors.
   final static int OUT_INDEX = ERR_INDEX+1; //Panel for outputs.
   final static int TOPPAR_INDEX = OUT_INDEX+1; //Panel for top-level params.
   final static int PAR_INDEX = TOPPAR_INDEX+1; //Panel for parameters.
   final static int SWITCH_INDEX = PAR_INDEX+1; //Panel for switches.
   final static int FEET_INDEX = SWITCH_INDEX+1; //Panel for foot control.
   final static int FEET_PARAM_INDEX = FEET_INDEX+1; //Panel for foot parameters.
   final static int WALK_INDEX = FEET_PARAM_INDEX+1; //Panel for walking program.
   final static int TERRAIN_INDEX = WALK_INDEX+1; //Panel for terrain.
   final static int BLANK_INDEX = TERRAIN_INDEX+1; //Panel for transition between.
   /**
    * 17. The indices run from 0 and also index PANEL_CONNECTIONS, panelIndexString and
    * cardsPanels, so a new panel must go into all of them at the same position.
    */
   final static int NUM_PANELS = BLANK_INDEX+1;

   int currentCard = -1; //Currently selected control card.

   //Table of dependencies of panels on modifications to parameters etc.
   final static int[] PANEL_CONNECTIONS =
   {
       1<<PER_INDEX | 1<<REF_INDEX | 1<<ERR_INDEX | 1<<OUT_INDEX, //TOP_INDEX
       1<<PER_INDEX | 1<<REF_INDEX | 1<<ERR_INDEX | 1<<OUT_INDEX, //SHP_INDEX
       1<<PER_INDEX | 1<<REF_INDEX | 1<<ERR_INDEX | 1<<OUT_INDEX, //ELB_INDEX
       1<<PER_INDEX | 1<<REF_INDEX | 1<<ERR_INDEX | 1<<OUT_INDEX, //SHY_INDEX
       0, //LIN_INDEX
       1<<TOP_INDEX | 1<<SHP_INDEX | 1<<ELB_INDEX | 1<<SHY_INDEX, //PER_INDEX
       1<<TOP_INDEX | 1<<SHP_INDEX | 1<<ELB_INDEX | 1<<SHY_INDEX, //REF_INDEX
       1<<TOP_INDEX | 1<<SHP_INDEX | 1<<ELB_INDEX | 1<<SHY_INDEX, //ERR_INDEX
       1<<TOP_INDEX | 1<<SHP_INDEX | 1<<ELB_INDEX | 1<<SHY_INDEX, //OUT_INDEX
       0, //TOPPAR_INDEX
       0, //PAR_INDEX
       0, //SWITCH_INDEX
       0, //FEET_INDEX
       0, //FEET_PARAM_INDEX
       0, //WALK_INDEX
       0, //TERRAIN_INDEX
       0, //BLANK_INDEX
    };

   /**
    * Bit i set means cardsPanels[i] holds its current components. An AWT component can sit in only
    * one container, and adding it to another takes it out of the first. PANEL_CONNECTIONS[i] is
    * the mask of cards that reuse components of card i. TOP, SHP, ELB and SHY share their value
    * labels and reference panels with PER, REF, ERR and OUT, in both directions. Example:
    * rebuilding ERR clears bits 0 to 3, so the next pick of TOP rebuilds it. All 17 bits fit in an
    * int.
    */
   int validPanels = 0;   //Mask of which parameter panels are valid.

   static int MAX_BODYDF_ARMS;  //This is max(num.arms,6).
   static int DELTA_BODYDF_ARMS; //This is 6-num.arms.

   /**
    * 16 titles, one per selectable card. BLANK_INDEX has none.
    */
   final static String[] panelNames = {"TOP LEVEL", "SH. PITCH", "ELBOW",
                                 "SH. YAW", "LINKAGE", "PERCEPTIONS",
                                      "REFERENCES", "ERRORS", "OUTPUTS",
                                      "TOP-LEVEL PARAMS.", "PARAMETERS",
                                      "SWITCHES", "FEET", "FEET PARAMS",
                                      "WALK", "TERRAIN"};

   final static int NUM_COLUMNS = 5;

   final static String[] cardColumnNames = {"Perception", "Reference", "Error",
					    "Output", "Enabled"};

   final static String[] upperNames = {"Height", "Forwards", "Right", "Heading",
				       "Pitch", "Roll"};

   final static String[] jointNames = {"Sh. pitch", "Elbow", "Sh. yaw"};

   final static String[] dfNames = { "Transverse", "Longitudinal" };

   /**
    * 17 entries including BLANK_INDEX. These are the CardLayout names of cardsPanel, so each must
    * be unique.
    */
   final static String[] panelIndexString = {"TOP", "SHP", "ELB", "SHY", "LIN",
					     "PER", "REF", "ERR", "OUT",
                                             "TPAR", "PAR", "ARM", "FOO",
					     "FOP", "WLK", "TER", "BLA"};

   static Label timeLabel = new Label("Time = 0.0");
   static Label errorLabel = new Label("Tot. err. = 0.0");

   /**
    * These indices also index displayIndexString and displaySelectorBoxes, and DisplayMode holds
    * one of them.
    */
   final static int NUM_DISPLAYS = 3;
   final static int ANIMATION_DISPLAY = 0;
   final static int OSCILLOSCOPE_DISPLAY = ANIMATION_DISPLAY+1;
   final static int NO_DISPLAY = OSCILLOSCOPE_DISPLAY+1;

   static int DisplayMode = ANIMATION_DISPLAY; //Which display we're in.

   final static String[] displayIndexString = {"ANIM", "OSC", "NONE"};

   Panel displayPanel = new Panel();     //Panel for display.
   CardLayout displayPanelLayout = new CardLayout();
   CheckboxGroup displaySelectorGroup = new CheckboxGroup();
   Checkbox[] displaySelectorBoxes = new Checkbox[NUM_DISPLAYS];

   static int AnimationInterval = 0;   //How often to draw animation.
   //(0=continuously, otherwise every this number of ticks.)
   static int TicksSinceDrawn = 0;
   static double totalError = 0.0;

   CheckboxGroup terrainGroup = new CheckboxGroup();
   Checkbox[] terrainCheckboxes = new Checkbox[3];

   static Label frameRateLabel; //Shows current rate at which frames are generated.

   //Table of controller perceptions/references/errors/outputs (bodyController).
   static Label[] perception2Label = new Label[6];
   static Label[] reference2Label = new Label[6];
   static Scrollbar[] reference2Scroll = new Scrollbar[6];
   static Panel[] reference2Panel = new Panel[6]; //Label and scrollbar together.
   static Label[] error2Label = new Label[6];
   static Label[] output2Label = new Label[6];
   static Checkbox[] enabled2Checkbox = new Checkbox[6];

   //Table of controller perceptions/references/errors/outputs.
   static Label[][] perception1Label;
   static Label[][] reference1Label;
   static Scrollbar[][] reference1Scroll;
   static Panel[][] reference1Panel; //Label and scrollbar together.
   static Label[][] error1Label;
   static Label[][] output1Label;
   static Checkbox[][] enabled1Checkbox;

   //Table of foot controller perceptions/outputs.
   static Label[][] footPerceptionLabel;
   static Label[][] footOutputLabel;
   static Checkbox[][] footEnabledCheckbox;

   //The following values are in terms of integer-valued scrollbar positions.
   //imax[i] is the maximum x position on scrollbar # i.
   //dmin[i], dmax[i] map the integer-valued scrollbar values to the floating
   //point values of interest.

   final static int[] reference2imax = { 100, 100, 100, 100, 100, 100 };
   /**
    * Ranges follow upperNames order: height 0 to 40, forwards and right -10 to 10, and the three
    * angles -PI/2 to PI/2 radians.
    */
   final static double[] reference2dmin = { 0, -10, -10, -Math.PI/2, -Math.PI/2, -Math.PI/2 };
   final static double[] reference2dmax = { 40, 10, 10, Math.PI/2, Math.PI/2, Math.PI/2 };

   final static int[] reference1imax = { 100, 100, 100 };
   final static double[] reference1dmin = { -Math.PI/2, -Math.PI/2, -Math.PI/2 };
   final static double[] reference1dmax = { Math.PI/2, Math.PI/2, Math.PI/2 };

   //Table of linkage information.
   static Label[][] linkageLabel;

   static Checkbox[] armAliveCheckbox; //Whether arms are alive.
   static Checkbox[] armGroundedCheckbox; //Whether arms are touching the ground.

   /**
    * Must equal the number of *_PARAM indices and the length of each parameter table.
    */
   final static int NUM_PARAMETERS = 19;
   final static int PROP_PARAM = 0;
   final static int DIFF_PARAM = PROP_PARAM+1;
   final static int INT_PARAM = DIFF_PARAM+1;
   final static int LEAK_PARAM = INT_PARAM+1;
   final static int MASS_PARAM = LEAK_PARAM+1;
   final static int DIST_PARAM = MASS_PARAM+1;
   final static int ANGDIST_PARAM = DIST_PARAM+1;
   final static int DISTLEAK_PARAM = ANGDIST_PARAM+1;
   final static int ANIM_DELTA_PARAM = DISTLEAK_PARAM+1;
   final static int ANIM_REDRAW_PARAM = ANIM_DELTA_PARAM+1;
   final static int CORR_PARAM = ANIM_REDRAW_PARAM+1;
   final static int POKE_FORCE_PARAM = CORR_PARAM+1;
   final static int POKE_TORQUE_PARAM = POKE_FORCE_PARAM+1;
   final static int POKE_PERIOD_PARAM = POKE_TORQUE_PARAM+1;
   final static int POKE_INT_PARAM = POKE_PERIOD_PARAM+1;
   final static int POKE_POINT_PARAM = POKE_INT_PARAM+1;
   final static int WALK_TIME_PARAM = POKE_POINT_PARAM+1;
   final static int GOAL_X_PARAM = WALK_TIME_PARAM+1;
   final static int GOAL_Z_PARAM = GOAL_X_PARAM+1;

   /**
    * One entry per *_PARAM index, in that order. parameterdmax, parameterimax and parameterStrings
    * must keep the same 19-entry order.
    */
   double[] parameterdmin =
  {
      0.0, 0.0, 0.0, 0.0, 0.01, 0.0, 0.0, 0.0,
      //propn.  diff.  int.   leak  mass  dst.f Ang.f Dst.l
      0.001, 0.0, 0.0, -10.0, -100.0,
      //dt     redrw  corr  pkfor pktrq
      0.0, 0.0, 0.0, 0.0,
      //pkprd pktim pkpnt wktim
      -100.0, -100.0,
      //gl_x  gl_z
  };

    double[] parameterdmax =
  {
      200.0, 50.0, 100.0, 5.0, 1.0, 100.0, 100.0, 0.05,
      //propn.  diff.  int.   leak  mass  dst.f Ang.f Dst.l
      0.1, 4.0, 200.0, 10.0, 100.0,
      //dt     redrw corr  pkfor pktrq
      100.0, 100.0, 1.0, 1.0,
      //pkprd pktim pkpnt wktim
      100.0, 100.0,
      //gl_x  gl_z
  };

    int[] parameterimax =
    {
      100, 100, 100, 100, 99, 100, 100, 100,
      99, 100, 100, 100, 100, 100, 100, 100,
      100, 100, 100
    };

    String[] parameterStrings =
    {
      "Prop.", "Diff.", "Integral", "Int. leakage", "Mass",
      "Dist. force",  "Dist. torque", "Dist. leakage", "Anim. step",
      "Frames/redraw", "Corr. interval", "Poke force", "Poke torque",
      "Poke period", "Poke time", "Poke pointiness", "Walk time",
      "Goal X", "Goal Z"
    };

   //Labels for parameter which are changed by scrollbars.
   Label[] parameterName = new Label[NUM_PARAMETERS];
   Label[] parameterLabel = new Label[NUM_PARAMETERS];
   Scrollbar[] parameterScroll = new Scrollbar[NUM_PARAMETERS];

   Checkbox forceCheckbox; //Whether to show forces on bug image.

   //Control parameters that can be set individually from top-level card, or all
   //together from each parameter panel.
   Panel[][] upperParamPanel = new Panel[6][4];
   String[] controlParamNames = {"Proportional", "Differential", "Integral",
				 "Int. leakage"};

   Label[][] controlParamLabel = new Label[6][4];   //Top-level control parameter labels.
   Scrollbar[][] controlParamScroll = new Scrollbar[6][4];
   double[] controlParamdmin = { 0, 0, 0, 0 };
   double[] controlParamdmax = { 100, 1, 1, 0.5 };
   int[] controlParamimax = { 100, 100, 100, 100 };

   //Foot control parameters that can be set individually from top-level card, or all
   //together from each parameter panel.
   Panel[][] footParamPanel = new Panel[2][4];
   Label[][] footControlParamLabel = new Label[2][4];   //Top-level foot control parameter labels.
   Scrollbar[][] footControlParamScroll = new Scrollbar[2][4];
   double[] footControlParamdmin = { 0, 0, 0, 0 };
   double[] footControlParamdmax = { 200, 1, 20, 0.5 };
   int[] footControlParamimax = { 100, 100, 100, 100 };

   String[] walkActionNames = { "Raise", "Forwards", "Centre", "Back", "Down",
				"Step fwd.", "Step back", "Turn right", "Turn left" };
   String[] walkProgramNames = { "Reset arms", "Stop walking", "Walk fwds.", "Walk back",
				 "Turn right", "Turn left" };
   Button[][] walkButton; //Walking control buttons.
   Button[] walkProgramButton = new Button[6]; //Walking programs.

   Bug theBug = new Bug(); //The Bug itself.
   final static double initViewDistance = 300;
   final static double minViewDistance = 60;
   final static double maxViewDistance = 1500;
   static double viewDistance = initViewDistance; //Distance of camera from origin.
   //(x,y,z) = (1,1,1).

   final static double INITPROJECTIONSCALE = 1;
   /**
    * This starts on the (1,1,1) diagonal. Each coordinate is 300/1.732, about 173.2, and since
    * 1.732 is about the square root of 3 the distance is about 300.
    */
   Projection projection = new Projection(new Coord3(viewDistance/1.732,
						       viewDistance/1.732,
						       viewDistance/1.732),
                                          INITPROJECTIONSCALE);

   BugCanvas bugCanvas; //Canvas for drawing bug.
   OscilloscopeCanvas oscilloscopeCanvas = new OscilloscopeCanvas(theBug, delta_t); //Canvas for oscilloscope.

   //Poke buttons for applying disturbing forces.
   final static int NUM_POKE_BUTTONS = 6;
   final static int HT_BUTTON = 0; //Height.
   final static int FWD_BUTTON = HT_BUTTON+1; //Forwards.
   final static int RT_BUTTON = FWD_BUTTON+1; //Right.
   final static int HDG_BUTTON = RT_BUTTON+1; //Heading.
   final static int PCH_BUTTON = HDG_BUTTON+1; //Pitch.
   final static int RL_BUTTON = PCH_BUTTON+1; //Roll.

   String[] pokeButtonNames = { "Ht.", "Fwd.", "Rt.", "Hdg.", "Pch.", "Rl." };
   Button[] pokeButtons = new Button[NUM_POKE_BUTTONS];

   Button runButton, stepButton, corrButton, initGeomButton, initViewButton,
	  clearMessagesButton;

   Scrollbar headingScroll, pitchScroll, zoomScroll; //Bug view heading, pitch and zoom.

   Panel cardsPanel = new Panel();
   CardLayout cardsPanelLayout = new CardLayout();

   CheckboxGroup cardSelectorGroup = new CheckboxGroup();
   /**
    * Every panel except BLANK_INDEX. Selector box i shows cardsPanels[i], so both lists follow the
    * *_INDEX order.
    */
   final static int NUM_CARDS = 16;
   Checkbox[] cardSelectorBoxes = new Checkbox[NUM_CARDS];

   //List of panels for the different data.
   Panel[] cardsPanels = new Panel[NUM_PANELS];

   final static double MAXHEIGHT = 100.0;
   final static double MAXNETFORCE = 10.0;
   final static double MAXTORQUE = 10.0;
   final static int SCROLLMAXTORQUE = 1000;

   //Initial view settings.
   final static int INITHEADING = 45;
   final static int INITPITCH = -30;
   final static int INITZOOM = 16;

   final static String setAString = "Show angles";
   final static String setARefString = "Show angle ref. values";

   long lastTime = 0;
   /**
    * The frame rate is NUMTIMES frames over the time since the oldest stored frame.
    */
   int NUMTIMES = 10;                  //Size of last-times circular buffer.
   int lastTimeIndex = 0;              //Index into lastTime buffer.
   double[] lastTimes = new double[NUMTIMES];

  //BugApplet:
   public BugApplet()
   {
   }

  //init:
   //Initialise the applet.

   public void init()
   {
      // Must come first: it creates frameRateLabel and the arm checkboxes that InitFrameRate and
      // initialiseBug use.
      createLayout();
      InitFrameRate(); //Display frame rate: 0 so far.
      initialiseBug();
   }

  //stop:
   //Stop the applet.

   public void stop()
   {
      StopAnimation();
   }

  //initialiseBug:
   //Set up Bug for first run or restart.

   public void initialiseBug()
   {
      timeLabel.setText("Time "+JRKUtils.DoubleToString(Bug.globalTime, 3));

      AnimationInterval = 0; //No animation periodicity specified yet.

      // Back to STOP_WALKING so IterateBug steps no program after a reset. nextStepTime 0 lets the
      // next program step at once.
      walkProgram = STOP_WALKING;
      walkInterval = 0.1;
      lastWalkedLeg = 0;
      nextStepTime = 0;

      pokeStopTime = 0; //Stop poke now.

      // Reports a correlation run cut short by the reset and clears correlationStop.
      if (correlationStop > 0) StopCorrelations();

      //Initialise the Arm checkboxes.

      for (int i = 0; i < Bug.numArms; i++)
      {
	 Arm arm = theBug.arms[i];
	  arm.aliveBox = armAliveCheckbox[i];
	  arm.groundBox = armGroundedCheckbox[i];
	  arm.aliveBox.setState(arm.alive);
	  arm.groundBox.setState(arm.groundContact);
      }

      // Copying perceptions into references starts every loop at zero error. This has to happen
      // before UpdateControl works out outputs and errors from them.
      SetReferencesFromCurrentPerceptions();

      //Tell each Controller its output value, error, etc.
      //(Calculated as prerequisite for drawing Bug.)
      theBug.UpdateControl();

      //Change the displayed values on bodyController and the
      //ChannelControllers of each arm, to reflect values of variables they
      //control.
      RestoreControlValues(true);

      //Restore the states of the control-enabled and control-alive checkboxes.
      RestoreCheckboxes();
   }

  //ArmName:
   //Return name of arm #i, "Left ..." or "Right ...".

   String ArmName(int i)
   {
      // Integer half. With 6 arms, arms 0 to 2 are Left 0 to 2 and arms 3 to 5 are Right 2 to 0,
      // counting back from the last arm. With 5 arms, arm 2 is Right 2.
      return (i < Bug.numArms/2)?
	   "Left "+i:
	   "Right "+(Bug.numArms-1-i);
   }

  //adjustmentChanged:
   //Do adjustments to a view or control scrollbar.

   public void adjustmentValueChanged(AdjustmentEvent e)
   {
      // Every handler suspends the animation thread while it changes values, so the simulation
      // does not step mid-change. It then resumes the thread on each path.
      boolean wasAnimating = SuspendAnimation();

      Scrollbar b = (Scrollbar) e.getSource();

      if
      (
	    DOheadingPitchScroll(b)
         || DOcontrolScroll(b)
      )
      {
	 if (wasAnimating) ResumeAnimation(wasAnimating);
	 return;
      }


      //Any other change.
      if (wasAnimating) ResumeAnimation(wasAnimating);
  }


  //HaveAnimation:
   //Whether the animation thread exists and is alive.

   public static boolean HaveAnimation()
   {
      return (animation != null && animation.isAlive());
   }

  //SuspendAnimation:
   //Suspend execution of animation, if active.
   //Return true if it was active.

   public boolean SuspendAnimation()
   {
      boolean wasAnimating = HaveAnimation();
      if (wasAnimating)
      {
	 // checkAccess throws SecurityException if this caller may not modify the thread, before
	 // suspend is tried.
	 animation.checkAccess();
	 animation.suspend();
      }
      return wasAnimating;
  }

  //ResumeAnimation:
   //Continue animation from previous state.

   public void ResumeAnimation(boolean wasAnimating)
   {
      // HaveAnimation is tested again because the handler may have stopped the thread meanwhile.
      if (wasAnimating && HaveAnimation())
      {
	 animation.checkAccess();
	 animation.resume();
      }
   }

  //actionPerformed:
   //Process picking of buttons.

   public void actionPerformed(ActionEvent e)
   {
      boolean wasAnimating = SuspendAnimation();

      Button b = (Button) e.getSource();
      if (DOpokeButtons(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      // Run and Step return without resuming. They start or stop the thread themselves, and after
      // StopAnimation there is no thread to resume.
      if (DOrunButton(b)) return;

      if (DOstepButton(b)) return;

      if (DOcorrButton(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      if (DOinitGeomButton(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      if (DOinitViewButton(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      if (DOclearMessagesButton(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      if (DOwalkButton(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      if (DOwalkProgramButton(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      ResumeAnimation(wasAnimating); //Unknown cause; try to do something sensible.
  }

  //itemStateChanged:
   //Process display and parameter card and checkbox changes.

   public void itemStateChanged(ItemEvent e)
   {
      boolean wasAnimating = SuspendAnimation();

      Checkbox b = (Checkbox) e.getSource();
      if (DOdisplaySelectorGroup(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      if (DOcardSelectorGroup(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      if (DOcontrolEnable(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      if (DOforceCheckbox(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      if (DOterrainGroup(b))
      {
	 ResumeAnimation(wasAnimating);
	 return;
      }

      ResumeAnimation(wasAnimating); //Do something sensible.
  }

  //RestoreCheckboxes:
   //Restore the states of the control-enabled, alive and grounded
   //checkboxes.

   void RestoreCheckboxes()
   {
      {
	 Controller[] cs = theBug.bodyController;
	 boolean allEnabled = true;
	 for (int i = 0; i < 6; i++)
	 {
	     boolean enabled = cs[i].enabled;
	     enabled2Checkbox[i].setState(enabled);
	     allEnabled &= enabled;
	 }
      }

      {
	 boolean allEnabled = true;
	 for (int i = 0; i < Bug.numArms; i++)
	 {
	     Controller[] cs = theBug.armJointVelController[i];
	     for (int j = 0; j < 3; j++)
	     {
		 boolean enabled = cs[j].enabled;
		 enabled1Checkbox[i][j].setState(enabled);
		 allEnabled &= enabled;
	     }
	 }
      }

      {
	 for (int i = 0; i < Bug.numArms; i++)
	    armAliveCheckbox[i].setState(theBug.arms[i].alive);
      }

      {
	 for (int i = 0; i < Bug.numArms; i++)
	    armGroundedCheckbox[i].setState(theBug.arms[i].groundContact);
      }
   }

  //UpdateReferencesFromUser:
   //Read the scaled-integer values of controller references from the
   //scrollbars. The arm references are only read if some body controller
   //is enabled.

   void UpdateReferencesFromUser()
   {
      boolean haveControl = false; //Whether any controller is enabled.

      {
	 for (int i = 0; i < 6; i++)
	 {
	     double r = JRKUtils.ScaleIntToDouble(reference2Scroll[i].getValue(), reference2imax[i], reference2dmin[i], reference2dmax[i]);
	     Controller c = theBug.bodyController[i];
	     c.acceptReference(r);
	     haveControl |= c.enabled;
	 }
      }

      if (haveControl)
      {
	 for (int i = 0; i < Bug.numArms; i++)
	 {
	     Controller[] cs = theBug.armJointVelController[i];
	     for (int j = 0; j < 3; j++)
	     {
		 double v = JRKUtils.ScaleIntToDouble(reference1Scroll[i][j].getValue(), reference1imax[j], reference1dmin[j], reference1dmax[j]);
		 cs[j].acceptReference(v);
	     }
	 }
      }
   }

  //SetReferencesFromCurrentPerceptions:
   //Put current perceptions into the references of the controllers.

   public void SetReferencesFromCurrentPerceptions()
   {
      Coord3 positionPerception = new Coord3();
      HPRRotation orientationPerception = new HPRRotation();
      theBug.PositionPerception(positionPerception, orientationPerception);

      Controller[] c = theBug.bodyController;
      // Body loops are in upperNames order. Height is y (xyz[1]), Forwards is x, Right is z, then
      // heading, pitch and roll.
      c[Bug.HEIGHT_DF].acceptReference(positionPerception.xyz[1]);
      c[Bug.FORWARDS_DF].acceptReference(positionPerception.xyz[0]);
      c[Bug.RIGHT_DF].acceptReference(positionPerception.xyz[2]);
      c[Bug.HEADING_DF].acceptReference(orientationPerception.heading);
      c[Bug.PITCH_DF].acceptReference(orientationPerception.pitch);
      c[Bug.ROLL_DF].acceptReference(orientationPerception.roll);

      {
	 Arm[] arms = theBug.arms;
	 for (int i = 0; i < Bug.numArms; i++)
	 {
	    Controller[] cs = theBug.armJointVelController[i];
	    for (int j = 0; j < 3; j++)
	    {
	       cs[j].acceptReference(arms[i].jointAngles[j]);
	    }
	 }
      }
   }

  //createControls:
   //Instantiate the controls.

   void createControls()
   {
     runButton = new Button("Run");
     runButton.addActionListener(this);

     stepButton = new Button("Step");
     stepButton.addActionListener(this);

     corrButton = new Button("Corr.");
     corrButton.addActionListener(this);

     initGeomButton = new Button("Reset bug");
     initGeomButton.addActionListener(this);

     initViewButton = new Button("Reset view");
     initViewButton.addActionListener(this);

     clearMessagesButton = new Button("Clear messages");
     clearMessagesButton.addActionListener(this);

     for (int i = 0; i < NUM_POKE_BUTTONS; i++)
     {
	Button b = new Button(pokeButtonNames[i]);
	pokeButtons[i] = b;
	b.addActionListener(this);
     }

     // One row of 9 buttons per leg pair. The button labels are blank because the action names
     // head the WALK card columns.
     walkButton = new Button[Bug.numArms/2][9];
     for (int i = 0; i < Bug.numArms/2; i++)
     {
	for (int j = 0; j < 9; j++)
	{
	   Button b = new Button(" ");
	   walkButton[i][j] = b;
	   b.addActionListener(this);
	}
     }

     for (int i = 0; i < 6; i++)
     {
	Button b = new Button(walkProgramNames[i]);
	walkProgramButton[i] = b;
	b.addActionListener(this);
     }

     terrainCheckboxes[0] = new Checkbox("Flat", terrainGroup, false);
     terrainCheckboxes[1] = new Checkbox("Random", terrainGroup, false);
     terrainCheckboxes[2] = new Checkbox("Staircase", terrainGroup, true);
     for (int i = 0; i < 3; i++)
	terrainCheckboxes[i].addItemListener(this);

     frameRateLabel = new Label("0.0 fr/sec", Label.LEFT);

     forceCheckbox = new Checkbox("Show forces", true);
     forceCheckbox.addItemListener(this);

     //Checkboxes with which to select which display to show.
     displaySelectorBoxes[0] = new Checkbox("Animation", displaySelectorGroup, true);
     displaySelectorBoxes[1] = new Checkbox("Oscilloscope", displaySelectorGroup, false);
     displaySelectorBoxes[2] = new Checkbox("No display", displaySelectorGroup, false);
     for (int i = 0; i < NUM_DISPLAYS; i++)
       displaySelectorBoxes[i].addItemListener(this);

     //Checkboxes with which to select which parameter panel to show.
     cardSelectorBoxes[0] = new Checkbox("Top level", cardSelectorGroup, false);
     cardSelectorBoxes[1] = new Checkbox("Sh. pitch", cardSelectorGroup, false);
     cardSelectorBoxes[2] = new Checkbox("Elbow", cardSelectorGroup, false);
     cardSelectorBoxes[3] = new Checkbox("Sh. yaw", cardSelectorGroup, false);
     cardSelectorBoxes[4] = new Checkbox("Linkage", cardSelectorGroup, false);
     cardSelectorBoxes[5] = new Checkbox("Perceptions", cardSelectorGroup, false);
     cardSelectorBoxes[6] = new Checkbox("References", cardSelectorGroup, false);
     cardSelectorBoxes[7] = new Checkbox("Errors", cardSelectorGroup, false);
     cardSelectorBoxes[8] = new Checkbox("Outputs", cardSelectorGroup, false);
     cardSelectorBoxes[9] = new Checkbox("Top params.", cardSelectorGroup, false);
     cardSelectorBoxes[10] = new Checkbox("Parameters", cardSelectorGroup, true);
     cardSelectorBoxes[11] = new Checkbox("Switches", cardSelectorGroup, false);
     cardSelectorBoxes[12] = new Checkbox("Feet", cardSelectorGroup, false);
     cardSelectorBoxes[13] = new Checkbox("Feet params.", cardSelectorGroup, false);
     cardSelectorBoxes[14] = new Checkbox("Walk", cardSelectorGroup, false);
     cardSelectorBoxes[15] = new Checkbox("Terrain", cardSelectorGroup, false);
     for (int i = 0; i < NUM_CARDS; i++)
       cardSelectorBoxes[i].addItemListener(this);

      // AWT's maximum includes the visible amount. With a visible amount of 1, values run -225 to
      // 134, and INITHEADING must lie inside that range.
      headingScroll = new Scrollbar(Scrollbar.HORIZONTAL, INITHEADING, 1, -180-45, 180-45);
      headingScroll.addAdjustmentListener(this);
      headingScroll.setUnitIncrement(1);
      headingScroll.setBlockIncrement(10);

      // With a visible amount of 1, reachable values are -90 to 89.
      pitchScroll = new Scrollbar(Scrollbar.HORIZONTAL, INITPITCH, 1, -90, 90);
      pitchScroll.addAdjustmentListener(this);
      pitchScroll.setUnitIncrement(1);
      pitchScroll.setBlockIncrement(10);

      // Reachable values are 0 to 99.
      zoomScroll = new Scrollbar(Scrollbar.HORIZONTAL, INITZOOM, 1, 0, 100);
      zoomScroll.addAdjustmentListener(this);
      zoomScroll.setUnitIncrement(1);
      zoomScroll.setBlockIncrement(10);

      //Tables of controller perceptions/references/errors/outputs.

      for (int i = 0; i < 6; i++)
      {
	  perception2Label[i] = new Label("000.0", Label.CENTER);
	  reference2Label[i] = new Label("000.0", Label.RIGHT);
	  // A visible amount of 10 means getValue() never exceeds imax-10, which is 90 here.
	  reference2Scroll[i] = new Scrollbar(Scrollbar.HORIZONTAL,
					      JRKUtils.ScaleDoubleToInt(0.0, reference2dmin[i], reference2dmax[i], reference2imax[i]),
					      10, 0, reference2imax[i]);
	  reference2Scroll[i].addAdjustmentListener(this);

	  error2Label[i] = new Label("000.0", Label.CENTER);
	  output2Label[i] = new Label("000.0", Label.CENTER);
	  enabled2Checkbox[i] = new Checkbox("");
	  enabled2Checkbox[i].addItemListener(this);
	  perception2Label[i].setText("0.0");
	  reference2Label[i].setText("0.0");
	  error2Label[i].setText("0.0");
	  output2Label[i].setText("0.0");
      }

      perception1Label = new Label[Bug.numArms][3];
      reference1Label = new Label[Bug.numArms][3];
      reference1Scroll = new Scrollbar[Bug.numArms][3];
      reference1Panel = new Panel[Bug.numArms][3];
      error1Label = new Label[Bug.numArms][3];
      output1Label = new Label[Bug.numArms][3];
      enabled1Checkbox = new Checkbox[Bug.numArms][3];
      for (int i = 0; i < Bug.numArms; i++)
      {
	  for (int j = 0; j < 3; j++)
	  {
	      perception1Label[i][j] = new Label("000.0", Label.CENTER);
	      reference1Label[i][j] = new Label("000.0", Label.CENTER);
	      reference1Scroll[i][j] = new Scrollbar(Scrollbar.HORIZONTAL,
						     JRKUtils.ScaleDoubleToInt(0.0, reference1dmin[j], reference1dmax[j], reference1imax[j]),
						     10, 0, reference1imax[j]);
	      reference1Scroll[i][j].addAdjustmentListener(this);

	      error1Label[i][j] = new Label("000.0", Label.CENTER);
	      output1Label[i][j] = new Label("000.0", Label.CENTER);
	      enabled1Checkbox[i][j] = new Checkbox("");
	      enabled1Checkbox[i][j].addItemListener(this);

	      perception1Label[i][j].setText("0.0");
	      reference1Label[i][j].setText("0.0");
	      error1Label[i][j].setText("0.0");
	      output1Label[i][j].setText("0.0");
	  }
      }

      //Table of linkage information.

      linkageLabel = new Label[Bug.numArms][6];
      for (int i = 0; i < Bug.numArms; i++)
	 for (int j = 0; j < 6; j++)
	 {
	    linkageLabel[i][j] = new Label("(...)", Label.CENTER);
	 }

      //The parameter sliders.

      for (int i = 0; i < NUM_PARAMETERS; i++)
      {
	  parameterName[i] = new Label(parameterStrings[i], Label.LEFT);
	  parameterLabel[i] = new Label("0.000", Label.RIGHT);
	  // As with the reference scrollbars, values stop at imax-10: 90, or 89 for the two parameters
	  // with imax 99.
	  parameterScroll[i] = new Scrollbar(Scrollbar.HORIZONTAL,
					      JRKUtils.ScaleDoubleToInt(0.0, parameterdmin[i], parameterdmax[i], parameterimax[i]),
					      10, 0, parameterimax[i]);
          parameterScroll[i].addAdjustmentListener(this);
      }

      //Alive and grounded checkboxes of arms.

      armAliveCheckbox = new Checkbox[Bug.numArms];
      armGroundedCheckbox = new Checkbox[Bug.numArms];
      for (int i = 0; i < Bug.numArms; i++)
      {
	 armAliveCheckbox[i] = new Checkbox("");
	 armAliveCheckbox[i].addItemListener(this);
	 armGroundedCheckbox[i] = new Checkbox("");
	 armGroundedCheckbox[i].addItemListener(this);
      }

      footPerceptionLabel = new Label[Bug.numArms][2];
      footOutputLabel = new Label[Bug.numArms][2];
      footEnabledCheckbox = new Checkbox[Bug.numArms][2];
      for (int i = 0; i < Bug.numArms; i++)
      {
	 for (int j = 0; j < 2; j++)
	 {
	    footPerceptionLabel[i][j] = new Label("000.0", Label.CENTER);
	    footOutputLabel[i][j] = new Label ("000.0", Label.CENTER);
	    Checkbox cb = new Checkbox("");
	    cb.setState(true);
	    cb.addItemListener(this);
	    footEnabledCheckbox[i][j] = cb;
	 }
      }

      //Top-level control parameters for each of the 6 body control loops.
      //Changing these has an independent effect.

      for (int i = 0; i < 6; i++)
      {
	 for (int j = 0; j < 4; j++)
	 {
	     Label label = new Label("000.00");
	     controlParamLabel[i][j] = label;

	     Scrollbar scroll = new Scrollbar(Scrollbar.HORIZONTAL, JRKUtils.ScaleDoubleToInt(0, controlParamdmin[j], controlParamdmax[j], controlParamimax[j]), 10, 0, controlParamimax[j]);
	     scroll.addAdjustmentListener(this);
	     controlParamScroll[i][j] = scroll;
	 }
      }

      //Top-level control parameters for each of the 2 foot control loops.
      //Each is changed on all the controllers in that group.

      for (int i = 0; i < 2; i++)
      {
	 for (int j = 0; j < 4; j++)
	 {
	     Label label = new Label("000.00");
	     Scrollbar scroll = new Scrollbar(Scrollbar.HORIZONTAL, JRKUtils.ScaleDoubleToInt(0, footControlParamdmin[j], footControlParamdmax[j], footControlParamimax[j]), 10, 0, footControlParamimax[j]);
	     scroll.addAdjustmentListener(this);
	     footControlParamLabel[i][j] = label;
	     footControlParamScroll[i][j] = scroll;
	 }
      }
   }

  //createLayout:
   //Lay out the controls.

  void createLayout()
  {
      createControls();

      // Example: 4 arms give MAX 6 and DELTA 2, and 8 arms give MAX 8 and DELTA -2. Both must be
      // set before the PER to OUT grids get MAX_BODYDF_ARMS+1 columns below, and before any card
      // is built.
      MAX_BODYDF_ARMS = ((Bug.numArms < 6)? 6: Bug.numArms);
      DELTA_BODYDF_ARMS = 6-Bug.numArms;

      // One column with any number of rows, so topPanel and bottomPanel get equal heights.
      setLayout(new GridLayout(0, 1));

      //The applet window has two rows: topPanel above, and a panel of
      //controls at the bottom. topPanel has two columns: displayPanel, and
      //rightPanel holding the poke buttons and the message area. The two
      //columns are in proportion 1:1.

      Panel topPanel = new Panel();
      Panel rightPanel = new Panel();
      Panel bottomPanel = new Panel();
      add(topPanel);
      add(bottomPanel);

      topPanel.setLayout(new GridLayout(1, 0));
      topPanel.add(displayPanel);
      topPanel.add(rightPanel);

      GridBagLayout gridBag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.BOTH;

      rightPanel.setLayout(gridBag);
      Panel pokePanel = new Panel(); //Panel of disturbances.
      AddToGrid(rightPanel, pokePanel, gridBag, c, 1, 1, 1, 1, 0, 1);
      AddToGrid(rightPanel, messageArea, gridBag, c, 2, 1, 1, 1, 1, 1);

      rightPanel.add(pokePanel);
      rightPanel.add(messageArea);

      pokePanel.setLayout(new GridLayout(0, 1));

      for (int i = 0; i < 6; i++)
      {
	 pokePanel.add(pokeButtons[i]);
      }

      // The bottomPanel consists of a row of buttonsPanel and bugViewPanel,
      // a row of selectorsPanel spanning them both, and a row of cardsPanel
      // underneath.

      gridBag = new GridBagLayout();
      c = new GridBagConstraints();
      c.fill = GridBagConstraints.BOTH;

      bottomPanel.setLayout(gridBag);
      Panel buttonsPanel = new Panel(); //Panel of main buttons.
      Panel bugViewPanel = new Panel(); //Panel for Heading, Pitch and Zoom sliders.
      Panel selectorsPanel = new Panel(); //Panel of selector checkboxes.

      AddToGrid(bottomPanel, buttonsPanel, gridBag, c, 1, 1, 1, 1, 0, 1);
      AddToGrid(bottomPanel, bugViewPanel, gridBag, c, 2, 1, 1, 1, 0, 1);
      AddToGrid(bottomPanel, selectorsPanel, gridBag, c, 1, 2, 2, 1, 0, 1);
      AddToGrid(bottomPanel, cardsPanel, gridBag, c, 1, 3, 2, 1, 1, 1);

      gridBag = new GridBagLayout();
      c = new GridBagConstraints();
      c.fill = GridBagConstraints.BOTH;

      buttonsPanel.setLayout(gridBag);
      Panel stopGoPanel = new Panel(); //Panel of main buttons.
      Panel enablersPanel = new Panel(); //Panel of showing time, error and enablers.

      AddToGrid(buttonsPanel, stopGoPanel, gridBag, c, 1, 1, 1, 1, 0, 1);
      AddToGrid(buttonsPanel, enablersPanel, gridBag, c, 1, 2, 1, 1, 0, 1);

      stopGoPanel.setLayout(new GridLayout(0, 3, 2, 2));
      stopGoPanel.add(runButton);
      stopGoPanel.add(stepButton);
      stopGoPanel.add(corrButton);
      stopGoPanel.add(initGeomButton);
      stopGoPanel.add(initViewButton);
      stopGoPanel.add(clearMessagesButton);

      displayPanel.setLayout(displayPanelLayout);
      bugCanvas = new BugCanvas(theBug, projection);
      Panel emptyCanvas = new Panel();
      displayPanel.add(displayIndexString[0], bugCanvas);
      displayPanel.add(displayIndexString[1], oscilloscopeCanvas);
      displayPanel.add(displayIndexString[2], emptyCanvas);

      enablersPanel.setLayout(new GridLayout(0, 3)); //Arranged in 2 rows of 3.
      enablersPanel.add(timeLabel);
      enablersPanel.add(frameRateLabel);
      enablersPanel.add(forceCheckbox);
      enablersPanel.add(errorLabel);
      enablersPanel.add(displaySelectorBoxes[0]);
      enablersPanel.add(displaySelectorBoxes[1]);

      // The bugViewPanel consists of two columns of rows. The first column
      // contains Labels for the Scrollbar items which appear in the second
      // column.

      gridBag = new GridBagLayout();
      c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;

      bugViewPanel.setLayout(gridBag);
      AddToGrid(bugViewPanel, new Label("Heading", Label.CENTER), gridBag, c, 1, 1, 1, 1, 0, 0);
      AddToGrid(bugViewPanel, headingScroll, gridBag, c, 2, 1, 1, 1, 1, 0);
      AddToGrid(bugViewPanel, new Label("Pitch", Label.CENTER), gridBag, c, 1, 2, 1, 1, 0, 0);
      AddToGrid(bugViewPanel, pitchScroll, gridBag, c, 2, 2, 1, 1, 1, 0);
      AddToGrid(bugViewPanel, new Label("Zoom", Label.CENTER), gridBag, c, 1, 3, 1, 1, 0, 0);
      AddToGrid(bugViewPanel, zoomScroll, gridBag, c, 2, 3, 1, 1, 1, 0);

      //A five-column grid of selector checkboxes.

      selectorsPanel.setLayout(new GridLayout(0, 5));
      for (int i = 0; i < NUM_CARDS; i++)
	selectorsPanel.add(cardSelectorBoxes[i]);

      // Parameter cards, one per card index, plus the blank card.

      cardsPanel.setLayout(cardsPanelLayout);

      // Every index, BLANK_INDEX included, gets an empty panel under its panelIndexString name, so
      // the CardLayout can show any of them. Contents come later from ReconstructCard.
      for (int i = 0; i < NUM_PANELS; i++)
      {
	 Panel p = new Panel();
	 cardsPanels[i] = p;
	 cardsPanel.add(panelIndexString[i], p);
      }

      // Column counts must match the items per row that ReconstructCard adds, or rows wrap out of
      // line. TOP and the joint cards have a label plus 5 columns. LIN has an arm name plus 6 body
      // values. TOPPAR and FEET_PARAM have a row label plus 4 gains.
      cardsPanels[TOP_INDEX].setLayout(new GridLayout(0, 6));
      cardsPanels[SHP_INDEX].setLayout(new GridLayout(0, 6));
      cardsPanels[ELB_INDEX].setLayout(new GridLayout(0, 6));
      cardsPanels[SHY_INDEX].setLayout(new GridLayout(0, 6));
      cardsPanels[LIN_INDEX].setLayout(new GridLayout(0, 7));
      cardsPanels[PER_INDEX].setLayout(new GridLayout(0, MAX_BODYDF_ARMS+1));
      cardsPanels[REF_INDEX].setLayout(new GridLayout(0, MAX_BODYDF_ARMS+1));
      cardsPanels[ERR_INDEX].setLayout(new GridLayout(0, MAX_BODYDF_ARMS+1));
      cardsPanels[OUT_INDEX].setLayout(new GridLayout(0, MAX_BODYDF_ARMS+1));
      cardsPanels[TOPPAR_INDEX].setLayout(new GridLayout(0, 5));
      cardsPanels[PAR_INDEX].setLayout(new GridLayout(0, 9, 2, 0));
      cardsPanels[SWITCH_INDEX].setLayout(new GridLayout(0, 3));
      cardsPanels[FEET_INDEX].setLayout(new GridLayout(0, 7));
      cardsPanels[FEET_PARAM_INDEX].setLayout(new GridLayout(0, 5));
      cardsPanels[WALK_INDEX].setLayout(new GridLayout(0, 10));
      cardsPanels[TERRAIN_INDEX].setLayout(new GridLayout(0, 1));

      for (int i = 0; i < 6; i++)
      {
	  // The label and scrollbar share one panel so they move between the TOP and REF cards as a
	  // single cell.
	  reference2Panel[i] = new Panel();
	  reference2Panel[i].setLayout(new GridLayout(1, 0));
	  reference2Panel[i].add(reference2Label[i]);
	  reference2Panel[i].add(reference2Scroll[i]);
      }

      for (int i = 0; i < Bug.numArms; i++)
      {
	 for (int k = 0; k < 3; k++)
	 {
	    reference1Panel[i][k] = new Panel();
	    reference1Panel[i][k].setLayout(new GridLayout(1, 0));
	    reference1Panel[i][k].add(reference1Label[i][k]);
	    reference1Panel[i][k].add(reference1Scroll[i][k]);
	 }
      }

      // This builds the parameter card. currentCard stays -1 until here, so any earlier
      // RestoreControlValues(boolean) only updates the error label.
      SelectDisplayCard(ANIMATION_DISPLAY);
      SelectControlCard(PAR_INDEX);

      //Put general bug internal information into the message area.
      DebugMessage("Bug size "+theBug.size.xyz[0]+" long, "+theBug.size.xyz[2]+" wide, "+theBug.size.xyz[1]+" tall.\n"+
	            "Moment of inertia = "+theBug.moments.makeString()+"\n"+
	            "\n");
  }

  //Panellise:
   //Wraps c in a Panel and returns this.

   Panel Panellise(Component c)
   {
       Panel p = new Panel();
       p.add(c);
       return p;
   }

  //AddToGrid:
   //Add object cpt to gridbagged container c with gridwidth xw, gridheight yw and the given
   //weights xwt, ywt.

   void AddToGrid(Container c, Component cpt, GridBagLayout g, GridBagConstraints gbc, int x, int y, int xw, int yw, int xwt, int ywt)
   {
      // One GridBagConstraints is reused for many components. This works because
      // GridBagLayout.setConstraints stores a copy. Fields not set here, such as fill, carry over
      // from earlier calls.
      gbc.gridwidth = xw;
      gbc.gridheight = yw;
      gbc.gridx = x;
      gbc.gridy = y;
      gbc.weightx = xwt;
      gbc.weighty = ywt;
      g.setConstraints(cpt, gbc);
      c.add(cpt);
   }

  //DOrunButton:
   //Perform run/stop actions.

   public boolean DOrunButton(Button b)
   {
      if (b.equals(runButton))
      {
	 if (HaveAnimation())
	 {
	     StopAnimation();
	 }
	 else
	 {
	    StartAnimation(0);
	 }
	 return true;
      }
      else
	 return false;
  }

  //DOstepButton:
   //Iterate the bug once.

   public boolean DOstepButton(Button b)
   {
      if (b.equals(stepButton))
      {
	 // Stops any run first so that this is the only step taken.
	 StopAnimation(); //If it was.
	 IterateBug();
	 return true;
      }
      else
	 return false;
  }

  //DOcorrButton:
   //If corrButton is pushed, do correlations over the current correlation
   //interval.

   public boolean DOcorrButton(Button b)
   {
      if (b.equals(corrButton))
      {
	  StartCorrelations();
	  return true;
      }
      else
	 return false;
  }

  //StartCorrelations:
   //Start recording the disturbance/perception and disturbance/output
   //correlations over correlationInterval.

   public void StartCorrelations()
   {
      SendMessage.Tell("Calculating correlation of vertical force disturbance with vertical position and output of height controller over "+correlationInterval+" seconds.\n");
      // A run that starts at time 0 with a correlation interval of 0, the lowest CORR_PARAM value,
      // gets stop time 0. It then counts as not running, and no values are collected or reported.
      correlationStart = Bug.globalTime;
      correlationStop = correlationStart+correlationInterval;
      x_mean = 0;
      y_mean = 0;
      z_mean = 0;
      x_delta = 0;
      y_delta = 0;
      z_delta = 0;
      x_sq = 0;
      y_sq = 0;
      z_sq = 0;
      xy_moment = 0;
      xz_moment = 0;
      numCorrValues = 0;
   }

  //IncrCorrelations:
   //Update the running means, variances and covariances.

   public void IncrCorrelations(double x, double y, double z)
   {
      // Running population statistics, dividing by N. After each call x_mean is the mean, x_sq the
      // variance, and xy_moment and xz_moment the covariances of all values so far. Example with x
      // = 1 then 3: the first call gives mean 1 and variance 0. The second has delta (3-1)/2 = 1,
      // variance 1*(0/2+1) = 1 and mean 2.
      int num1 = numCorrValues+1;
      x_delta = (x-x_mean)/num1;
      y_delta = (y-y_mean)/num1;
      z_delta = (z-z_mean)/num1;

      // Variance update n/(n+1)*old + n*(x-oldmean)^2/(n+1)^2. With n = 0 the result is 0 whatever
      // x is.
      x_sq = numCorrValues*(x_sq/num1+x_delta*x_delta);
      y_sq = numCorrValues*(y_sq/num1+y_delta*y_delta);
      z_sq = numCorrValues*(z_sq/num1+z_delta*z_delta);

      xy_moment = numCorrValues*(xy_moment/num1+x_delta*y_delta);
      xz_moment = numCorrValues*(xz_moment/num1+x_delta*z_delta);

      // The means move only now, after the variance and covariance updates that need the old
      // means.
      x_mean += x_delta;
      y_mean += y_delta;
      z_mean += z_delta;

      numCorrValues = num1;
   }

  //StopCorrelations:
   //Stop correlations and print the results.

   public void StopCorrelations()
   {
       // N is 0 when a run is stopped, for example by a reset, before any tick was recorded.
       if (numCorrValues == 0)
	  SendMessage.Tell("Correlation not defined, N = 0.\n");
       else
       {
	   double correlationXY, correlationXZ, x_rms, y_rms, xy_rms, xz_rms;
	   double rejectionRatio;

	   x_rms = Math.sqrt(x_sq*x_sq);
	   y_rms = Math.sqrt(y_sq*y_sq);
	   xy_rms = Math.sqrt(x_sq*y_sq);
	   xz_rms = Math.sqrt(x_sq*z_sq);
	   // Pearson correlation: the covariance over the square root of the product of the two
	   // variances. If a variable stayed constant the divisor is 0, and the double division gives
	   // NaN or an infinity, not an exception.
	   correlationXY = xy_moment/xy_rms;
	   correlationXZ = xz_moment/xz_rms;

	   // Math.log(r)*10/Math.log(10) is 10*log10(r), in decibels: a ratio of 100 gives 20 dB.
	   rejectionRatio = Math.log(x_rms/y_rms)*10.0/Math.log(10.0);
	   SendMessage.Tell("Correlations:\n"+
			    "Disturbance vs. perception =\n"+
			    "  "+JRKUtils.DoubleToString(correlationXY, 3)+" = "+JRKUtils.DoubleToString(xy_moment, 3)+
				      "/sqrt("+JRKUtils.DoubleToString(x_sq*y_sq, 3)+").\n");
	   SendMessage.Tell("Disturbance. vs. output =\n"+
			    "  "+JRKUtils.DoubleToString(correlationXZ, 3)+" = "+JRKUtils.DoubleToString(xz_moment, 3)+
				      "/sqrt("+JRKUtils.DoubleToString(x_sq*z_sq, 3)+").\n");
	   SendMessage.Tell("Rejection ratio =\n"+
			    "  "+JRKUtils.DoubleToString(rejectionRatio, 3)+" dB\n");
	   SendMessage.Tell("N = "+numCorrValues+"\n");
       }
       // A correlationStop of 0 is the "not running" mark tested by IterateBug and initialiseBug.
       correlationStop = 0;
   }

  //DOinitGeomButton:
   //If initGeomButton is pushed, do all initialisation actions.

   public boolean DOinitGeomButton(Button b)
   {
      if (b.equals(initGeomButton))
      {
	 StopAnimation(); //If it was.
	 // The bug is reset before initialiseBug, which reads the fresh arms and perceptions.
	 theBug.reinitBug();
         initialiseBug();
         oscilloscopeCanvas.clear();
	 RepaintDisplay();
	 return true;
      }
      else
	 return false;
  }

  //DOinitViewButton:
   //If initViewButton is pushed, do all view initialisation actions.

   public boolean DOinitViewButton(Button b)
   {
      if (b.equals(initViewButton))
      {
	 // setValue fires no AdjustmentEvent, so ChangeView has to be called here.
	 headingScroll.setValue(INITHEADING);
	 pitchScroll.setValue(INITPITCH);
         zoomScroll.setValue(INITZOOM);
	 ChangeView();
	 return true;
      }
      else
	 return false;
  }

  //DOclearMessagesButton:
   //Clear the message window.

   public boolean DOclearMessagesButton(Button b)
   {
      if (b.equals(clearMessagesButton))
      {
	 messageArea.setText("");
	 return true;
      }
      else
	 return false;
  }

  //DOwalkButton:
   //Move the leg pair as given by the clicked button.

   public boolean DOwalkButton(Button b)
   {
      for (int i = 0; i < Bug.numArms/2; i++)
      {
	 for (int j = 0; j < 9; j++)
	 {
	    if (b.equals(walkButton[i][j]))
	    {
	       theBug.WalkLegPair(i, j, 1.0);
	       Tickle();
	       return true;
	    }
	 }
      }
      return false;
  }

  //DOwalkProgramButton:
   //Start or stop a walking program.

   public boolean DOwalkProgramButton(Button b)
   {
      for (int i = 0; i < 6; i++)
      {
	 if (b.equals(walkProgramButton[i]))
	 {
	    walkProgram = i;
	    switch (walkProgram)
	    {
	       case RESET_ARMS: //Reset the arms - stop the program.
		  for (int j = 0; j < Bug.numArms; j++)
		     theBug.WalkLeg(j, Bug.CENTRE_LEG, 1.0);
		   // A one-off action, so walkProgram ends as STOP_WALKING and IterateBug steps no
		   // program.
		   walkProgram = STOP_WALKING;
		   break;
	       case STOP_WALKING: //Put all legs down and drop the program.
		   for (int j = 0; j < Bug.numArms; j++)
		   {
		      theBug.WalkLeg(j, Bug.LOWER_LEG, 1.0);
		   }
		  // Cleared along with walkProgram = STOP_WALKING, which keeps IterateBug from calling it.
		  theBug.currentProgram = null;
		  break;
	       case WALK_FORWARDS:
		  theBug.currentProgram = theBug.walkFwdProgram;
		  // nextStepTime is kept, so the first step comes on the first tick at or after it.
		  theBug.currentProgram.startProgram();
		  break;
	       case WALK_BACKWARDS:
		  theBug.currentProgram = theBug.walkBackProgram;
		  theBug.currentProgram.startProgram();
		  break;
	       case TURN_RIGHT:
		  theBug.currentProgram = theBug.turnRightProgram;
		  theBug.currentProgram.startProgram();
		  break;
	       case TURN_LEFT:
		  theBug.currentProgram = theBug.turnLeftProgram;
		  theBug.currentProgram.startProgram();
		  break;
	       default:
		  nextStepTime = Bug.globalTime;
		  break;
	    }
	    return true;
	 }
      }
      return false;
  }

  //DOheadingPitchScroll:
   // If it's the heading, pitch or zoom scrollbar, do view change actions.

   public boolean DOheadingPitchScroll(Scrollbar b)
   {
      //Heading, Pitch and Zoom scrollbars.
      if (b.equals(headingScroll)
       || b.equals(pitchScroll)
       || b.equals(zoomScroll))
      {
	 ChangeView();
	 return true;
      }
      else
	 return false;
  }

  //StartAnimation:
   //Start the bug animation.

   public void StartAnimation(int numIters)
   {
      // Restarts at 0, so the first redraw of a run comes after AnimationInterval ticks.
      TicksSinceDrawn = 0;
      allowAnimation = true;
      runButton.setLabel("Stop");
      animation = new AnimationThread(this, numIters);

      // Priority 3 is below Thread.NORM_PRIORITY (5), so the simulation yields to the user
      // interface thread.
      animation.setPriority(3);

      animation.start();

   }

  //StopAnimation:
   //Stop the bug animation.

   public boolean StopAnimation()
   {
      // Returns whether a run had been requested, not whether a thread was alive.
      boolean wasAnimating = allowAnimation;
      allowAnimation = false;
      if (animation != null && animation.isAlive())
      {
         animation.checkAccess();
         // A handler may have suspended the thread; resumed, it sees the stop and ends.
         animation.resume();
         RepaintDisplay();
      }
      animation = null;

      runButton.setLabel("Run");

      RestoreControlValues(false);
      return wasAnimating;
  }

  //InitFrameRate:
   //Initialise frame rate display.

   public void InitFrameRate()
   {
      // Every slot gets the current time, so the first readings measure from here.
      lastTimeIndex = 0;
      double curTime = System.currentTimeMillis();
      for (int i = 0; i < NUMTIMES; i++)
      {
	 lastTimes[i] = curTime;
      }
      frameRateLabel.setText("0.0 fr/sec");
   }

  //UpdateFrameRate:
   //Update frame rate display.

   public void UpdateFrameRate()
   {
      long newTime = System.currentTimeMillis();
      double lastTime = lastTimes[lastTimeIndex];
      // lastTimes is a ring of the last NUMTIMES frame times, so the slot about to be overwritten
      // is NUMTIMES frames old. Example: 10 frames in 500 ms give 10*1000/500 = 20 fr/sec. If the
      // clock has not moved, nothing changes, which avoids dividing by zero.
      if (newTime > lastTime)
      {
         double frameRate = NUMTIMES*1000.0/(newTime-lastTime);
	 frameRateLabel.setText(""+JRKUtils.DoubleToString(frameRate, 3)+" fr/sec");
	 //Label redraws itself due to text set change.
	 lastTimes[lastTimeIndex] = newTime;
	 lastTimeIndex = (lastTimeIndex+1)%NUMTIMES;
      }
   }

  //DisturbanceSize:
   //Return disturbing force / torque component.

   double DisturbanceSize(double t)
   {
      // A zero period would divide by zero. POKE_PERIOD_PARAM goes down to 0.0, so this case gives
      // no disturbance.
      if (pokePeriod == 0)
         return 0;
      else
      {
	 // This is the fractional part of t/pokePeriod as an angle. For t >= 0 the (int) truncation
	 // equals a floor. Example: period 15 and t = 3.75 give 0.25 of a cycle, phase PI/2 and sin 1.
	 double phase = (t/pokePeriod-(int)(t/pokePeriod))*Math.PI*2.0;
	 double x = Math.sin(phase);
	 // A zero sample is returned directly. With pokePointiness 1, Math.pow(0, 0) would give 1 and
	 // put a full-size spike at each zero crossing.
	 if (x == 0)
	    return 0;
	 else
	 {
	    // The shape is |sin|^(1-pointiness). Pointiness 0 keeps the sine, and 1 gives |x|^0 = 1, a
	    // square wave of +-1. With 0.5, 0.25 becomes 0.5. The sign is put back afterwards because
	    // pow of a negative base with a fractional exponent is NaN.
	    double r = Math.pow(Math.abs(x), 1-pokePointiness);
	    return (x > 0)? r: -r;
	 }
      }
   }

  //IterateBug:
   //Iterate the bug once.

   public void IterateBug()
   {
      // Only the chosen component of the force or torque is written, and the others keep their
      // values. pokeTime is advanced first, so the first sample is taken at delta_t, not 0.
      if (Bug.globalTime < pokeStopTime)
      {
	 pokeTime += delta_t;
         double disturbSize = DisturbanceSize(pokeTime);
	 if (doPokeForce)
	    Bug.constDisturbingForce.xyz[pokeComponent] = pokeForce*disturbSize;
	 else
	    Bug.constDisturbingTorque.xyz[pokeComponent] = pokeTorque*disturbSize;
      }

      theBug.MoveBug(delta_t);

      double x = theBug.translation.xyz[0];
      double z = theBug.translation.xyz[2];
      double distanceSq = x*x+z*z;
      double terrainSemiDiameter = theBug.terrain.semiDiameter;

      // Comparing squares avoids a square root. th has to be read before translation changes,
      // since it is the ground height under the old position.
      if (distanceSq > terrainSemiDiameter*terrainSemiDiameter)
      {
	 //Bug fell/walked/blew off terrain; put back to initial place.

	 double th = theBug.terrain.HeightAt(theBug.translation.xyz[0], theBug.translation.xyz[2]);

	 theBug.translation.xyz[0] = theBug.terrain.initialX;
         // This keeps the bug's height above the ground by shifting y by the difference in terrain
         // height. Example: ground 5 under the old spot and 2 under the start gives y - 3. Only
         // horizontal velocity is zeroed, so vertical motion carries on.
         theBug.translation.xyz[1] += theBug.terrain.HeightAt(theBug.terrain.initialX, theBug.terrain.initialZ)-th;
         theBug.translation.xyz[2] = theBug.terrain.initialZ;

         theBug.velocity.xyz[0] = 0;
         theBug.velocity.xyz[2] = 0;

         theBug.PutFeetOnGround();
      }

      if (theBug.translation.xyz[1] > MAXHEIGHT)
      {
	 //Bug went too high; clamp to the maximum height.

	 theBug.translation.xyz[1] = MAXHEIGHT;
	 // Vertical speed is zeroed too, otherwise an upward speed would take it over the limit again
	 // on the next tick.
	 theBug.velocity.xyz[1] = 0;
      }

      //Turn off poke if we've reached correct time.
      if (pokeStopTime > 0 && Bug.globalTime >= pokeStopTime)
      {
	 // A pokeStopTime of 0 means no poke is running, so this block is skipped on later ticks. Both
	 // vectors are replaced, which ends a torque poke as well as a force poke.
	 Bug.constDisturbingForce = new Coord3();
	 Bug.constDisturbingTorque = new Coord3();
	 pokeStopTime = 0;
	 SendMessage.Tell("Poke force and torque = 0\n");
      }

      //Accumulate correlation values if desired.

      if (correlationStop > 0)
	 IncrCorrelations(Bug.totalDisturbingForce.xyz[1],
	 theBug.bodyController[Bug.HEIGHT_DF].perception,
         theBug.bodyController[Bug.HEIGHT_DF].output);
      // This tick's sample is added before the stop test, so the tick that reaches correlationStop
      // is included.
      if (correlationStop > 0 && Bug.globalTime >= correlationStop)
	 StopCorrelations();

      //Start a new step if the program is on.
      if (walkProgram != STOP_WALKING && Bug.globalTime >= nextStepTime)
      {
	 // currentProgram is set for every program except RESET_ARMS and STOP_WALKING, and RESET_ARMS
	 // falls back to STOP_WALKING, so it is set whenever this runs. The next step is timed from
	 // now, not from the time that was due.
	 theBug.currentProgram.doNextStep();
	 nextStepTime = Bug.globalTime+walkInterval;
      }

      //Update display of time.
      timeLabel.setText("Time "+JRKUtils.DoubleToString(Bug.globalTime, 3));

      //Update display of total error.
      totalError = theBug.totalError();

      RestoreControlValues(false);

      UpdateFrameRate();

      TicksSinceDrawn++;
      //Draw it every AnimationInterval ticks (every tick if 0).

      oscilloscopeNewData();

      // The AnimationInterval == 0 test must come first, since int % 0 throws ArithmeticException.
      // Example: an interval of 3 draws on ticks 3, 6 and 9. Only the animation is drawn here. The
      // oscilloscope is fed every tick by oscilloscopeNewData.
      if (AnimationInterval == 0 ||
	  TicksSinceDrawn%AnimationInterval == 0)
      {
	 switch (DisplayMode)
	 {
	    case ANIMATION_DISPLAY:
	       bugCanvas.drawAgain();
	       break;
	 }
      }
  }

  //oscilloscopeNewData:
   //Generate a new data point for the oscilloscope.

   public void oscilloscopeNewData()
   {
      // A Graphics is fetched only while the oscilloscope is shown, and otherwise null is passed.
      // The points are handed over every tick either way. getGraphics makes a new context on each
      // call, which is why it is disposed at the end.
      Graphics g = (DisplayMode == OSCILLOSCOPE_DISPLAY)?
                   oscilloscopeCanvas.getGraphics():
                   null;

      oscilloscopeCanvas.stepTime(g);
      // Channels: 0 height perception, 1 height output, 2 height error, 3 vertical disturbing
      // force, 4 total error, 5 fixed at 0.
      oscilloscopeCanvas.acceptPoint(g, 0, theBug.bodyController[Bug.HEIGHT_DF].perception);
      oscilloscopeCanvas.acceptPoint(g, 1, theBug.bodyController[Bug.HEIGHT_DF].output);
      oscilloscopeCanvas.acceptPoint(g, 2, theBug.bodyController[Bug.HEIGHT_DF].error());
      oscilloscopeCanvas.acceptPoint(g, 3, Bug.totalDisturbingForce.xyz[1]);
      oscilloscopeCanvas.acceptPoint(g, 4, totalError);
      oscilloscopeCanvas.acceptPoint(g, 5, 0);

      if (g != null)
	 g.dispose();
  }

  //RepaintDisplay in display onlyMode:
   //Repaint the display, but only if it's in mode onlyMode.

   public void RepaintDisplay(int onlyMode)
   {
      // Redraws only when this display is on screen. NO_DISPLAY matches no case in RepaintDisplay
      // and draws nothing.
      if (onlyMode == DisplayMode)
	RepaintDisplay();
  }

  //RepaintDisplay:
   //Repaint the currently selected display.

   public void RepaintDisplay()
   {
      switch (DisplayMode)
      {
	 case ANIMATION_DISPLAY:
	    bugCanvas.drawAgain();
	    break;
	 case OSCILLOSCOPE_DISPLAY:
	    oscilloscopeCanvas.repaint();
	    break;
      }
  }

  //ChangeView:
   //Set up the display for the currently specified viewing direction and
   //distance.

   public void ChangeView()
   {
      double heading, pitch, effectiveViewDistance;

      // Pitch is clamped just short of vertical.
      int pitchScrollValue = -pitchScroll.getValue();
      // The pitch scrollbar runs -90 to 89, its maximum less the visible amount, so the negated
      // value runs -89 to 90. Only 90 is cut, to 89.999. That keeps cos(pitch) nonzero, so the
      // heading still sets the camera direction.
      double rawPitch = pitchScrollValue > 89.999?
                        89.999:
                        pitchScrollValue < -89.999?
                        -89.999:
                        pitchScrollValue;

      // The heading scrollbar covers 360 steps, -225 to 134. Taking 360 minus the value turns the
      // other way: the start value 45 gives 315 degrees.
      heading = (360-headingScroll.getValue())*Math.PI/180.0;
      pitch = rawPitch*Math.PI/180.0;
      // This is worked in double, so the start zoom 16 gives 60+1440*0.16 = 290.4 with nothing
      // truncated. The top reachable value, 99, gives 1485.6. The scale passed below is then
      // 300/290.4, about 1.03, or 300/1485.6, about 0.20.
      effectiveViewDistance = minViewDistance+
	                         (maxViewDistance-minViewDistance)*zoomScroll.getValue()/100;

      double ch = Math.cos(heading), sh = Math.sin(heading);
      double cp = Math.cos(pitch),   sp = Math.sin(pitch);

      // The camera sits on a sphere of radius effectiveViewDistance at (cos h cos p, sin p, -sin h
      // cos p), with y as the height axis used throughout.
      projection.initialise(new Coord3(ch*cp, sp, -sh*cp).scaleCoord3(effectiveViewDistance),
			    INITPROJECTIONSCALE*initViewDistance/effectiveViewDistance);
      theBug.terrain.imageIsValid = false;

      RepaintDisplay(ANIMATION_DISPLAY);
  }

  //SelectDisplayCard:
   //Select card cardIndex for the display.

   public void SelectDisplayCard(int cardIndex)
   {
      DisplayMode = cardIndex;
      displayPanelLayout.show(displayPanel, displayIndexString[cardIndex]);
  }

  //SelectControlCard:
   //Display the controller values etc. relevant to the wanted level.

   public void SelectControlCard(int cardIndex)
   {
      // The blank card is shown while the wanted card is rebuilt or refreshed, so a half-built
      // panel is never on screen. currentCard changes only after the swap.
      cardsPanelLayout.show(cardsPanel, panelIndexString[BLANK_INDEX]);
      // A valid card only needs its values refreshed. An invalid one is rebuilt, and
      // ReconstructCard refreshes its values at the end.
      if (ValidPanel(cardIndex))
	 RestoreControlValues(cardIndex, true); //Set checkboxes and scrolls as well.
      else
	 ReconstructCard(cardIndex); //Will set table values as well.
      cardsPanelLayout.show(cardsPanel, panelIndexString[cardIndex]);
      currentCard = cardIndex;
  }

  //DOdisplaySelectorGroup:
   //Choose a display.

   public boolean DOdisplaySelectorGroup(Checkbox b)
   {
      for (int i = 0; i < NUM_DISPLAYS; i++)
	 if (b.equals(displaySelectorBoxes[i]))
	 {
	     SelectDisplayCard(i);
	    return true;
	 }
      return false;
  }

  //DOterrainGroup:
   //Choose a terrain.

   public boolean DOterrainGroup(Checkbox b)
   {
       for (int i = 0; i < 3; i++)
	 if (b.equals(terrainCheckboxes[i]))
	 {
	     theBug.SelectTerrain(i);
             // theBug.terrain is read after SelectTerrain, so the canvas image goes to the terrain
             // just chosen.
             theBug.terrain.currentImage = bugCanvas.terrainImage;
	     Tickle();
	    return true;
	 }
      return false;
  }

  //DOcardSelectorGroup:
   //Choose and display a control panel.

   public boolean DOcardSelectorGroup(Checkbox b)
   {
      for (int i = 0; i < NUM_CARDS; i++)
      {
	 if (b.equals(cardSelectorBoxes[i]))
	 {
	     SelectControlCard(i);
	    return true;
	 }
      }
      return false;
  }

  //DOpokeButtons:
   //If it's one of the poke buttons, set up the conditions for it.

   public boolean DOpokeButtons(Button b)
   {
      for (int b1 = 0; b1 < NUM_POKE_BUTTONS; b1++)
	 if (b.equals(pokeButtons[b1]))
	 {
	    // pokeComponent uses 0 for front, 1 for up and 2 for side. Forces push along that axis and
	    // torques turn about it, so heading is about up, pitch about the side and roll about the
	    // front.
	    switch (b1)
	    {
	       case HT_BUTTON:
		  doPokeForce = true;
		  pokeComponent = 1;
		  break;
	       case FWD_BUTTON:
		  doPokeForce = true;
		  pokeComponent = 0;
		  break;
	       case RT_BUTTON:
		  doPokeForce = true;
		  pokeComponent = 2;
		  break;
	       case HDG_BUTTON:
		  doPokeForce = false;
		  pokeComponent = 1;
		  break;
	       case PCH_BUTTON:
		  doPokeForce = false;
		  pokeComponent = 2;
		  break;
	       case RL_BUTTON:
		  doPokeForce = false;
		  pokeComponent = 0;
		  break;
	    }
	    // The poke lasts pokeInterval from now. pokeTime restarts at 0 so the waveform begins at
	    // phase 0.
	    pokeStopTime = Bug.globalTime+pokeInterval;
	    pokeTime = 0.0;
	    SendMessage.Tell((doPokeForce? "Poke force(": "Poke torque(")+pokeComponent+") = "+
			     JRKUtils.DoubleToString(doPokeForce? pokeForce: pokeTorque, 3)+
			     ", pointiness = "+JRKUtils.DoubleToString(pokePointiness, 3)+
		             "\n");
	    return true;
	 }
      return false;
  }

  //DOforceCheckbox:
   //If it's the force display checkbox, update the display to show or hide
   //forces as wanted.

   public boolean DOforceCheckbox(Checkbox b)
   {
      if (b.equals(forceCheckbox))
      {
	 showForces = forceCheckbox.getState();
	 RepaintDisplay(ANIMATION_DISPLAY);
	 return true;
      }
      else
	 return false;
  }

  //DOcontrolEnable:
   //If it's the control enable checkbox, enable or disable the wanted control
   //loop.

   public boolean DOcontrolEnable(Checkbox b)
   {
      for (int i = 0; i < 6; i++)
      {
	  if (b.equals(enabled2Checkbox[i]))
	  {
	      theBug.bodyController[i].enable(enabled2Checkbox[i].getState());
	      Tickle();
	      return true;
	  }
      }

      for (int i = 0; i < Bug.numArms; i++)
      {
	 for (int j = 0; j < 3; j++)
	 {
	     if (b.equals(enabled1Checkbox[i][j]))
	     {
		 theBug.armJointVelController[i][j].enable(enabled1Checkbox[i][j].getState());
		 Tickle();
		 return true;
	     }
	 }
      }

      for (int i = 0; i < Bug.numArms; i++)
      {
	 if (b.equals(armAliveCheckbox[i]))
	 {
	    theBug.arms[i].alive = armAliveCheckbox[i].getState();
	    Tickle();
	    return true;
	 }
	 if (b.equals(armGroundedCheckbox[i]))
	 {
	     // Ticking puts the foot in contact through the bug. Unticking breaks contact.
	     if (armGroundedCheckbox[i].getState())
		theBug.MakeFootContact(i);
	     else
		theBug.arms[i].LoseContact();
	     Tickle();
	    return true;
	 }
      }

      for (int i = 0; i < Bug.numArms; i++)
	 for (int j = 0; j < 2; j++)
	    if (b.equals(footEnabledCheckbox[i][j]))
	    {
	       boolean enabled = footEnabledCheckbox[i][j].getState();
	       theBug.footController[i][j].enable(enabled);
	       Tickle();
	       return true;
	    }

      return false;
  }

  //BracketString:
   //Return the contents of the given string with brackets added if
   //enable==false.

   public static String BracketString(boolean enable, String s)
   {
       // Used on value labels so that a disabled loop reads "(0.50)" rather than "0.50".
       return (enable)?
	    s:
	    "("+s+")";
   }

  //Tickle:
   //Redraw the bug, update the panels.

   public void Tickle()
   {
      // While running, the animation thread updates controls and redraws every tick, so this acts
      // only when stopped.
      if (!HaveAnimation())
      {
	 theBug.UpdateControl();
	 RestoreControlValues(false);
	 RepaintDisplay(ANIMATION_DISPLAY);
      }
  }

  //UpdateArmCheckboxes:
   //Make the arm-checkboxes agree with the state of the bug arms.

   public void UpdateArmCheckboxes()
   {
      for (int i = 0; i < Bug.numArms; i++)
      {
	 armGroundedCheckbox[i].setState(theBug.arms[i].groundContact);
      }
  }

  //DOcontrolScroll:
   //Adjust the controller parameters according to scroll value. References
   //are set with c.acceptReference(r).

   public boolean DOcontrolScroll(Scrollbar b)
   {
      //Reference values for all controllers.

      for (int i = 0; i < 6; i++)
      {
	 if (b.equals(reference2Scroll[i]))
	 {
	     double r = JRKUtils.ScaleIntToDouble(reference2Scroll[i].getValue(), reference2imax[i], reference2dmin[i], reference2dmax[i]);
	     Controller c = theBug.bodyController[i];
	     c.acceptReference(r);
	     // The value is shown in parentheses while the loop is disabled, for example "(1.25)".
	     reference2Label[i].setText(BracketString(c.enabled, JRKUtils.DoubleToString(r, 2)));
	     Tickle();
	    return true;
	 }
      }

      for (int i = 0; i < Bug.numArms; i++)
      {
	 for (int j = 0; j < 3; j++)
	 {
	    if (b.equals(reference1Scroll[i][j]))
	    {
		double r = JRKUtils.ScaleIntToDouble(reference1Scroll[i][j].getValue(), reference1imax[j], reference1dmin[j], reference1dmax[j]);
		Controller c = theBug.armJointVelController[i][j];
		c.acceptReference(r);
		reference1Label[i][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(r, 2)));
		Tickle();
	       return true;
	   }
	 }
      }

      //Control parameter values

      for (int i = 0; i < 6; i++)
      {
	 for (int j = 0; j < 4; j++)
	 {
	    if (b.equals(controlParamScroll[i][j]))
	    {
	       // Each of the 6 x 4 scrollbars sets one gain of one body loop. The cast requires every
	       // body controller to be a PIDController, or it throws ClassCastException.
	       double r = JRKUtils.ScaleIntToDouble(controlParamScroll[i][j].getValue(), controlParamimax[j], controlParamdmin[j], controlParamdmax[j]);
	       Controller c = theBug.bodyController[i];
	       ((PIDController) c).controlParams[j] = r;
	       controlParamLabel[i][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(r, 2)));
	       Tickle();
	       return true;
	    }
	 }
      }

      for (int i = 0; i < 2; i++)
      {
	 Scrollbar[] fCPSs = footControlParamScroll[i];
	 for (int k = 0; k < 4; k++)
	 {
	    Scrollbar fCPS = fCPSs[k];
	    if (b.equals(fCPS))
	    {
	       double r = JRKUtils.ScaleIntToDouble(fCPS.getValue(), footControlParamimax[k], footControlParamdmin[k], footControlParamdmax[k]);
	       footControlParamLabel[i][k].setText(JRKUtils.DoubleToString(r, 2));
	       // One scrollbar per foot group i and gain k sets that gain on group i of every arm's
	       // foot controller.
	       for (int j = 0; j < Bug.numArms; j++)
		  ((PIDController) theBug.footController[j][i]).controlParams[k] = r;
	       Tickle();
	       return true;
	    }
	 }
      }

      for (int i = 0; i < NUM_PARAMETERS; i++)
      {
	 if (b.equals(parameterScroll[i]))
         {
	     int ivalue = parameterScroll[i].getValue();
             double r = JRKUtils.ScaleIntToDouble(ivalue, parameterimax[i], parameterdmin[i], parameterdmax[i]);
	     // Frames/redraw is the raw scrollbar position, shown and stored unscaled, so it runs 0 to
	     // 90 ticks. SetParamIntIndicator writes it back the same way.
	     parameterLabel[i].setText((i==ANIM_REDRAW_PARAM)?
                        ""+ivalue:
                        JRKUtils.DoubleToString(r, 3));

	    switch (i)
	    {
	       default:
		 break;
	       // PROP_PARAM to LEAK_PARAM are 0 to 3 and are used directly as controlParams indices,
	       // in controlParamNames order. Renumbering them would set the wrong gain. Each sets that
	       // gain on every arm joint controller at once.
	       case PROP_PARAM: case DIFF_PARAM:
	       case INT_PARAM: case LEAK_PARAM:
		 for (int k = 0; k < Bug.numArms; k++)
		 {
		    Controller[] cs = theBug.armJointVelController[k];
		    for (int j = 0; j < 3; j++)
		       ((PIDController) cs[j]).controlParams[i] = r;
		 }
		 Tickle();
		 break;
	       case MASS_PARAM:
		 theBug.mass = r;
		 Tickle();
		 break;
	       case DIST_PARAM:
		 Bug.disturbForceScale = r;
	         Tickle();
		 break;
	       case ANGDIST_PARAM:
		 Bug.disturbTorqueScale = r;
	         Tickle();
		 break;
	       case DISTLEAK_PARAM:
		 Bug.disturbLeakage = r;
		 break;
	       case ANIM_DELTA_PARAM:
		 delta_t = r;
		 break;
	       case ANIM_REDRAW_PARAM:
		 AnimationInterval = ivalue;
		 break;
	       case CORR_PARAM:
		 correlationInterval = r;
		 break;
	       case POKE_FORCE_PARAM:
		 pokeForce = r;
		 break;
	       case POKE_TORQUE_PARAM:
		 pokeTorque = r;
		 break;
	       case POKE_PERIOD_PARAM:
		 pokePeriod = r;
		 break;
	       case POKE_INT_PARAM:
		 pokeInterval = r;
		 break;
	       case POKE_POINT_PARAM:
		 pokePointiness = r;
		 break;
	       case WALK_TIME_PARAM:
		 walkInterval = r;
		 break;
	       case GOAL_X_PARAM:
		 theBug.landmark.xyz[0] = r;
	         Tickle();
		 break;
	       case GOAL_Z_PARAM:
		 theBug.landmark.xyz[2] = r;
	         Tickle();
		 break;
           }
	    return true;
         }
      }

      return false;
  }

  //AddEmptyLabels:
   //Add numLabels blank labels to panel p.

   void AddEmptyLabels(Panel p, int numLabels)
   {
      // Zero or negative counts add nothing. Callers pass DELTA_BODYDF_ARMS or its negation, and
      // only the positive one pads.
      if (numLabels > 0)
      {
	 for (int i = 0; i < numLabels; i++)
	   p.add(new Label(""));
      }
  }

  //ReconstructCard:
   //Rebuild the given card, mark it valid and the cards depending on it
   //invalid, and empty every card that is invalid. Each parameter panel
   //contains different sets of items:

   //Index                    Panel Contents
   //------------------------ -----------------------------------------------------------------------------------------------
   //TOP_INDEX                perceptions, references, errors, outputs, and enable/disable switches for each body variable
   //SHP_INDEX                as above but for shoulder pitch variables
   //ELB_INDEX                as above but for elbow variables
   //SHY_INDEX                as above but for shoulder yaw variables
   //LIN_INDEX                linkage information
   //{PER,REF,ERR,OUT}_INDEX  perceptions, references, errors or outputs (respectively) for the main groups of variables
   //TOPPAR_INDEX             control parameters of the body controllers
   //PAR_INDEX                parameter scrollbars
   //SWITCH_INDEX             switches: alive, grounded
   //FEET_INDEX               perception/output for each foot controller
   //FEET_PARAM_INDEX         control parameters of the foot controllers
   //WALK_INDEX               walking buttons and programs
   //TERRAIN_INDEX            terrain selection
   //BLANK_INDEX              an unused panel so there will be a valid one to display during preparation of the others

   //Called when the card is not valid.

   public void ReconstructCard(int cardIndex)
   {
      // Rebuilding this card takes shared components away from the cards in
      // PANEL_CONNECTIONS[cardIndex]. Their valid bits are cleared first, so SelectControlCard
      // rebuilds them before they are shown again.
      Panel p = cardsPanels[cardIndex];

      //Declare cardIndex valid and all dependent panels invalid.
      validPanels &= ~PANEL_CONNECTIONS[cardIndex];
      // Set only after the dependents are cleared.
      validPanels |= 1<<cardIndex;

      // Emptied first so a rebuild does not append a second set of rows.
      p.removeAll();

      // Every card now marked invalid is emptied, so none keeps a layout whose components have
      // moved elsewhere. The loop stops at NUM_CARDS, so the blank card is never touched. At
      // start-up validPanels is 0, so the first rebuild empties every other card.
      for (int i = 0; i < NUM_CARDS; i++)
      {
	 if (!ValidPanel(i)) cardsPanels[i].removeAll();
      }

      switch (cardIndex)
      {
	 case TOP_INDEX:
	    p.add(new Label(panelNames[cardIndex], Label.CENTER));
	    for (int j = 0; j < 4; j++)
	      p.add(new Label(cardColumnNames[j], Label.CENTER));
	    p.add(new Label(cardColumnNames[4], Label.LEFT));

	    for (int j = 0; j < 6; j++)
	    {
	       p.add(new Label(upperNames[j], Label.CENTER));
	       p.add(perception2Label[j]);
	       p.add(reference2Panel[j]);
	       p.add(error2Label[j]);
	       p.add(output2Label[j]);
	       p.add(enabled2Checkbox[j]);
	    }
	    break;

	 case SHP_INDEX:
	 case ELB_INDEX:
	 case SHY_INDEX:
	    p.add(new Label(panelNames[cardIndex], Label.CENTER));
	    for (int j = 0; j < NUM_COLUMNS-1; j++)
	      p.add(new Label(cardColumnNames[j], Label.CENTER));
	    p.add(new Label(cardColumnNames[NUM_COLUMNS-1], Label.LEFT));

	    // cardIndex-1 relies on SHP, ELB and SHY being 1, 2 and 3, matching jointNames and the
	    // joint index of the arm tables.
	    for (int j = 0; j < Bug.numArms; j++)
	    {
	       p.add(new Label(ArmName(j), Label.CENTER));
	       p.add(perception1Label[j][cardIndex-1]);
	       p.add(reference1Panel[j][cardIndex-1]);
	       p.add(error1Label[j][cardIndex-1]);
	       p.add(output1Label[j][cardIndex-1]);
	       p.add(enabled1Checkbox[j][cardIndex-1]);
	    }
	    break;

	 case LIN_INDEX:
	    p.add(new Label(panelNames[cardIndex], Label.CENTER));
	    for (int j = 0; j < 6; j++)
	      p.add(new Label(upperNames[j], Label.CENTER));
	    for (int i = 0; i < Bug.numArms; i++)
	    {
	       p.add(new Label(ArmName(i), Label.CENTER));
	       for (int j = 0; j < 6; j++)
		 p.add(linkageLabel[i][j]);
	    }
	    break;

	 case PER_INDEX:
	 case REF_INDEX:
	 case ERR_INDEX:
	 case OUT_INDEX:
	    p.add(new Label(panelNames[cardIndex], Label.CENTER));
	    for (int j = 0; j < 6; j++)
	      p.add(new Label(upperNames[j], Label.CENTER));
	    // The grid has MAX_BODYDF_ARMS+1 columns. With more than 6 arms, -DELTA_BODYDF_ARMS blanks
	    // pad this header, and the following blank wraps to become the first cell of the next row.
	    // Example with 8 arms and 9 columns: the header is name, 6 names and 2 blanks. The body
	    // row is a blank, 6 values and 2 blanks. The arm row is a blank and 8 names.
	    AddEmptyLabels(p, -DELTA_BODYDF_ARMS);
	    p.add(new Label("")); //Aligns body and arm columns to match.
	    for (int j = 0; j < 6; j++)
	    {
	       switch (cardIndex)
	       {
		  case PER_INDEX: p.add(perception2Label[j]); break;
		  case REF_INDEX: p.add(reference2Panel[j]); break;
		  case ERR_INDEX: p.add(error2Label[j]); break;
		  case OUT_INDEX: p.add(output2Label[j]); break;
               }
	    }
	    AddEmptyLabels(p, -DELTA_BODYDF_ARMS);
	    p.add(new Label("")); //Aligns body and arm columns to match.
	    for (int i = 0; i < Bug.numArms; i++)
	    {
	       p.add(new Label(ArmName(i), Label.CENTER));
	    }
	    // With fewer than 6 arms, DELTA_BODYDF_ARMS blanks pad the arm-name row and each joint row
	    // out to the 6 body columns. Example with 4 arms: a blank, 4 names and 2 blanks.
	    AddEmptyLabels(p, DELTA_BODYDF_ARMS);
	    for (int j = 0; j < 3; j++)
	    {
	       p.add(new Label(jointNames[j], Label.CENTER));
	       for (int i = 0; i < Bug.numArms; i++)
	       {
		  switch (cardIndex)
		  {
		     case PER_INDEX: p. add(perception1Label[i][j]); break;
	             case REF_INDEX: p.add(reference1Panel[i][j]); break;
		     case ERR_INDEX: p.add(error1Label[i][j]); break;
		     case OUT_INDEX: p.add(output1Label[i][j]); break;
	          }
	       }
	       AddEmptyLabels(p, DELTA_BODYDF_ARMS);
	    }
	    break;

	 case TOPPAR_INDEX:
	    p.add(new Label(panelNames[cardIndex], Label.CENTER));
	    for (int i = 0; i < 4; i++)
	       p.add(new Label(controlParamNames[i], Label.CENTER));
	    for (int j = 0; j < 6; j++)
	    {
	       p.add(new Label(upperNames[j], Label.CENTER));
	       for (int j1 = 0; j1 < 4; j1++)
	       {
		  // New holder panels on each rebuild. Adding the shared label and scrollbar takes them
		  // from the old holder.
		  Panel p1 = new Panel();
		  upperParamPanel[j][j1] = p1;
		  GridBagLayout gridBag = new GridBagLayout();
		  GridBagConstraints c = new GridBagConstraints();
		  c.fill = GridBagConstraints.BOTH;
		  p1.setLayout(gridBag);
		  AddToGrid(p1, controlParamLabel[j][j1], gridBag, c, 1, 1, 1, 1, 0, 1);
		  AddToGrid(p1, controlParamScroll[j][j1], gridBag, c, 2, 1, 1, 1, 1, 1);
		  p.add(p1);
	       }
	    }
	    break;

	 // Three items per parameter in 9 columns gives three parameters to a row: 19 parameters fill
	 // 7 rows, the last holding one.
	 case PAR_INDEX: //The parameter panel.
	    for (int i = 0; i < NUM_PARAMETERS; i++)
	    {
	       p.add(parameterName[i]);
	       p.add(parameterLabel[i]);
	       p.add(parameterScroll[i]);
	    }
	    break;

	 case SWITCH_INDEX:
	    p.add(new Label(panelNames[cardIndex], Label.LEFT));
	    p.add(new Label("Alive", Label.LEFT));
	    p.add(new Label("Grounded", Label.LEFT));
	    for (int i = 0; i < Bug.numArms; i++)
	    {
	       p.add(new Label(ArmName(i), Label.LEFT));
	       p.add(armAliveCheckbox[i]);
	       p.add(armGroundedCheckbox[i]);
	    }
            break;

	 case FEET_INDEX:
	    p.add(new Label(panelNames[cardIndex], Label.CENTER));
	    for (int i = 0; i < 2; i++)
	    {
	       p.add(new Label((i == 0)? "Trans. perc.": "Longit. perc.", Label.CENTER));
	       p.add(new Label((i == 0)? "Trans. output": "Longit. output", Label.CENTER));
	       p.add(new Label("Enabled", Label.LEFT));
	    }
	    for (int k = 0; k < Bug.numArms; k++)
	    {
	       p.add(new Label(ArmName(k), Label.CENTER));
	       for (int j = 0; j < 2; j++)
	       {
		  for (int i = 0; i < Bug.numArms; i++)
		     p.add(footPerceptionLabel[k][j]);
		  for (int i = 0; i < Bug.numArms; i++)
		     p.add(footOutputLabel[k][j]);
		  for (int i = 0; i < Bug.numArms; i++)
		     p.add(footEnabledCheckbox[k][j]);
	       }
	    }
	    break;

	 case FEET_PARAM_INDEX:
	    p.add(new Label(panelNames[cardIndex], Label.CENTER));
	    for (int i = 0; i < 4; i++)
	       p.add(new Label(controlParamNames[i], Label.CENTER));
	    for (int j = 0; j < 2; j++)
	    {
	       p.add(new Label(dfNames[j], Label.CENTER));
	       for (int j1 = 0; j1 < 4; j1++)
	       {
		  Panel p1 = new Panel();
		  footParamPanel[j][j1] = p1;
		  GridBagLayout gridBag = new GridBagLayout();
		  GridBagConstraints c = new GridBagConstraints();
		  c.fill = GridBagConstraints.BOTH;
		  p1.setLayout(gridBag);
		  AddToGrid(p1, footControlParamLabel[j][j1], gridBag, c, 1, 1, 1, 1, 0, 1);
		  AddToGrid(p1, footControlParamScroll[j][j1], gridBag, c, 2, 1, 1, 1, 1, 1);
		  p.add(p1);
	       }
	    }
	    break;

	 case WALK_INDEX:
	    p.add(new Label(panelNames[cardIndex], Label.CENTER));
	    final int halfArms = Bug.numArms/2;
	    for (int k = 0; k < 9; k++)
	       p.add(new Label(walkActionNames[k], Label.CENTER));
	    for (int k = 0; k < halfArms; k++)
	    {
	       // With a single leg pair the only row is labelled Front, because that test comes first.
	       // Each row is a label plus the 9 actions, matching the 10 columns. The 6 program
	       // buttons make one last row, leaving 4 cells empty.
	       p.add(new Label((k == 0)? "Front":
			       (k == halfArms-1)? "Rear": " ",
			       Label.CENTER));
	       for (int j = 0; j < 9; j++)
	       {
		  p.add(walkButton[k][j]);
	       }
           }
	    for (int k = 0; k < 6; k++)
	       p.add(walkProgramButton[k]);
	    break;

	 case TERRAIN_INDEX:
	    p.add(new Label(panelNames[cardIndex], Label.LEFT));
	    for (int i = 0; i < 3; i++)
	      p.add(terrainCheckboxes[i]);
	    break;

	 default:
	    break;
      }
      RestoreControlValues(cardIndex, true);
  }

  //ValidPanel:
   //Return whether the given table is valid.

   public boolean ValidPanel(int cardIndex)
   {
       // Example: a validPanels of 1<<10 makes only PAR_INDEX valid.
       return ((validPanels >> cardIndex)&1) != 0;
  }

  //RestoreControlValues:
   //Redisplay the scroll values etc.

   public void RestoreControlValues(boolean includeUserSettable)
   {
      // While currentCard is -1 this falls to the default case, which only updates the total error
      // label.
      RestoreControlValues(currentCard, includeUserSettable);
  }

  //RestoreControlValues in tab tableIndex:
   //Redisplay the scroll values etc for the given tab.

   public void RestoreControlValues(int cardIndex, boolean includeUserSettable)
   {
      errorLabel.setText("Tot. err. "+JRKUtils.DoubleToString(totalError, 2));
      switch (cardIndex)
      {
	 case TOP_INDEX: //Top body control levels.

	    //Display the controller values.

	    {
	       Controller[] cs = theBug.bodyController;

	       for (int i = 0; i < 6; i++)
	       {
		  Controller c = cs[i];
		  perception2Label[i].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.perception, 2)));
		  // With includeUserSettable false, references and their scrollbars are left alone, so a
		  // refresh during a run does not rewrite them.
		  if (includeUserSettable)
		  {
		      reference2Label[i].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.reference, 2)));
		      // Scrollbar.setValue fires no AdjustmentEvent, so this does not feed back into
		      // DOcontrolScroll.
		      reference2Scroll[i].setValue(JRKUtils.ScaleDoubleToInt(c.reference, reference2dmin[i], reference2dmax[i], reference2imax[i]));
		  }
		  error2Label[i].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.reference-c.perception, 2)));
		  output2Label[i].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.output, 2)));
	       }
	    }
	    break;

	 case SHP_INDEX: case ELB_INDEX: case SHY_INDEX: //Arm control levels.
	    {
	       // The same SHP, ELB and SHY to 0, 1, 2 joint mapping as in ReconstructCard.
	       final int j = cardIndex-1;
	       for (int i = 0; i < Bug.numArms; i++)
	       {
		  Controller[] cs = theBug.armJointVelController[i];
		  Controller c = cs[j];
		  perception1Label[i][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.perception, 2)));
		  if (includeUserSettable)
		  {
		      reference1Label[i][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.reference, 2)));
		      reference1Scroll[i][j].setValue(JRKUtils.ScaleDoubleToInt(c.reference, reference1dmin[j], reference1dmax[j], reference1imax[j]));
		  }
		  error1Label[i][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.reference-c.perception, 2)));
		  output1Label[i][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.output, 2)));
	       }
	    }
	    break;

	 case LIN_INDEX: //Linkage level.

	    {
	       Controller[] cs = theBug.bodyController;
	       for (int i = 0; i < 6; i++)
	       {
		  double[][][] owts = Bug.outputCoefficients;
		  boolean enabled = cs[i].enabled;
		  for (int j = 0; j < Bug.numArms; j++)
		  {
		     StringBuffer buf = new StringBuffer(3);
		     for (int k = 0; k < 3; k++)
		     {
			// Indexed outputCoefficients[arm][joint][body dof]. Each label has three characters,
			// one per joint: '-' for negative, '+' for positive, 'o' otherwise, for example "+o-".
			// A NaN fails both tests and also shows 'o'.
			final double o = owts[j][k][i];
			final char c =  o < 0?
			      '-':
			     (o > 0?
			      '+':
			      'o');
			buf.insert(buf.length(), c);

		     }
		     linkageLabel[j][i].setText(BracketString(enabled, buf.toString()));
		  }
	       }
	    }
	    break;

	 case PER_INDEX: //Perceptions, body:

	    {
	       Controller[] cs = theBug.bodyController;
	       for (int i = 0; i < 6; i++)
	       {
		  Controller c = cs[i];
		  perception2Label[i].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.perception, 2)));
	       }
	    }

	    //Perceptions, arms:

	    {
	       for (int i = 0; i < Bug.numArms; i++)
	       {
		  Controller[] cs = theBug.armJointVelController[i];
		  for (int j = 0; j < 3; j++)
		  {
		     Controller c = cs[j];
		     perception1Label[i][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.perception, 2)));
		  }
	       }
	    }
	    break;

	 case REF_INDEX: //References, body:

	    if (includeUserSettable)
	    {
	       //Top-level body control level references.

	       Controller[] cs = theBug.bodyController;
	       for (int i = 0; i < 6; i++)
	       {
		  Controller c = cs[i];
		  reference2Label[i].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.reference, 2)));
		  reference2Scroll[i].setValue(JRKUtils.ScaleDoubleToInt(c.reference, reference2dmin[i], reference2dmax[i], reference2imax[i]));
	       }
	    }

	    //References, arms:

	    if (includeUserSettable)
	    {
	       for (int i = 0; i < Bug.numArms; i++)
	       {
		  Controller[] cs = theBug.armJointVelController[i];
		  for (int j = 0; j < 3; j++)
		  {
		     Controller c = cs[j];
		     reference1Label[i][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.reference, 2)));
		     reference1Scroll[i][j].setValue(JRKUtils.ScaleDoubleToInt(c.reference, reference1dmin[j], reference1dmax[j], reference1imax[j]));
		  }
	       }
	    }
	    break;

	 case ERR_INDEX: //Errors, body:

	    {
	       //Top-level body control level errors.
	       Controller[] cs = theBug.bodyController;
	       for (int i = 0; i < 6; i++)
	       {
		  Controller c = cs[i];
		  error2Label[i].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.error(), 2)));
	       }
	    }

	    //Errors, arms:

	    {
	       for (int i = 0; i < Bug.numArms; i++)
	       {
		  Controller[] cs = theBug.armJointVelController[i];
		  for (int j = 0; j < 3; j++)
		  {
		     Controller c = cs[j];
		     error1Label[i][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.error(), 2)));
		  }
	       }
	    }
	    break;

	 case OUT_INDEX: //outputs:

	    {
	       //Top-level body control level outputs.
	       Controller[] cs = theBug.bodyController;
	       for (int i = 0; i < 6; i++)
	       {
		  Controller c = cs[i];
		  output2Label[i].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.output, 2)));
	       }
	    }

	    //Outputs, arms:

	    {
	       for (int i = 0; i < Bug.numArms; i++)
	       {
		  Controller[] cs = theBug.armJointVelController[i];
		  for (int j = 0; j < 3; j++)
		  {
		     Controller c = cs[j];
		     output1Label[i][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.output, 2)));
		  }
	       }
	    }
	    break;

	 case TOPPAR_INDEX: //PID values.

	    if (includeUserSettable)
	    {
	       //Top-level body control level parameters.
	       Controller[] cs = theBug.bodyController;
	       for (int i = 0; i < 6; i++)
	       {
		  PIDController c = (PIDController)cs[i];
		  for (int j = 0; j < 4; j++)
		  {
		     double value = c.controlParams[j];
		     controlParamLabel[i][j].setText(JRKUtils.DoubleToString(value, 2));
		     controlParamScroll[i][j].setValue(JRKUtils.ScaleDoubleToInt(value, controlParamdmin[j], controlParamdmax[j], controlParamimax[j]));
		   }
	       }
	    }
	    break;

	 case PAR_INDEX:

	    if (includeUserSettable)
	    {
	       // The arm gains are read from arm 0, joint 0, since the PAR scrollbars set every joint
	       // of every arm alike.
	       PIDController c = (PIDController) theBug.armJointVelController[0][0];
	       //Just take values from the first arm:
	       SetParamIndicator(PROP_PARAM, c.controlParams[PROP_PARAM]);
	       SetParamIndicator(DIFF_PARAM, c.controlParams[DIFF_PARAM]);
	       SetParamIndicator(INT_PARAM, c.controlParams[INT_PARAM]);
	       SetParamIndicator(LEAK_PARAM, c.controlParams[LEAK_PARAM]);
	       SetParamIndicator(MASS_PARAM, theBug.mass);
	       SetParamIndicator(DIST_PARAM, Bug.disturbForceScale);
	       SetParamIndicator(ANGDIST_PARAM, Bug.disturbTorqueScale);
	       SetParamIndicator(DISTLEAK_PARAM, Bug.disturbLeakage);
	       SetParamIndicator(ANIM_DELTA_PARAM, delta_t);
	       SetParamIntIndicator(ANIM_REDRAW_PARAM, AnimationInterval);
	       SetParamIndicator(CORR_PARAM, correlationInterval);
	       SetParamIndicator(POKE_FORCE_PARAM, pokeForce);
	       SetParamIndicator(POKE_TORQUE_PARAM, pokeTorque);
	       SetParamIndicator(POKE_PERIOD_PARAM, pokePeriod);
	       SetParamIndicator(POKE_INT_PARAM, pokeInterval);
	       SetParamIndicator(POKE_POINT_PARAM, pokePointiness);
	       SetParamIndicator(WALK_TIME_PARAM, walkInterval);
	    }
	    break;

	 case FEET_INDEX:
	    for (int k = 0; k < Bug.numArms; k++)
	    {
	       Controller[] cs = theBug.footController[k];
	       for (int j = 0; j < 2; j++)
	       {
		  Controller c = cs[j];
		  footPerceptionLabel[k][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.perception, 2)));
		  footOutputLabel[k][j].setText(BracketString(c.enabled, JRKUtils.DoubleToString(c.output, 2)));
	       }
	    }
            break;

	 case FEET_PARAM_INDEX:
	    if (includeUserSettable)
	    {
	       for (int j = 0; j < 2; j++)
	       {
		  // Only arm 0 is read. The scroll handler sets all arms alike, so arm 0 stands for them
		  // all.
		  PIDController c = (PIDController)theBug.footController[0][j]; //Values from the first arm.
		  for (int j1 = 0; j1 < 4; j1++)
		  {
		     double value = c.controlParams[j1];
		     footControlParamLabel[j][j1].setText(JRKUtils.DoubleToString(value, 2));
		     footControlParamScroll[j][j1].setValue(JRKUtils.ScaleDoubleToInt(value, footControlParamdmin[j1], footControlParamdmax[j1], footControlParamimax[j1]));
		  }
	       }
	    }
	    break;

	 default:
            break;
      }
  }

  //SetParamIndicator:
   //Change the label to display the new value, and adjust the scroll bar
   //position to match.

   public void SetParamIndicator(int whichParam, double value)
   {
      parameterLabel[whichParam].setText(JRKUtils.DoubleToString(value, 3));
      parameterScroll[whichParam].setValue(JRKUtils.ScaleDoubleToInt(value, parameterdmin[whichParam], parameterdmax[whichParam], parameterimax[whichParam]));
   }

  //SetParamIntIndicator:
   //Show an integer parameter value and set its scroll bar to it directly.

   public void SetParamIntIndicator(int whichParam, int value)
   {
      parameterLabel[whichParam].setText(""+value);
      parameterScroll[whichParam].setValue(value);
  }

  //DebugMessage: allowDebugMessages must be true to get any message.
   //Display a message in the message area.

   public static void DebugMessage(String s)
   {
      if (allowDebugMessages)
	 SendMessage.Tell(s);
  }

  //allowDebugMessages:
   static boolean allowDebugMessages = false;

  //allowAnimation:
   //If allowed, the animation is running.

   static boolean allowAnimation = false;

  //Size of animation time step, in seconds.

   static double delta_t = 0.005;

  //showForces:
   //Whether to show force arrows.

   static boolean showForces = true;

  //animation: animation thread.

  static AnimationThread animation;

  //doPokeForce: if true, poke with force,
   //if false, with torque.

   static boolean doPokeForce = true;

  //pokeComponent: we poke with a force/torque in this direction. 0 means
   //front, 1 means up and 2 means to the side.

   static int pokeComponent = 0;

  //pokeTime: time since the current poke started.

   static double pokeTime = 0;

  //pokeStopTime:
   //Time at which to stop poking.

   static double pokeStopTime = 0;

  //pokeInterval:
   //The length of time for which to apply a poke.

   static double pokeInterval = 15.0;

  //pokePeriod:
   //The period of the fluctuation of the poke. Each cycle consists of a
   //positive half period followed by a negative one.

   static double pokePeriod = pokeInterval;

  //pokeForce:
   //Size of poke disturbing force.

   static double pokeForce = -5;

  //pokeTorque:
   //Size of poke disturbing torque.

   static double pokeTorque = 100;

  //pokePointiness:
   //Shape of the poke waveform: |sin|^(1-pokePointiness), so 0 gives a sine
   //wave.

   static double pokePointiness = 0.0;

  //Correlation measurement interval, start and stop times.

   static double correlationInterval = 6.0;
   static double correlationStart = 0.0;
   /**
    * A value above 0 means a correlation run is in progress.
    */
   static double correlationStop = 0.0;

  /**
   * Kept by IncrCorrelations. x is the vertical disturbing force, y the height perception and z
   * the height output. The _sq fields hold variances and the _moment fields covariances with x.
   */
  double x_mean = 0, y_mean = 0, z_mean = 0;
  double x_delta = 0, y_delta = 0, z_delta = 0;
  double x_sq = 0, y_sq = 0, z_sq = 0;
  double xy_moment = 0, xz_moment = 0;
  int numCorrValues = 0;

  //Walking program.

  //walkProgram:
   //Which walking program we're running, if any.

  final static int NUM_WALK_PROGRAMS = 6;
  /**
   * Each value equals the button's index in walkProgramNames, because DOwalkProgramButton stores
   * the button index straight into walkProgram.
   */
  final static int RESET_ARMS = 0;
  final static int STOP_WALKING = 1;
  final static int WALK_FORWARDS = 2;
  final static int WALK_BACKWARDS = 3;
  final static int TURN_RIGHT = 4;
  final static int TURN_LEFT = 5;
  int walkProgram = STOP_WALKING;

  //walkInterval:
   //How many seconds between each step the walking program takes.

   static double walkInterval = 0.1;

  //lastWalkedLeg:
   //The last leg that stepped.

   int lastWalkedLeg = 0;

  //nextStepTime:
   //Time of the next step.

   double nextStepTime = 0;

}
