/*
 * Holds every text the screens show as mutable static fields with built-in English defaults, which
 * load can overwrite from a DataInputStream in field order. After the built-in values are
 * assigned, and again at the end of every load, makeDerived rebuilds the menu arrays and the
 * derived labels from the current single texts. Those derived fields therefore hold the very
 * String objects of the fields they come from. Because load assigns new arrays rather than filling
 * the old ones, a caller that kept a reference to a list still sees the old texts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's texts and its sound table. The texts are built in; load replaces them from a language
 * file (/lang.dat) written with DataOutputStream in this order:
 * <ol>
 * <li>the single texts, one writeUTF each, in the order they are declared below, from textNewGame
 * to keySecondMessage;</li>
 * <li>the lists, each written as writeInt(count) followed by count writeUTF: quitChoices,
 * resumeChoices, optionOnLabels, optionOffLabels, helpTopics, helpTexts, levelSelectItems,
 * titleNormal, titleAlt, bannerPlain, bannerAlt, bannerComboPlain, bannerComboAlt,
 * KILL_MESSAGES.</li>
 * </ol>
 * The menus, selectListTitle, brainSignal and MISS_MESSAGE are made from the single texts, so they
 * always match the labels the screens compare them with.
 */
public final class Constants {

    /**
     * load reads the single texts in exactly this order, and the stream carries no names, so a
     * text added to one list and not the other shifts every later text onto the wrong field.
     */
    public static String textNewGame = "New Game";
    public static String textResume = "Resume";
    /**
     * makeDerived uses textOptions three times: as selectListTitle and in both the main and the
     * pause menu.
     */
    public static String textOptions = "Options";
    public static String textHelp = "Help";
    public static String textAbout = "About";
    public static String textQuit = "Quit";
    public static String textSelect = "Select";
    public static String textPause = "Pause";
    public static String textBack = "Back";
    public static String textMenu = "Menu";
    public static String textExit = "Exit";
    public static String textSave = "Save";
    public static String textReturn = "Return";
    public static String textEndGame = "End Game";
    public static String textInstructions = "Instructions";
    public static String textRetry = "Retry";
    public static String textMainMenu = "Main Menu";
    public static String gameTitle = "Sharpshooter";
    public static String loadingText = "Loading...";
    public static String quitAppTitle = "Quit the game?";
    public static String quitGameTitle = "End this game?";
    public static String savedTitle = "Saved";
    public static String savedText = "Your campaign has been saved.";
    public static String saveFailedTitle = "Not saved";
    public static String saveFailedText = "The campaign could not be saved.";
    public static String aboutText = "Sharpshooter\nA marksman game for MIDP 2.0 phones.";
    public static String helpTitle = "Help";
    public static String levelSelectTitle = "Choose a level";
    public static String overwriteSaveText = "A saved campaign exists. Overwrite it?";
    public static String instructionsText = "Turn the view with LEFT and RIGHT. Choose a weapon with the number keys and aim with FIRE. In the scope move the crosshair and press FIRE to shoot. Spare the bystanders.";
    public static String pauseTitle = "Paused";
    public static String levelIntroTitle = "Next mission";
    public static String gameOverTitle = "Mission failed";
    public static String resetConfirmText = "Erase the saved campaign and start again?";
    public static String playerSelectTitle = "Choose a mode";
    public static String firstChoiceLabel = "Standard";
    public static String secondChoiceLabel = "Compact";
    public static String firstChoiceTitle = "Standard";
    public static String firstChoiceText = "Five shots a mission and full health.";
    public static String secondChoiceTitle = "Compact";
    public static String secondChoiceText = "Seven shots a mission, but only 80 health.";
    public static String choiceFooter = "\nPress select to go on.";
    public static String goodbyeText = "Thanks for playing.";
    public static String initErrorText = "The game could not start.";
    public static String resourceErrorText = "A game file could not be loaded.";
    public static String unknownErrorText = "An unknown error happened.";
    public static String TEXT_SUSPEND = "Paused - press * to go on";
    public static String TEXT_INTRO_CAPTION = "A city holds its breath.";
    public static String TEXT_SCENE3_LINE1 = "One rooftop.";
    public static String TEXT_SCENE3_LINE2 = "One rifle.";
    public static String TEXT_SCENE3_ALT_LINE1 = "Many targets.";
    public static String TEXT_SCENE3_ALT_LINE2 = "No second chances.";
    public static String TEXT_SCENE4_LINE1 = "Watch the street.";
    public static String TEXT_SCENE4_LINE2 = "Spare the innocent.";
    public static String TEXT_SCENE5 = "Get ready";
    /**
     * keyFirstMessage and keySecondMessage are the last two single texts, 55 and 56 counting from
     * 0; makeDerived copies them into brainSignal and MISS_MESSAGE.
     */
    public static String keyFirstMessage = "Targets in the area";
    public static String keySecondMessage = "Steady your aim";

