/*
 * Shows the GameText tables in a MIDlet. A list of nine groups opens a form with one StringItem
 * line for each string in the group's tables. Every command goes to commandAction, which chooses
 * the next screen from the command, the source screen and the list selection, and gives Back to
 * each form it builds. Back returns to the group list. Help goes through a second list of topics,
 * and Options builds one exclusive on/off choice for each feedback option.
 */
package example;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import com.zendeza.engine.GameText;

/**
 * Example of the GameText tables: a list of the table groups; each opens a
 * form with every string of its tables on its own line, in array order. Help
 * opens the topic list, each topic its text; options show each feedback
 * option with the on/off labels.
 */
public class GameTextExample extends MIDlet implements CommandListener {

	/**
	 * Group titles, indexed the same way as tables() and the group list. Groups 1 and 2 are
	 * handled in commandAction rather than through tables().
	 */
	static final String[] GROUPS = {"Menus", "Options", "Help", "Credits", "Dialog buttons", "Mission",
			"Inventory", "Phrases", "Story"};

	/**
	 * Help texts, indexed by the topic selected in the help list.
	 */
	static final String[][] HELP = {GameText.novaBackstory, GameText.novaFallText, GameText.controlsHelpText,
			GameText.weaponHelpText, GameText.keyBindingsText};

	/**
	 * Groups that have no case here, 1 and 2 among them, get HELP back.
	 */
	static String[][] tables(int group) {
		switch (group) {
		case 0:
			return new String[][] {GameText.mainMenuItems, GameText.operationMenuItems, GameText.mainMenuLabels,
					GameText.pauseMenuLabels, GameText.levelEndLabels, GameText.restartLabels, GameText.gameOverLabels};
		case 3:
			return new String[][] {GameText.creditsLines};
		case 4:
			return new String[][] {GameText.dialogButtons};
		case 5:
			// The single target label is wrapped in a one-element array so it sits among the other
			// tables.
			return new String[][] {GameText.missionMessages, {GameText.targetLabel}, GameText.missionResultLabels};
		case 6:
			return new String[][] {GameText.inventoryItems};
		case 7:
			return new String[][] {GameText.allyPhrases, GameText.deserterDialogue};
		case 8:
			return new String[][] {GameText.introStory, GameText.storyPartTwo, GameText.storyPartThree,
					GameText.storyPartFour, GameText.storyPartFive, GameText.storyPartSix, GameText.storyPartSeven,
					GameText.storyPartEight};
		}
		return HELP;
	}

	final Command exit = new Command("Exit", Command.EXIT, 1);
	final Command back = new Command("Back", Command.BACK, 1);
	final List groups = new List("GameText", Choice.IMPLICIT, GROUPS, null);
	final List help = new List(GROUPS[2], Choice.IMPLICIT, GameText.helpTopics, null);

	/**
	 * LAYOUT_NEWLINE_AFTER puts each string on its own line instead of beside the next item.
	 */
	static Form page(String title, String[][] tables) {
		Form f = new Form(title);
		for (int t = 0; t < tables.length; ++t) {
			for (int i = 0; i < tables[t].length; ++i) {
				StringItem s = new StringItem(null, tables[t][i]);
				s.setLayout(Item.LAYOUT_NEWLINE_AFTER);
				f.append(s);
			}
		}
		return f;
	}

	protected void startApp() {
		groups.addCommand(exit);
		groups.setCommandListener(this);
		help.addCommand(back);
		help.setCommandListener(this);
		Display.getDisplay(this).setCurrent(groups);
	}

	/**
	 * next starts as the group list, so Back, and any command not matched below, returns there.
	 * The help test comes before the group tests because a topic's SELECT_COMMAND arrives while
	 * the group list still has item 2 selected.
	 */
	public void commandAction(Command c, Displayable d) {
		Displayable next = groups;
		if (c == exit) {
			notifyDestroyed();
			return;
		} else if (c == List.SELECT_COMMAND && d == help) {
			next = page(GameText.helpTopics[help.getSelectedIndex()], new String[][] {HELP[help.getSelectedIndex()]});
		} else if (c == List.SELECT_COMMAND && groups.getSelectedIndex() == 2) {
			next = help;
		} else if (c == List.SELECT_COMMAND && groups.getSelectedIndex() == 1) {
			Form f = new Form(GROUPS[1]);
			for (int i = 0; i < GameText.feedbackOptions.length; ++i) {
				f.append(new ChoiceGroup(GameText.feedbackOptions[i], Choice.EXCLUSIVE, GameText.onOffLabels, null));
			}
			next = f;
		} else if (c == List.SELECT_COMMAND) {
			next = page(GROUPS[groups.getSelectedIndex()], tables(groups.getSelectedIndex()));
		}
		// Only forms built here get Back and this listener. The two lists got theirs once, in
		// startApp.
		if (next != groups && next != help) {
			next.addCommand(back);
			next.setCommandListener(this);
		}
		Display.getDisplay(this).setCurrent(next);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
