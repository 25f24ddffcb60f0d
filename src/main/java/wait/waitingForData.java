/*
 * Builds a small dialog labelled with the module name followed by "waiting for data". The
 * constructor does not show it, so the caller must make it visible. Closing the window ends the
 * whole program with status 0.
 */
package wait;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class waitingForData extends JDialog
{  
    private Container c;
       
    public waitingForData( String module )
    {
       super( (Frame)null, "Isual");
       this.addWindowListener( new WindowAdapter()
       {  public void windowClosing( WindowEvent e )
          {  setVisible(false);
             System.exit( 0 );
          }
       }
       );
       setSize( 200, 60 );
       setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
       c = getContentPane();
       c.setLayout( new FlowLayout( ) );
       c.add( new JLabel( module +" waiting for data" ) );
    }  
}
