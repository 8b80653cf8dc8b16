/*
 * Runs the game's MIDlet lifecycle and its screen flow, and keeps options and a saved game in the
 * record store "s.dat". startApp reads the JAD properties, then initGame loads the language data,
 * builds the commands and canvases, prepares the store and starts the loader. When initOrShowError
 * receives code 0 it builds the game core and sound, then clears loading so shutdownWait can show
 * the main menu. After that, applyState turns a state number into a list, a text screen or the
 * gameplay screen. commandAction reads screenState, previousState and the current selection to
 * pick the next state, and the static option flags are shared with the sound manager and the game
 * core.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.StorageUtil;
import unnamed.SplashCanvas;
import unnamed.PendingScreen;
import unnamed.Hud;
import unnamed.LevelSetup;
import unnamed.OptionMenuCanvas;
import unnamed.Crosshair;
import unnamed.SoundManager;
import unnamed.Constants;
import unnamed.GameScreen;

/**
 * Screen flow is tracked with the integer screenState, and previousState records where Back should
 * lead; many states set previousState to a fixed target instead of the screen they came from.
 */
public final class GameMIDletSMITH
  extends MIDlet
  implements CommandListener, Runnable
{
  public static Display display;
  public static Hud imageLoader;
  public static SoundManager soundManager;
  private PendingScreen pendingScreen;
  public OptionMenuCanvas mainCanvas;
  public boolean skipIntro = false;
  public GameScreen gameCore;
  /**
   * Starts at -4, and commandAction ignores every command while the state is -3 or -4. The first
   * applyState(1) sees -4 as the previous state and forces the main menu onto the display.
   */
  public int screenState = -4;
  /**
   * Only updated when applyState moves to a different state, so calling the same state again keeps
   * the earlier Back target.
   */
  private int previousState;
  public SplashCanvas splashScreen;
  public static Font defaultFont;
  public Command exitCommand;
  public Command selectCommand;
  public Command pauseCommand;
  public Command backCommand;
  public Command menuCommand;
  /**
   * Both carry empty labels, and the only state that acts on them is the options screen (4), where
   * either one flips the selected option.
   */
  public final Command prevCommand = new Command("", Command.SCREEN, 2000);
  public final Command nextCommand = new Command("", Command.SCREEN, 2000);
  /**
   * Polled by shutdownWait and cleared at the end of initOrShowError; volatile makes the cleared
   * value visible if those run on different threads.
   */
  private volatile boolean loading = true;
  /**
   * Holds the time suspendGame ran, and resumeGame turns it into the length of the pause in
   * milliseconds.
   */
  private long lastPauseTime;
  private boolean hasSave = false;
  /**
   * Set true at the start of every applyState call and cleared there only for the gameplay state
   * 24.
   */
  public static boolean busy = false;
  public String message;
  public String subtitle;
  public boolean hasSubtitle = false;
  /**
   * Index 0 drives music and index 1 vibration, through toggleSound and toggleVibration. Indexes 2
   * and 3 go to the game core's display flags. All four are stored as booleans in record 2.
   */
  public static boolean[] optionFlags = { true, true, true, false };
  /**
   * Snapshot of the first two options, taken on entering the options screen from the main menu or
   * the pause menu, so Back can undo the changes.
   */
  public boolean[] savedFlags = new boolean[optionFlags.length];
  public static boolean muted;
  public static boolean pendingReset;
  public static String version;
  public static int deviceId;
  public static boolean soundDisabled;
  /**
   * Set from JAD_SK_PLACEMENT; 0 builds the commands with priority 2, any other value with
   * priority 1.
   */
  public static int skPlacement = 0;
  
  /**
   * Labels come from Constants, so this must run after the language data is loaded, as initGame
   * does.
   */
  public final void initCommands()
  {
    if (skPlacement == 0)
    {
      this.selectCommand = new Command(Constants.textSelect, Command.SCREEN, 2);
      this.pauseCommand = new Command(Constants.textPause, Command.SCREEN, 2);
      this.backCommand = new Command(Constants.textBack, Command.SCREEN, 2);
      this.menuCommand = new Command(Constants.textMenu, Command.SCREEN, 2);
      this.exitCommand = new Command(Constants.textExit, Command.SCREEN, 2);
      return;
    }
    this.selectCommand = new Command(Constants.textSelect, Command.SCREEN, 1);
    this.pauseCommand = new Command(Constants.textPause, Command.SCREEN, 1);
    this.backCommand = new Command(Constants.textBack, Command.SCREEN, 1);
    this.menuCommand = new Command(Constants.textMenu, Command.SCREEN, 1);
    this.exitCommand = new Command(Constants.textExit, Command.SCREEN, 1);
  }
  
  public GameMIDletSMITH()
  {
    // These flags are static, so each new instance starts them cleared.
    muted = false;
    pendingReset = false;
    defaultFont = Font.getDefaultFont();
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  }
  
  public final void startApp()
  {
    // display is null only before the first initGame or after releaseResources, so a later start
    // does not rebuild everything.
    if (display == null)
    {
      readAppProperties();
      initGame();
    }
  }
  
  /**
   * Example: suspended at 10000 ms and resumed at 13000 ms gives a lastPauseTime of 3000. The
   * running splash (state 1) then has its startTime moved 3000 ms later, so the pause is not
   * counted in its elapsed time. In gameplay (24) the splash screen is resumed and shown again.
   */
  public final void resumeGame()
  {
    if (display == null)
    {
      readAppProperties();
      initGame();
    }
    else if (this.splashScreen != null) {
      if ((display.getCurrent() == this.splashScreen) || (this.splashScreen.state == 1))
      {
        // Stays 0 if the app was never suspended, so the addition below has no effect.
        if (this.lastPauseTime > 0L) {
          this.lastPauseTime = (System.currentTimeMillis() - this.lastPauseTime);
        }
        if (this.splashScreen.state == 1)
        {
          this.splashScreen.startTime += this.lastPauseTime;
          this.splashScreen.stopped = false;
          playSound(0, 0);
        }
        else if (this.screenState == 24)
        {
          this.splashScreen.resume();
          display.setCurrent(this.splashScreen);
        }
      }
    }
  }
  
  /**
   * display is set first because every later step shows screens through it. A failure while
   * reading /lang.dat is swallowed, so Constants keeps whatever it held before. loadSaveData runs
   * before the loader starts, so the store is in place before anything reads it.
   */
  public final void initGame()
  {
    display = Display.getDisplay(this);
    try
    {
      InputStream resourceStream = getClass().getResourceAsStream("/lang.dat");
      DataInputStream langStream = new DataInputStream(resourceStream);
      Constants.load(langStream);
      langStream.close();
    }
    catch (Exception ignored) {}
    initCommands();
    this.splashScreen = new SplashCanvas(this);
    this.pendingScreen = null;
    // The loader gets both screens, and pendingScreen is passed as null.
    imageLoader = new Hud(this, this.pendingScreen, this.splashScreen);
    this.mainCanvas = new OptionMenuCanvas(this, imageLoader);
    loadSaveData();
    imageLoader.start();
  }
  
  public final void pauseApp() {}
  
  /**
   * Stops sound and records the suspend time for resumeGame. Key state is cleared so keys held at
   * suspend do not stay pressed. The splash screen is not paused when the game core is in state 8
   * or 2, or the screen is 14 or 46.
   */
  public final void suspendGame()
  {
    if (null != soundManager) {
      soundManager.stop();
    }
    this.lastPauseTime = System.currentTimeMillis();
    if (this.mainCanvas != null) {
      this.mainCanvas.requestRepaint();
    }
    if (this.gameCore != null)
    {
      this.gameCore.pressedKeys = 0;
      this.gameCore.heldKeys = 0;
      this.gameCore.tapFlags = 0;
      if ((this.gameCore.state == 8) || (this.gameCore.state == 2) || (this.screenState == 14) || (this.screenState == 46)) {
        return;
      }
    }
    // The splash is paused while it runs (state 1), or in state 2 unless the help list (13) is
    // showing.
    if ((this.splashScreen != null) && (!this.splashScreen.stopped)) {
      if (this.splashScreen.state == 1)
      {
        this.splashScreen.pause();
      }
      else if ((this.splashScreen.state == 2) && 
        (this.screenState != 13)) {
        this.splashScreen.pause();
      }
    }
  }
  
  public final void destroyApp(boolean unconditional)
  {
    releaseResources();
    notifyDestroyed();
  }
  
  /**
   * Clearing display makes the next startApp or resumeGame run the full initialisation again.
   */
  public final void releaseResources()
  {
    this.mainCanvas.overlay = null;
    if (this.pendingScreen != null) {
      this.pendingScreen = null;
    }
    if (this.splashScreen != null)
    {
      this.splashScreen.reset();
      this.splashScreen = null;
    }
    display = null;
  }
  
  /**
   * Maps a main-menu label to the next state, returning -1 when no label matches. New Game picks a
   * mission through StorageUtil.nextRandom(3) and loads its tiles while usingFirstPlayer is still
   * false.
   */
  private int stateForLabel(String label)
  {
    int state = -1;
    if (label.equals(Constants.textNewGame))
    {
      state = 90;
      this.gameCore.synced = false;
      this.gameCore.usingFirstPlayer = false;
      this.gameCore.savedMission = StorageUtil.nextRandom(3);
      this.gameCore.loadTiles(this.gameCore.savedMission);
      this.gameCore.stage = 0;
      this.gameCore.usingFirstPlayer = true;
    }
    else if (label.equals(Constants.textResume))
    {
      // Only checks record 3 without applying it: a save leads to the resume choices (28), no save
      // leads to player select (90).
      this.hasSave = checkResumeData(false);
      if (this.hasSave) {
        state = 28;
      } else {
        state = 90;
      }
      // The flag is switched around these calls, so setDefaultTimers runs with it true and
      // saveTimers with it false; it ends false.
      this.gameCore.stage = 0;
      this.gameCore.usingFirstPlayer = true;
      this.gameCore.setDefaultTimers();
      this.gameCore.usingFirstPlayer = false;
      this.gameCore.saveTimers(true);
      this.gameCore.synced = false;
    }
    else if (label.equals(Constants.textOptions))
    {
      state = 4;
    }
    else if (label.equals(Constants.textHelp))
    {
      state = 13;
    }
    else if (label.equals(Constants.textAbout))
    {
      state = 9;
    }
    else if (label.equals(Constants.textQuit))
    {
      state = 0;
    }
    return state;
  }
  
  /**
   * message is what states 34, 35 and 44 display.
   */
  public final void changeState(int state, String text)
  {
    this.message = text;
    applyState(state);
  }
  
  /**
   * hasSubtitle is cleared at the end of applyState, so it only affects this one call.
   */
  public final void changeStateWithSubtitle(int state, String text, boolean withSubtitle, String subtitleText)
  {
    this.message = text;
    this.hasSubtitle = withSubtitle;
    this.subtitle = subtitleText;
    applyState(state);
  }
  
  /**
   * Each case fills in items (a list) or text (a message), a title and which soft keys apply.
   * Lists and messages go to mainCanvas, and the gameplay state 24 sends the splash screen
   * straight to the display. The display is only switched when the target is not mainCanvas or
   * forceShow is set; otherwise mainCanvas is assumed to be current already. An unknown state,
   * such as the -1 from stateForLabel, builds nothing but still becomes screenState.
   */
  public final void applyState(int newState)
  {
    Displayable target = null;
    Displayable directScreen = null;
    String[] items = null;
    String text = null;
    String title = null;
    boolean[] itemFlags = null;
    int selectedIndex = -1;
    busy = true;
    this.mainCanvas.overlay = null;
    boolean forceShow = false;
    boolean withExit = false;
    boolean withSelect = false;
    boolean withBack = true;
    if (newState != this.screenState) {
      this.previousState = this.screenState;
    }
    // Coming from gameplay, mainCanvas is not on the display, so it must be shown explicitly.
    if (this.previousState == 24) {
      forceShow = true;
    }
    switch (newState)
    {
    case -3: 
      text = Constants.loadingText;
      break;
    case 0: 
      items = Constants.quitChoices;
      // The quit prompt is titled for leaving the app when opened from the main menu, otherwise
      // for leaving the game.
      if (this.previousState == 1) {
        title = Constants.quitAppTitle;
      } else {
        title = Constants.quitGameTitle;
      }
      withSelect = true;
      break;
    case 1: 
      title = Constants.gameTitle;
      items = Constants.mainMenuItems;
      withExit = true;
      withSelect = true;
      withBack = false;
      // Puts the game core back to a menu state by reloading the tiles for the current mission and
      // setting its state to 8.
      this.gameCore.loadTiles(this.gameCore.mission);
      this.gameCore.usingFirstPlayer = true;
      this.gameCore.synced = false;
      this.gameCore.state = 8;
      if (this.previousState == -4) {
        forceShow = true;
      }
      break;
    case 4: 
      // The snapshot is taken only on entry from the menu or the pause menu, so refreshing the
      // options screen after a toggle keeps the original values.
      if ((this.screenState == 1) || (this.screenState == 25)) {
        for (int i = 0; i < 2; i++) {
          this.savedFlags[i] = optionFlags[i];
        }
      }
      title = Constants.textOptions;
      items = new String[2];
      for (int i = 0; i < 2; i++) {
        items[i] = (optionFlags[i] ? Constants.optionOnLabels[i] : Constants.optionOffLabels[i]);
      }
      withSelect = true;
      withBack = true;
      break;
    case 7: 
      text = Constants.savedText;
      title = Constants.savedTitle;
      withSelect = true;
      withBack = false;
      break;
    case 8: 
      text = Constants.saveFailedText;
      title = Constants.saveFailedTitle;
      withSelect = true;
      withBack = false;
      break;
    case 9: 
      text = Constants.aboutText;
      title = Constants.textAbout;
      this.previousState = 13;
      withSelect = true;
      withBack = false;
      break;
    case 13: 
      if (this.previousState == 14) {
        forceShow = true;
      }
      title = Constants.helpTitle;
      items = Constants.helpTopics;
      this.previousState = 1;
      withSelect = true;
      break;
    case 15: 
      title = Constants.levelSelectTitle;
      // bonus unlocks levels: with bonus 1 only level index 1 opens, and with bonus 2 or more both
      // 1 and 2 open. Index 0 keeps its current flag.
      this.gameCore.levelFlags[1] = (this.gameCore.bonus > 0);
      this.gameCore.levelFlags[2] = (this.gameCore.bonus > 1);
      itemFlags = this.gameCore.levelFlags;
      selectedIndex = this.gameCore.savedChapter;
      items = Constants.levelSelectItems;
      this.previousState = 22;
      withSelect = true;
      break;
    case 21: 
      text = Constants.overwriteSaveText;
      title = Constants.textSave;
      withSelect = true;
      break;
    case 22: 
      text = Constants.instructionsText;
      title = Constants.textInstructions;
      withSelect = true;
      withBack = false;
      // Back is offered only when the instructions are part of the new-game path (player choice,
      // level select or level intro), and it then returns to the player choice (91).
      if ((this.previousState == 91) || (this.previousState == 15) || (this.previousState == 26))
      {
        withBack = true;
        this.previousState = 91;
      }
      break;
    case 24: 
      busy = false;
      // A missing or still-running splash goes through abortLoad to start play; a stopped splash
      // is resumed.
      if (this.splashScreen == null) {
        abortLoad();
      } else if (!this.splashScreen.stopped) {
        abortLoad();
      } else {
        this.splashScreen.resume();
      }
      directScreen = this.splashScreen;
      withSelect = true;
      withBack = false;
      break;
    case 25: 
      this.gameCore.setState(6);
      // The Save entry only appears when usingFirstPlayer is false.
      if (this.gameCore.usingFirstPlayer)
      {
        items = Constants.pauseMenuItems;
      }
      else
      {
        // insert the save entry before the last pause menu entry
        String[] pauseItems = Constants.pauseMenuItems;
        // Example: three pause entries A, B, C become A, B, Save, C with count 3 and a new length
        // of 4.
        int count = pauseItems.length;
        items = new String[count + 1];
        System.arraycopy(pauseItems, 0, items, 0, count);
        items[count - 1] = Constants.textSave;
        items[count] = pauseItems[count - 1];
      }
      title = Constants.pauseTitle;
      if (this.previousState == 24) {
        forceShow = true;
      }
      // Back from the pause menu returns to gameplay.
      this.previousState = 24;
      withSelect = true;
      break;
    case 26: 
      text = this.gameCore.levelTitle();
      title = Constants.levelIntroTitle;
      withSelect = true;
      // After game over (37) or a message (44) the level intro offers no Back.
      if ((this.previousState == 44) || (this.previousState == 37)) {
        withBack = false;
      }
      break;
    case 28: 
      title = Constants.textResume;
      items = Constants.resumeChoices;
      this.previousState = 1;
      withSelect = true;
      break;
    case 34: 
      this.previousState = 1;
      text = this.message;
      break;
    case 35: 
      text = this.message;
      withBack = false;
      // Error screen: always forced onto the display and offering only Exit.
      forceShow = true;
      withExit = true;
      break;
    case 37: 
      title = Constants.gameOverTitle;
      items = Constants.gameOverItems;
      withSelect = true;
      withBack = false;
      break;
    case 38: 
      text = Constants.resetConfirmText;
      withSelect = true;
      break;
    case 44: 
      text = this.message;
      title = this.subtitle;
      withSelect = true;
      withBack = false;
      if (this.previousState == 24) {
        forceShow = true;
      }
      // Without a subtitle, the canvas overlay is pointed at the splash screen.
      if (!this.hasSubtitle) {
        this.mainCanvas.overlay = this.splashScreen;
      }
      break;
    case 90: 
      title = Constants.playerSelectTitle;
      items = new String[2];
      items[0] = Constants.firstChoiceLabel;
      items[1] = Constants.secondChoiceLabel;
      // Preselects the second choice when returning from a later screen and the active player is
      // compact; from the main menu (1) or after a reset (38) the first choice stays selected.
      if ((this.previousState != 1) && (this.previousState != 38) && (this.gameCore.activePlayer().compact)) {
        selectedIndex = 1;
      }
      withBack = true;
      withSelect = true;
      this.previousState = 1;
      break;
    case 91: 
      String choiceText;
      if (this.gameCore.activePlayer().compact)
      {
        title = Constants.secondChoiceTitle;
        choiceText = Constants.secondChoiceText;
      }
      else
      {
        title = Constants.firstChoiceTitle;
        choiceText = Constants.firstChoiceText;
      }
      text = choiceText + Constants.choiceFooter;
      withBack = true;
      withSelect = true;
      this.previousState = 90;
      break;
    case 92: 
      title = Constants.gameTitle;
      text = Constants.goodbyeText;
      withBack = false;
      withSelect = true;
      break;
    default: 
      break;
    }
    // Only state 24 reaches here with a direct screen; any other state without items or text
    // leaves target null, so the display and listener stay unchanged.
    if ((items == null) && (text == null))
    {
      if (directScreen != null)
      {
        target = directScreen;
        if (newState == 24) {
          // Gameplay soft keys are set by the game core instead of the generic flags.
          this.gameCore.updateCommands(true);
        } else {
          if (withSelect) {
            target.addCommand(this.selectCommand);
          } else {
            target.removeCommand(this.selectCommand);
          }
          if (withBack) {
            target.addCommand(this.backCommand);
          } else {
            target.removeCommand(this.backCommand);
          }
          if (withExit) {
            target.addCommand(this.exitCommand);
          } else {
            target.removeCommand(this.exitCommand);
          }
          target.removeCommand(this.pauseCommand);
        }
      }
    }
    else
    {
      // Re-entering the same state refreshes the contents in place. State 44 is excluded because
      // each message brings a new title and text and must be rebuilt.
      if ((newState == this.screenState) && (this.screenState != 44))
      {
        if (items != null)
        {
          this.mainCanvas.setItemStates(null, null, itemFlags, selectedIndex);
          this.mainCanvas.updateItems(items);
        }
        else
        {
          this.mainCanvas.showText(text);
        }
      }
      else
      {
        if (forceShow) {
          this.mainCanvas.requestRepaint();
        }
        if ((items != null) || (text != null)) {
          if (items != null)
          {
            this.mainCanvas.setItemStates(null, null, itemFlags, selectedIndex);
            this.mainCanvas.showList(title, null, items, false);
            this.mainCanvas.repaint();
          }
          else
          {
            this.mainCanvas.showTitledMessage(title, null, text);
          }
        }
      }
      // The left key is Back, or Exit when there is no Back; the right key is Select.
      Command leftCommand = withBack ? this.backCommand : withExit ? this.exitCommand : null;
      Command rightCommand = withSelect ? this.selectCommand : null;
      this.mainCanvas.setCommands(leftCommand, rightCommand);
      target = this.mainCanvas;
    }
    if ((target != null) && (((target == this.mainCanvas) && (forceShow)) || (target != this.mainCanvas)))
    {
      this.screenState = newState;
      display.setCurrent(target);
    }
    if (target != null) {
      target.setCommandListener(this);
    }
    // Set again here so screenState is also updated when no target was chosen.
    this.screenState = newState;
    this.hasSubtitle = false;
  }
  
  /**
   * Dispatches on screenState: Select and the list's own select act per state, prev/next only
   * toggle options, and Pause, Back and Exit are handled after that. Some Select cases replace
   * command with backCommand so that the Back handling below runs. Any exception is swallowed,
   * which can leave a partly changed state.
   */
  public final void commandAction(Command command, Displayable screen)
  {
    // Input is ignored while loading (-3) or before the first menu (-4).
    if ((this.screenState == -3) || (this.screenState == -4)) {
      return;
    }
    try
    {
      boolean skipApply = false;
      int nextState = this.screenState;
      int index = -1;
      String label = null;
      // Screens other than a List or the options canvas leave index at -1 and label at null.
      if ((screen instanceof List)) {
        index = ((List)screen).getSelectedIndex();
      } else if ((screen instanceof OptionMenuCanvas)) {
        index = ((OptionMenuCanvas)screen).getSelectedIndex();
      }
      if ((screen instanceof List)) {
        label = ((List)screen).getString(index);
      } else if ((screen instanceof OptionMenuCanvas)) {
        label = ((OptionMenuCanvas)screen).getSelectedItem();
      }
      if ((command != this.selectCommand) && (command != List.SELECT_COMMAND))
      {
        if ((command == this.prevCommand) || (command == this.nextCommand))
        {
          skipApply = true;
          if (command == this.prevCommand) {
            switch (this.screenState)
            {
            case 4: 
              toggleOption(index, -1);
              skipApply = false;
              break;
            default: 
              break;
            }
          } else if (command == this.nextCommand) {
            switch (this.screenState)
            {
            case 4: 
              toggleOption(index, 1);
              skipApply = false;
              break;
            default: 
              break;
            }
          }
        }
      }
      else
      {
        switch (this.screenState)
        {
        case 0: 
          // The first quit choice acts as Back. Otherwise quitting from the main menu goes to the
          // goodbye screen, from the pause menu it resets the splash and returns to the main menu,
          // and in other cases the game core handles it.
          if (index == 0) {
            command = this.backCommand;
          } else if (this.previousState == 1) {
            nextState = 92;
          } else if (this.previousState == 25)
          {
            this.splashScreen.reset();
            nextState = 1;
          }
          else
          {
            this.gameCore.openMenu(0);
            skipApply = true;
          }
          break;
        case 1: 
          soundManager.stop();
          nextState = stateForLabel(label);
          break;
        case 4: 
          // A list select toggles the highlighted option. The Select soft key keeps the changes,
          // copies flags 2 and 3 into the game core, saves, and goes back to the pause menu or the
          // main menu.
          if (command == List.SELECT_COMMAND)
          {
            toggleOption(index, -1);
          }
          else
          {
            if (this.previousState == 25) {
              nextState = this.previousState;
            } else {
              nextState = 1;
            }
            this.gameCore.displayReady = optionFlags[2];
            this.gameCore.displayEnabled = optionFlags[3];
            saveOptions();
          }
          break;
        case 7: 
        case 8: 
          nextState = 25;
          break;
        case 9: 
          nextState = 1;
          break;
        case 13: 
          // The topic label becomes the subtitle; this call applies the state itself, so the
          // method returns here.
          changeStateWithSubtitle(44, Constants.helpTexts[index], true, label);
          return;
        case 15: 
          // A locked level leaves savedChapter unchanged, so play starts at the previously chosen
          // level.
          if (this.gameCore.levelFlags[index]) {
            this.gameCore.savedChapter = index;
          }
          this.gameCore.saveProgress(false);
          this.gameCore.restoreTimers();
          nextState = 26;
          skipApply = false;
          break;
        case 21: 
          if (writeSavedGame()) {
            nextState = 7;
          } else {
            nextState = 8;
          }
          break;
        case 22: 
          // In the new-game path the first player goes to level select and the other to the level
          // intro; when opened from pause or help, Select returns there.
          if ((this.previousState != 25) && (this.previousState != 13))
          {
            if (this.gameCore.usingFirstPlayer) {
              nextState = 15;
            } else {
              nextState = 26;
            }
          }
          else
          {
            nextState = this.previousState;
          }
          break;
        case 24: 
          // The game core decides the next state, and a result of -1 keeps play running without
          // changing screens.
          nextState = -1;
          if (!this.gameCore.loading) {
            nextState = this.gameCore.handleAction(-1);
          }
          if (nextState == -1) {
            skipApply = true;
          }
          break;
        case 25: 
          if (label.equals(Constants.textReturn)) {
            command = this.backCommand;
          } else if (label.equals(Constants.textEndGame)) {
            nextState = 0;
          } else if (label.equals(Constants.textInstructions)) {
            nextState = 22;
          } else if (label.equals(Constants.textOptions)) {
            nextState = 4;
          } else if (label.equals(Constants.textSave))
          {
            if (this.hasSave) {
              nextState = 21;
            } else if (writeSavedGame()) {
              nextState = 7;
            } else {
              nextState = 8;
            }
          }
          break;
        case 26: 
          // The active player is reset unless a saved game exists and usingFirstPlayer is false.
          if ((this.gameCore.usingFirstPlayer) || (!checkResumeData(false))) {
            this.gameCore.activePlayer().reset();
          }
          nextState = 24;
          break;
        case 28: 
          if (index == 0)
          {
            // The stage is taken from chapter before the level is rebuilt and the
            // saved state restored on top of it.
            nextState = 26;
            checkResumeData(true);
            this.gameCore.stage = this.gameCore.chapter;
            LevelSetup.loadLevel(this.gameCore, LevelSetup.gridIndex(this.gameCore));
            this.gameCore.restoreState();
            this.gameCore.saveTimers(false);
          }
          else
          {
            // Any choice other than the first one leads to the reset confirmation.
            nextState = 38;
          }
          break;
        case 37: 
          if (label.equals(Constants.textRetry))
          {
            nextState = 26;
            this.gameCore.setState(1);
          }
          else if (label.equals(Constants.textMainMenu))
          {
            nextState = 1;
          }
          break;
        case 38: 
          // Clears the saved timers, progress and saved game, computes default timers as the first
          // player, restores the flag and saves the timers before returning to player select.
          boolean firstPlayer = this.gameCore.usingFirstPlayer;
          this.gameCore.savedTimers = new int[5];
          this.gameCore.saveProgress(false);
          this.gameCore.clearSavedGame();
          this.gameCore.usingFirstPlayer = true;
          this.gameCore.setDefaultTimers();
          this.gameCore.usingFirstPlayer = firstPlayer;
          this.gameCore.saveTimers(true);
          nextState = 90;
          break;
        case 44: 
          if (this.previousState == 13) {
            nextState = this.previousState;
          } else if ((nextState = this.gameCore.handleAction(-1)) == -1) {
            skipApply = true;
          }
          break;
        case 90: 
          // Choosing the second entry (index 1) marks the active player as compact.
          this.gameCore.activePlayer().compact = (index == 1);
          nextState = 91;
          break;
        case 91: 
          nextState = 22;
          break;
        case 92: 
          destroyApp(true);
          break;
        default: 
          skipApply = true;
          break;
        }
      }
      if (command == this.pauseCommand)
      {
        // Pausing is refused while the game core is still loading.
        if (!this.gameCore.loading)
        {
          this.splashScreen.pause();
          nextState = 25;
        }
        else
        {
          skipApply = true;
        }
      }
      else if (command == this.backCommand)
      {
        switch (this.screenState)
        {
        case 15: 
          // Back from level select puts the selection back to chapter and returns to
          // instructions.
          this.gameCore.savedChapter = this.gameCore.chapter;
          this.previousState = 22;
          skipApply = false;
          break;
        case 24: 
          if (!this.gameCore.loading)
          {
            // Inside play, Back first steps back within the game core's own states: from 3 it
            // leaves the crosshair or deselects the board, and from 4 it goes to 3. These keep the
            // gameplay screen, so no state is applied.
            Crosshair crosshair = this.gameCore.activePlayer().crosshair;
            skipApply = false;
            switch (this.gameCore.state)
            {
            case 3: 
              this.previousState = 24;
              if (crosshair.active)
              {
                crosshair.leave();
                this.gameCore.updateCommands(false);
              }
              else
              {
                this.gameCore.board.deselect();
                this.gameCore.setState(2);
              }
              skipApply = true;
              break;
            case 4: 
              this.previousState = 24;
              if (crosshair.active) {
                crosshair.leave();
              }
              this.gameCore.setState(3);
              skipApply = true;
              break;
            default: 
              break;
            }
          }
          else
          {
            skipApply = true;
          }
          break;
        case 25: 
        case 27: 
          // Leaving the pause menu puts the game core back to the state it had before the pause.
          this.gameCore.setState(this.gameCore.previousState);
          break;
        default: 
          break;
        }
        nextState = this.previousState;
        // Back from the options screen discards the changes by restoring the two snapshot flags,
        // pushing them to the sound manager and saving.
        if (this.screenState == 4)
        {
          for (int i = 0; i < 2; i++) {
            optionFlags[i] = this.savedFlags[i];
          }
          toggleSound(false);
          toggleVibration(false);
          saveOptions();
        }
      }
      else if (command == this.exitCommand)
      {
        // On the error screen Exit quits at once; elsewhere it opens the quit prompt.
        if (this.screenState == 35)
        {
          skipApply = true;
          destroyApp(true);
        }
        else
        {
          nextState = 0;
        }
      }
      if (!skipApply) {
        applyState(nextState);
      }
    }
    catch (Exception ignored) {}
  }
  
  /**
   * Failures in startGame are ignored, and the splash state is set to 2 either way.
   */
  public final void abortLoad()
  {
    try
    {
      this.splashScreen.startGame();
    }
    catch (Exception ignored) {}
    this.splashScreen.state = 2;
  }
  
  /**
   * With true the music flag is only flipped; with false the current flags are saved. Both then
   * copy the flag into the sound manager.
   */
  public final void toggleSound(boolean toggle)
  {
    if (toggle) {
      optionFlags[0] = !optionFlags[0];
    } else {
      saveOptions();
    }
    soundManager.m_fMusic = optionFlags[0];
  }
  
  public final void toggleVibration(boolean toggle)
  {
    if (toggle) {
      optionFlags[1] = !optionFlags[1];
    } else {
      saveOptions();
    }
    soundManager.m_fVibrate = optionFlags[1];
  }
  
  /**
   * Store layout: record 1 is a four-byte marker, record 2 holds the options, and records 3 and 4
   * start as 1024 blank bytes. If the marker is missing or wrong, the store is deleted and
   * rebuilt, with the marker written last.
   */
  private boolean loadSaveData()
  {
    boolean ready = false;
    byte[] marker;
    // record 1 holds a four-byte marker once the store has been set up
    if (((marker = StorageUtil.readRecord("s.dat", 1)) != null) && (marker.length == 4) && (marker[0] == 1) && (marker[1] == 1) && (marker[2] == 1) && (marker[3] == 1))
    {
      ready = true;
    }
    else
    {
      StorageUtil.deleteStore("s.dat");
      if (saveOptions())
      {
        byte[] blankRecord = new byte[1024];
        if (StorageUtil.writeRecord("s.dat", 3, blankRecord))
        {
          if (StorageUtil.writeRecord("s.dat", 4, blankRecord)) {
            ready = true;
          }
          byte[] newMarker = new byte[4];
          newMarker[3] = 1;
          newMarker[2] = 1;
          newMarker[1] = 1;
          newMarker[0] = 1;
          if (StorageUtil.writeRecord("s.dat", 1, newMarker)) {
            ready = true;
          }
        }
      }
    }
    // Reports not ready when under 5120 bytes remain free in the store, even if the store is
    // valid.
    if ((ready) && (StorageUtil.getFreeSize("s.dat") < 5120)) {
      ready = false;
    }
    return ready;
  }
  
  /**
   * Writes the four flags with writeBoolean, one byte each, so record 2 holds 4 bytes in index
   * order.
   */
  public final boolean saveOptions()
  {
    boolean saved = false;
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      for (int i = 0; i < optionFlags.length; i++) {
        dataStream.writeBoolean(optionFlags[i]);
      }
      saved = StorageUtil.writeRecord("s.dat", 2, byteStream.toByteArray());
    }
    catch (Exception ignored) {}
    return saved;
  }
  
  private void loadOptions()
  {
    try
    {
      DataInputStream dataStream;
      // Reads the flags back in the order saveOptions writes them. A missing record keeps the
      // defaults, and an exception while reading leaves the flags partly read and skips
      // setDisplayFlags.
      if ((dataStream = StorageUtil.openRecordStream("s.dat", 2)) != null)
      {
        for (int i = 0; i < optionFlags.length; i++) {
          optionFlags[i] = dataStream.readBoolean();
        }
        dataStream.close();
      }
      this.gameCore.setDisplayFlags(optionFlags[2], optionFlags[3]);
    }
    catch (Exception ignored) {}
  }
  
  /**
   * With apply false this only checks whether record 3 holds a usable game; with true the game
   * core also restores it.
   */
  private boolean checkResumeData(boolean apply)
  {
    return this.gameCore.readGame(StorageUtil.openRecordStream("s.dat", 3), apply);
  }
  
  public final boolean writeSavedGame()
  {
    return StorageUtil.writeRecord("s.dat", 3, this.gameCore.serializeGame(false));
  }
  
  public final void run() {}
  
  /**
   * Flips the option and saves it. Sound and vibration are also synced to the sound manager, which
   * then plays sound 1 or vibrates as feedback.
   */
  private void toggleOption(int option, int direction)
  {
    optionFlags[option] = !optionFlags[option];
    if (option == 0)
    {
      toggleSound(false);
      playSound(1, 0);
    }
    if (option == 1)
    {
      toggleVibration(false);
      soundManager.vibrate(500);
    }
    saveOptions();
  }
  
  /**
   * Code 0 finishes startup in order: game core, splash setup at the canvas size, layout,
   * progress, options (which need the game core), then sound. Clearing loading at the end releases
   * shutdownWait. Other codes show the error screen: 1, 3 and 4 get the init text, 2 the resource
   * text, and anything else the unknown text.
   */
  public final void initOrShowError(int code, String detail)
  {
    if (code == 0)
    {
      imageLoader.notifyEvent(1, 1);
      this.gameCore = new GameScreen(this);
      this.splashScreen.setup(this.gameCore, this, this.mainCanvas.width, this.mainCanvas.height);
      this.gameCore.computeLayout();
      this.gameCore.loadProgress();
      loadOptions();
      soundManager = new SoundManager(this, imageLoader);
      soundManager.load(Constants.soundFiles, Constants.soundTypes);
      soundManager.m_fMusic = optionFlags[0];
      soundManager.m_fVibrate = optionFlags[1];
      this.splashScreen.startPlayback();
      this.loading = false;
      return;
    }
    String errorText;
    switch (code)
    {
    case 1: 
    case 3: 
    case 4: 
      errorText = Constants.initErrorText;
      break;
    case 2: 
      errorText = Constants.resourceErrorText;
      break;
    default: 
      errorText = Constants.unknownErrorText;
      break;
    }
    changeState(35, errorText);
  }
  
  /**
   * Negative ids are ignored. When the JAD disables sound, only sound 0 still plays, and nothing
   * plays while muted or before the sound manager exists.
   */
  public static final void playSound(int sound, int mode)
  {
    if (sound < 0) {
      return;
    }
    if ((soundDisabled) && (sound != 0)) {
      return;
    }
    if (pendingReset) {
      pendingReset = false;
    }
    if ((soundManager != null) && (!muted)) {
      soundManager.play(sound, mode);
    }
  }
  
  /**
   * Polls every 100 ms until initOrShowError(0) clears loading, then shows the main menu.
   */
  public final void shutdownWait()
  {
    imageLoader.notifyEvent(1, 2);
    imageLoader.notifyEvent(1, 53);
    while (this.loading) {
      try
      {
        Thread.sleep(100L);
      }
      catch (Exception ignored) {}
    }
    this.mainCanvas.requestRepaint();
    applyState(1);
    System.gc();
  }
  
  public final void readAppProperties()
  {
    // Defaults to 69, and only a positive JAD_DEVICE_ID replaces it. A non-numeric value makes
    // Integer.parseInt throw, and that exception is not caught here.
    deviceId = 69;
    String property;
    int parsedId;
    if (((property = getAppProperty("JAD_DEVICE_ID")) != null) && ((parsedId = Integer.parseInt(property)) > 0)) {
      deviceId = parsedId;
    }
    if ((property = getAppProperty("JAD_SERVER")) != null) {
      new String(property);
    }
    if ((property = getAppProperty("JAD_SK_PLACEMENT")) != null) {
      skPlacement = Integer.parseInt(property);
    }
    // A value other than "true" or "false" leaves soundDisabled unchanged.
    if ((property = getAppProperty("DISABLE-GAME-SOUND")) == null) {
      soundDisabled = false;
    } else if (property.equals("false")) {
      soundDisabled = false;
    } else if (property.equals("true")) {
      soundDisabled = true;
    }
    if ((property = getAppProperty("JAD_CARRIER_ID")) != null) {
      Integer.parseInt(property);
    }
    // Falls back to "1.0" when the JAD has no MIDlet-Version.
    if ((property = getAppProperty("MIDlet-Version")) != null) {
      version = property;
    } else {
      version = "1.0";
    }
  }
}
