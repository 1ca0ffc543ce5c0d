import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The arrow keys and the touch stick walk the character; the stand-in keeps the new position. */
public class WalkTest {
	@Test
	public void keysAndStickWalkAndTheServerKeepsThePosition() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("Walker"));
		final Player me = Player.local();
		int startX = me.x;
		GameCanvas canvas = GameCanvas.getInstance();
		// right arrow held for a second: along the ground, on the standing row
		canvas.keyPressed(-4);
		Thread.sleep(1000);
		canvas.keyReleased(-4);
		// Lets the walk stop and its last move go out before comparing.
		Thread.sleep(300);
		assertTrue(me.x > startX + 40);
		// 312 is the top of the ground rows, where a character stands.
		assertEquals(312, me.y);
		assertTrue(MidletHarness.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(serverX("Walker") == me.x);
			}
		}, 3000));
		// the touch stick: pressed where the game screen draws it, dragged left and held
		int keyX = me.x;
		// The centre of the joystick button, where the press must land to take the stick.
		int stickX = TouchLayout.buttonX[TouchLayout.BUTTON_JOYSTICK] + TouchLayout.buttonSize / 2;
		int stickY = TouchLayout.buttonY[TouchLayout.BUTTON_JOYSTICK] + TouchLayout.buttonSize / 2;
		canvas.pointerPressed(stickX, stickY);
		Thread.sleep(100);
		// 10 px left and 1 px down: a drag that is almost all horizontal, so a walk to the left.
		canvas.pointerDragged(stickX - 10, stickY + 1);
		Thread.sleep(1000);
		canvas.pointerReleased(stickX - 10, stickY + 1);
		Thread.sleep(300);
		assertTrue(me.x < keyX - 40);
		assertTrue(MidletHarness.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(serverX("Walker") == me.x);
			}
		}, 3000));
	}

	/** The x the stand-in keeps for the character. */
	static int serverX(String name) {
		StubServer.Account account = (StubServer.Account) StubServer.charNames.get(name);
		// An unknown name gives -1.
		for (int i = 0; account != null && i < account.chars.size(); i++) {
			StubServer.Character c = (StubServer.Character) account.chars.elementAt(i);
			if (c.name.equals(name)) {
				return c.x;
			}
		}
		return -1;
	}
}
