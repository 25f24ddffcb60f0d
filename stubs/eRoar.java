// Stand-in for eRoar.jar, the alarm program that welledex.PVTM10 starts after it counted errors.
// The real alarm program is not part of this code. This one beeps and shows the lines of
// pvtm.log, from the folder it runs in, in a window until the window is closed.

import java.awt.Toolkit;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class eRoar {
    public static void main(String[] args) throws Exception {
        String log = String.join("\n", Files.readAllLines(Paths.get("pvtm.log")));
        Toolkit.getDefaultToolkit().beep();
        JFrame f = new JFrame("PVTM errors");
        f.add(new JScrollPane(new JTextArea(log, 20, 80)));
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.pack();
        f.setVisible(true);
    }
}