    /**
     * The lists follow in load's order, and load replaces each whole array, so a loaded list takes
     * its length from the file and may differ from the built-in one here.
     */
    public static String[] quitChoices = { "No", "Yes" };
    public static String[] resumeChoices = { "Continue", "Reset" };
    public static String[] optionOnLabels = { "Sound: on", "Vibration: on" };
    public static String[] optionOffLabels = { "Sound: off", "Vibration: off" };
    public static String[] helpTopics = { "Controls", "Scoring" };
    public static String[] helpTexts = {
        "LEFT and RIGHT turn the view. 1 takes the weapon, 2 the spotting glass. FIRE aims, FIRE in the scope shoots. # switches sound and vibration.",
        "Each target down brings you closer to the end of the mission. Hitting a bystander fails it. Shots are limited." };
    public static String[] levelSelectItems = { "Easy", "Normal", "Hard" };
    /**
     * titleNormal, titleAlt and the four banner lists have nine built-in entries each;
     * CampaignTest reads titleAlt at the level index that LevelSetup.gridIndex reports.
     */
    public static String[] titleNormal = { "Market square", "Old harbour", "Train yard", "City hall", "Night market", "Bridge", "Stadium", "Docks at dusk", "The tower" };
    public static String[] titleAlt = { "Square (compact)", "Harbour (compact)", "Yard (compact)", "Hall (compact)", "Night (compact)", "Bridge (compact)", "Stadium (compact)", "Dusk (compact)", "Tower (compact)" };
    public static String[] bannerPlain = { "Square clear", "Harbour clear", "Yard clear", "Hall clear", "Market clear", "Bridge clear", "Stadium clear", "Docks clear", "Tower clear" };
    public static String[] bannerAlt = { "Square clear!", "Harbour clear!", "Yard clear!", "Hall clear!", "Market clear!", "Bridge clear!", "Stadium clear!", "Docks clear!", "Tower clear!" };
    public static String[] bannerComboPlain = { "Square lost", "Harbour lost", "Yard lost", "Hall lost", "Market lost", "Bridge lost", "Stadium lost", "Docks lost", "Tower lost" };
    public static String[] bannerComboAlt = { "Square lost!", "Harbour lost!", "Yard lost!", "Hall lost!", "Market lost!", "Bridge lost!", "Stadium lost!", "Docks lost!", "Tower lost!" };
    public static String[] KILL_MESSAGES = { "Target down", "Clean shot", "One less", "Down!", "Got one!", "Hit!" };

    /**
     * Set only by makeDerived, never by load directly.
     */
    public static String selectListTitle;
    public static String brainSignal;
    public static String MISS_MESSAGE;
    public static String[] mainMenuItems;
    public static String[] pauseMenuItems;
    public static String[] gameOverItems;

