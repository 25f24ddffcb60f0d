/*
 * Tests the Swing and AWT pieces and the time class. Error dialogs must take the title, position
 * and text their module code selects, and an errorMsg must return after one close. SetValue must
 * handle Enter, OK and Cancel, and textbox must draw each cell at its grid place. isual_time must
 * decode, format and shift times across year ends. Modal dialogs are opened on side threads while
 * the test thread watches Window.getWindows.
 */
package welledex;

import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DebugGraphics;
import javax.swing.JDialog;
import javax.swing.JLabel;
import org.junit.Test;
import wait.MsgD;
import wait.errorDisplay;
import wait.errorMsg;
import wait.waitingForData;

/** The dialogs need an X display: run under xvfb-run as the README says. */
public class LibraryTest {
	static List<Window> showing() {
		List<Window> l = new ArrayList<>();
		// Only dialogs that are showing count, so disposed dialogs and other windows drop out.
		for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof Dialog) l.add(w);
		return l;
	}

	/** Makes a dialog on another thread, where a modal one blocks; returns its title and place, then closes it. */
	static String shown(Runnable make) throws Exception {
		Thread th = new Thread(make);
		th.start();
		String seen = null;
		Window last = null;
		// At most 500 rounds of 20 ms, about 10 s; the loop runs until the thread has ended and a
		// dialog has been seen.
		for (int i = 0; i < 500 && (th.isAlive() || seen == null); i++) {
			for (Window w : showing()) {
				// Records only the first dialog seen: its title, x,y and the text of its first
				// label.
				if (seen == null) seen = ((Dialog) w).getTitle() + " " + w.getX() + "," + w.getY() + " "
					+ ((JLabel) ((JDialog) w).getContentPane().getComponent(0)).getText();
				last = w;
			}
			// disposed again while the thread lives: a dispose that comes while a modal dialog is still
			// being shown does not end its modal loop
			if (last != null) last.dispose();
			Thread.sleep(20);
		}
		th.join(5000);
		for (Window w : showing()) w.dispose();
		assertFalse(th.isAlive());
		return seen;
	}

	@Test
	public void dialogsTakeTheTitleAndPlaceOfTheirModule() throws Exception {
		// Codes 0 and 5 both get the ??? title at 0,0.
		String[] display = {"??? 0,0", "IMGD 240,180", "SPFD 240,240", "SPSD 240,300", "APHD 240,360", "??? 0,0"};
		for (int code = 0; code < display.length; code++) {
			int c = code;
			assertEquals("errorDisplay for: " + display[c] + " m" + c, shown(() -> new errorDisplay(c, "m" + c)));
		}
		String[] msg = {"PVTM 180,0", "DDS 180,180", "DEF 0,0"}, msgd = {"PVTM 0,240", "DDS 180,240", "DEF 0,0"};
		for (int code = 0; code < 3; code++) {
			int c = code;
			assertEquals("errorDisplay for: " + msg[c] + " m" + c, shown(() -> new errorMsg(c, "m" + c)));
			assertEquals("errorDisplay for: " + msgd[c] + " m" + c, shown(() -> new MsgD(c, "m" + c)));
		}
		// one close ends a modal errorMsg
		Thread th = new Thread(() -> new errorMsg(0, "m"));
		th.start();
		while (showing().isEmpty()) Thread.sleep(20);
		Window d = showing().get(0);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
		th.join(3000);
		// Taken before the cleanup below, which would otherwise hide a dialog left open.
		boolean returned = !th.isAlive(), closed = showing().isEmpty();
		for (Window x : showing()) x.dispose();
		th.join(3000);
		assertTrue(returned && closed);
		waitingForData w = new waitingForData("IMGD");
		assertEquals("IMGD waiting for data", ((JLabel) w.getContentPane().getComponent(0)).getText());
		// Building the dialog sets its label but does not show the window.
		assertFalse(w.isShowing());
		w.dispose();
	}

	static void press(Object source) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
		// An empty task run with invokeAndWait returns only after the event posted before it has
		// been handled.
		EventQueue.invokeAndWait(() -> {});
	}

	static SetValue open(Thread[] th) throws Exception {
		SetValue v = new SetValue(null, "gain", "5");
		// setVisible blocks on a modal dialog, so it runs on its own thread.
		th[0] = new Thread(() -> v.setVisible(true));
		th[0].start();
		while (!v.isShowing()) Thread.sleep(20);
		return v;
	}

	@Test
	public void setValueTakesOkCancelAndEnter() throws Exception {
		Thread[] th = new Thread[1];
		SetValue v = open(th);
		assertEquals("5", v.text.getText());
		v.text.setText("abc");
		press(v.text);
		// Enter on a non-number resets the text to 0 and keeps the dialog open.
		assertEquals("0", v.text.getText());
		assertTrue(v.isShowing());
		v.text.setText("12");
		// Cancel closes the dialog with OK false, although 12 is a valid number.
		press(v.CancelB);
		th[0].join(5000);
		assertFalse(v.OK);
		assertFalse(v.isShowing());

		v = open(th);
		v.text.setText("42");
		press(v.OKB);
		th[0].join(5000);
		assertTrue(v.OK);
		assertEquals(42, v.newvalue);
		assertFalse(v.isShowing());
	}

	@Test
	public void textboxDrawsEachNumberInItsCell() {
		Graphics image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics();
		List<String> drawn = new ArrayList<>();
		Graphics g = new DebugGraphics(image) {
			@Override
			public void drawString(String s, int x, int y) {
				drawn.add(s + "@" + x + "," + y);
			}
		};
		textbox t = new textbox("000", 2, 3);
		t.put(2, 0, 7);
		t.put(0, 1, 12);
		t.put(1, 1, 345);
		t.display(g, 5, 20);
		int w = 4 * image.getFontMetrics().charWidth('0'), h = image.getFontMetrics().getHeight();
		List<String> expected = new ArrayList<>();
		String[] s = {"000", "000", "007", "012", "345", "000"};
		// Cells run row by row, three to a row: put(2, 0, 7) fills cell 2 and put(0, 1, 12) fills
		// cell 3, each zero-padded to the 000 pattern.
		for (int i = 0; i < 6; i++) expected.add(s[i] + "@" + (5 + i % 3 * w) + "," + (20 + i / 3 * h));
		assertEquals(expected, drawn);
	}

	static isual_time at(int year, int day, int h, int m, int s, int ms) {
		isual_time t = new isual_time();
		t.decode(Kit.time(year, day, h, m, s, ms), 0);
		return t;
	}

	@Test
	public void isualTimeDecodesAndConverts() {
		isual_time t = at(2004, 300, 2, 59, 6, 908);
		assertEquals("2004 300/02:59:06.908", t.display());
		// Day 300 of the leap year 2004 is 26 October.
		assertEquals("20041026", t.istp_string());
		// Days since the start of 2000: 366 + 365 + 365 + 365 before 2004, plus 299 before day
		// 300, make 1760.
		assertEquals((((1760 * 24 + 2) * 60 + 59) * 60 + 6) * 1000.0 + 908, t.epoch_ms, 0);

		isual_time u = new isual_time();
		// 90000000 ms is 25 hours, and days count from 1, so the result is day 2 at 01:00.
		u.setms(90000000);
		assertEquals("2000 002/01:00:00.000", u.display());
		assertEquals(90000000, u.dt(), 0);
		u.setms(at(2004, 366, 23, 59, 59, 999).dt());
		assertEquals("2004 366/23:59:59.999", u.display());
		assertEquals("20041231", u.istp_string());
	}

	@Test
	public void advanceByCrossesYearEnds() {
		// Going back from 2005 day 1 reaches day 366 of leap 2004, and from 2004 day 1 reaches day
		// 365 of 2003. Two days forward from 2005 day 365 give 2006 day 2, and one day after day
		// 59 of 2004 is day 60.
		Object[][] cases = {{2005, 1, 0, -86400000, "2004 366/00:00:00.000"}, {2004, 1, 0, -3600000, "2003 365/23:00:00.000"},
			{2005, 365, 0, 2 * 86400000, "2006 002/00:00:00.000"}, {2004, 366, 23, 3600000, "2005 001/00:00:00.000"},
			{2004, 59, 12, 86400000, "2004 060/12:00:00.000"}};
		for (Object[] c : cases) {
			isual_time t = at((int) c[0], (int) c[1], (int) c[2], 0, 0, 0);
			t.advanceBy((int) c[3]);
			assertEquals(c[4], t.display());
			// epoch_ms must stay in step with dt() after the shift.
			assertEquals(t.dt(), t.epoch_ms, 0);
		}
	}
}
