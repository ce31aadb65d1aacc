/*
 * Queues pop-up menus and turns the node each one reports into a game action. enqueue adds a menu
 * once and runAll updates every queued menu. onEvent takes a menu's current node, runs it through
 * execute, then drops that menu from the queue. execute switches on the node type to call into
 * MainScreen, GameFlow or InventoryScreen, and its result decides whether the shared running flag
 * is cleared; clear resets every queued menu and empties the queue.
 */
package game;

import app.board.InventoryScreen;
import game.widget.Handler;
import game.widget.Node;
import game.widget.Tooltip;

import java.util.Vector;

public class CommandQueue extends Handler
{
	/**
	 * Created on the first getInstance call, so every caller shares one queue and one running
	 * flag.
	 */
	private static CommandQueue		instance;
	public boolean	running	= false;
	private Vector	pending;

	private CommandQueue()
	{
		pending = new Vector();
	}

	public static CommandQueue getInstance()
	{
		if (instance == null)
		{
			instance = new CommandQueue();
		}
		return instance;
	}

	public void enqueue(Tooltip menu)
	{
		// contains compares with equals, so a menu already queued is not added again and is not
		// updated twice per runAll.
		if (!pending.contains(menu))
		{
			pending.addElement(menu);
		}
	}

	public void runAll()
	{
		int i;
		int length = pending.size();

		if (length > 0)
		{
			// Walks from the last index down; if an update removes its own entry, only elements
			// already visited shift, so no menu is skipped.
			for (i = length; --i >= 0;)
			{
				((Tooltip) pending.elementAt(i)).update();
			}
		}
	}


	public void clear()
	{
		int i;
		Tooltip q;

		// Remove commands
		for (i = pending.size(); --i >= 0;)
		{
			q = (Tooltip) pending.elementAt(i);
			// Each menu is reset before the vector is emptied.
			q.reset();
		}
		pending.removeAllElements();
		running = false;
	}

	public void onEvent(Tooltip menu)
	{
		if (menu == null)
		{
			return;
		}
		Node event = menu.getCurrent();
		if (event == null)
		{
			return;
		}
		// The menu is removed whatever execute returns; only the flag depends on it. Type 0
		// returns false and leaves running as it was, while every other type, including ones with
		// no case, returns true and clears it.
		boolean status = execute(event);
		pending.removeElement(menu);
		if (status)
		{
			running = false;
		}
	}

	public boolean execute(Node event)
	{
		boolean result = true;

		switch (event.type)
		{
			case 0:
				result = false;
				break;
			case 1:
				MainScreen.getInstance().turnSoundOn();
				MainScreen.getInstance().startLoading();
				break;
			case 2:
				MainScreen.getInstance().turnSoundOff();
				MainScreen.getInstance().startLoading();
				break;
			case 3:
				MainScreen.getInstance().closeAbout();
				break;
			case 4:
				MainScreen.getInstance().closeHelp();
				break;
			case 5:
				MainScreen.getInstance().rollScene();
				break;
			case 6:
				MainScreen.getInstance().startSelectedLevel();
				break;
			case 8:
				MainScreen.getInstance().exitGame();
				break;
			case 9:
				MainScreen.getInstance().returnToMenu();
				break;
			case 10:
				GameFlow.getInstance().spriteMenu.goBackFirst();
				break;
			case 11:
				GameFlow.getInstance().spriteMenu.goBackSecond();
				break;
			case 17:
				MainScreen.getInstance().runSelectedItem();
				break;
			case 18:
				MainScreen.getInstance().runMenuCommand();
				break;
			case 19:
				// values[0] of 1 passes true; any other value passes false.
				boolean shown = event.values[0] == 1 ? true : false;
				MainScreen.getInstance().onHideDone(shown);
				break;
			case 27:
				MainScreen.getInstance().openGameMenu();
				break;
			case 28:
				InventoryScreen.getInstance().openFresh();
				break;
			case 29:
				GameFlow.getInstance().resumePlay();
				MainScreen.getInstance().buttonsVisible = false;
				break;
			case 30:
				int world = event.values[0];
				int scene = event.values[1];
				GameFlow.getInstance().startStage(world, scene);
				break;
			case 31:
				MainScreen.getInstance().confirmNewGame();
				break;
			case 32:
				MainScreen.getInstance().resume();
				break;
			case 33:
				MainScreen.getInstance().onHideDone(true);
				break;
			case 34:
				MainScreen.getInstance().timerRunning = false;
				break;
			case 35:
				GameFlow.getInstance().resetGame();
				break;
			case 40:
				GameFlow.getInstance().continueGame();
				break;
			case 41:
				GameFlow.getInstance().spriteMenu.handleConfirm();
				break;
			case 42:
				GameFlow.getInstance().requestPlay();
				break;
			case 43:
				GameFlow.getInstance().finishStage();
				break;
			case 48:
				InventoryScreen.getInstance().closeScreen();
				break;
			case 49:
				InventoryScreen.getInstance().showMainMenu();
				break;
			case 50:
				GameFlow.getInstance().openCollection();
				break;
			// When this type comes through onEvent, the returned true clears the flag again.
			case 99:
				running = false;
				break;
		}
		return result;
	}
}
