package wait;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

//
// dialog class to display resolution error
//
public class MsgD extends JDialog
{
    /**
     * Non-modal dialog. Code 0 gives PVTM at (0,240) and code 1 gives DDS at (180,240). Any other
     * code is titled DEF at (0,0).
     */
    public MsgD( int module_code, String msg )
    { super( (JFrame)null, "Isual" );
      // Hiding happens in the listener. DISPOSE_ON_CLOSE then also disposes the dialog.
      this.addWindowListener( new WindowAdapter()
      {   public void windowClosing( WindowEvent e )
          {  setVisible( false );
          }
      }
      );
      int dhght = 60;                // set dialog box size
      int dwdth = 300;
      this.setSize( dwdth, dhght );
      // position dialog box on the screen
      int h_pos = 0;
      int v_pos = 0;                 // default location
      String sprog = "DEF";
      switch( module_code )
      { case 0:
        { sprog = "PVTM";            // program type
          v_pos = 240;               // vertical position
          h_pos = 0;
          break;
        }
        case 1:
        { sprog = "DDS";
          h_pos = 180;
          v_pos = 240;               // vertical position
          break;
        }
      }
      setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
      Container c = getContentPane();
      c.setLayout( new FlowLayout( ) );
      setLocation( h_pos, v_pos );
      // display error message
      setTitle( "errorDisplay for: " + sprog );
      c.add( new JLabel( msg ) );
      setVisible( true );            // make visible
      show();
    }  
}
