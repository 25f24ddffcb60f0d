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
public class errorMsg extends JDialog
{
    /**
     * Modal dialog, so the constructor does not return until it is closed. Code 0 sits at (180,0)
     * and code 1 at (180,180), since h_pos stays 180. Other codes are titled DEF at (0,0).
     */
    public errorMsg( int module_code, String msg )
    { super( (JFrame)null, "Isual", true );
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
      int h_pos = 180;
      int v_pos = 0;                 // default location
      String sprog = "DEF";
      switch( module_code )
      { case 0:
        { sprog = "PVTM";            // program type
          v_pos = 0;                 // vertical position
          h_pos = 180;
          break;
        }
        case 1:
        { sprog = "DDS";
          v_pos = 180;               // vertical position
          break;
        }
        default:
        { h_pos = 0;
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
    }  
}