    // Resource ids of the sounds (/<id>.mid or /<id>.wav) and their priorities
    public static final int[] soundFiles = { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * soundTypes[i] belongs to soundFiles[i]; both have eight entries.
     */
    public static final int[] soundTypes = { 0, 1, 2, 2, 1, 3, 1, 0 };

    static {
        // Runs after the field initialisers above, so the derived fields start out built from the
        // built-in texts even if load is never called.
        makeDerived();
    }

    private Constants() {}

    /**
     * Replaces the texts from the stream. A stream that ends early keeps the texts read so far and
     * the built-in ones after them, and the IOException goes to the caller.
     */
    public static final void load(DataInputStream in) throws IOException {
        // The finally rebuilds the derived fields whether the reads finish or throw. For example,
        // a stream that ends after three texts replaces textNewGame, textResume and textOptions,
        // then throws on textHelp. mainMenuItems then holds the three new texts and the three
        // built-in ones.
        try {
            // readUTF takes a two-byte length and then that many bytes, so each text costs two
            // bytes more than its encoding. A stream that ends inside one throws EOFException, an
            // IOException, before that field is assigned.
            textNewGame = in.readUTF();
            textResume = in.readUTF();
            textOptions = in.readUTF();
            textHelp = in.readUTF();
            textAbout = in.readUTF();
            textQuit = in.readUTF();
            textSelect = in.readUTF();
            textPause = in.readUTF();
            textBack = in.readUTF();
            textMenu = in.readUTF();
            textExit = in.readUTF();
            textSave = in.readUTF();
            textReturn = in.readUTF();
            textEndGame = in.readUTF();
            textInstructions = in.readUTF();
            textRetry = in.readUTF();
            textMainMenu = in.readUTF();
            gameTitle = in.readUTF();
            loadingText = in.readUTF();
            quitAppTitle = in.readUTF();
            quitGameTitle = in.readUTF();
            savedTitle = in.readUTF();
            savedText = in.readUTF();
            saveFailedTitle = in.readUTF();
            saveFailedText = in.readUTF();
            aboutText = in.readUTF();
            helpTitle = in.readUTF();
            levelSelectTitle = in.readUTF();
            overwriteSaveText = in.readUTF();
            instructionsText = in.readUTF();
            pauseTitle = in.readUTF();
            levelIntroTitle = in.readUTF();
            gameOverTitle = in.readUTF();
            resetConfirmText = in.readUTF();
            playerSelectTitle = in.readUTF();
            firstChoiceLabel = in.readUTF();
            secondChoiceLabel = in.readUTF();
            firstChoiceTitle = in.readUTF();
            firstChoiceText = in.readUTF();
            secondChoiceTitle = in.readUTF();
            secondChoiceText = in.readUTF();
            choiceFooter = in.readUTF();
            goodbyeText = in.readUTF();
            initErrorText = in.readUTF();
            resourceErrorText = in.readUTF();
            unknownErrorText = in.readUTF();
            TEXT_SUSPEND = in.readUTF();
            TEXT_INTRO_CAPTION = in.readUTF();
            TEXT_SCENE3_LINE1 = in.readUTF();
            TEXT_SCENE3_LINE2 = in.readUTF();
            TEXT_SCENE3_ALT_LINE1 = in.readUTF();
            TEXT_SCENE3_ALT_LINE2 = in.readUTF();
            TEXT_SCENE4_LINE1 = in.readUTF();
            TEXT_SCENE4_LINE2 = in.readUTF();
            TEXT_SCENE5 = in.readUTF();
            keyFirstMessage = in.readUTF();
            keySecondMessage = in.readUTF();
            // Each list field is assigned only after readList returns, so a stream that ends in
            // the middle of a list keeps that list's previous array whole.
            quitChoices = readList(in);
            resumeChoices = readList(in);
            optionOnLabels = readList(in);
            optionOffLabels = readList(in);
            helpTopics = readList(in);
            helpTexts = readList(in);
            levelSelectItems = readList(in);
            titleNormal = readList(in);
            titleAlt = readList(in);
            bannerPlain = readList(in);
            bannerAlt = readList(in);
            bannerComboPlain = readList(in);
            bannerComboAlt = readList(in);
            KILL_MESSAGES = readList(in);
        } finally {
            makeDerived();
        }
    }

    /**
     * Reads a four-byte count, then that many texts. A count of zero gives an empty array; a
     * negative one makes the array creation throw NegativeArraySizeException, which is not an
     * IOException, though load's finally still runs.
     */
    private static String[] readList(DataInputStream in) throws IOException {
        String[] list = new String[in.readInt()];
        for (int i = 0; i < list.length; i++) {
            list[i] = in.readUTF();
        }
        return list;
    }

    /**
     * Copies references, not texts: each menu entry is the same String object as its field, which
     * LanguageTest checks with assertSame. Each call creates new arrays, so arrays taken earlier
     * are not changed.
     */
    private static void makeDerived() {
        selectListTitle = textOptions;
        brainSignal = keyFirstMessage;
        MISS_MESSAGE = keySecondMessage;
        // The tests choose by these positions: 1 leads into the campaign, 2 to the options, 3 to
        // help, 4 to about and 5 to quit.
        mainMenuItems = new String[] { textNewGame, textResume, textOptions, textHelp, textAbout, textQuit };
        pauseMenuItems = new String[] { textReturn, textInstructions, textOptions, textEndGame };
        gameOverItems = new String[] { textRetry, textMainMenu };
    }
}
