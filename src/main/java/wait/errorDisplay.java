/*
 * Shows a small modeless error dialog whose title and screen position depend on a module code.
 * Codes 1 to 4 stack the dialogs down a column at x 240, 60 pixels apart. Any other code gets the
 * "???" name at the top-left corner. The constructor builds, places and shows the dialog, so
 * creating an instance is enough to display it.
 */
package wait;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;

//
// class to display resolution error
//
public class errorDisplay extends JDialog
{
    public errorDisplay( int module_code, String msg )
    { super( (Frame)null, "Error Display" );
      this.addWindowListener( new WindowAdapter()
      {   public void windowClosing( WindowEvent e )
          { setVisible( false );
          }
      }
      );
      int dhght = 60;                // set dialog box size
      int dwdth = 300;
      setSize( dwdth, dhght );
      // position dialog box on the screen
      int h_pos = 0;
      int v_pos = 0;
      String sprog = "???";
      // Example: code 3 gives the title "errorDisplay for: SPSD" at (240, 300).
      switch( module_code )
      { 
        case 1:
        { sprog = "IMGD";
          v_pos = 180;             // vertical position
          h_pos = 240;
          break;
        }
        case 2:
        { sprog = "SPFD";
          v_pos = 240;             // vertical position
          h_pos = 240;
          break;
        }
        case 3:
        { sprog = "SPSD";
          v_pos = 300;             // vertical position
          h_pos = 240;
          break;
        }
        case 4:
        { sprog = "APHD";
          v_pos = 360;             // vertical position
          h_pos = 240;
          break;
        }
       }
       // The if guards only the next statement, so code 0 keeps JDialog's default hide-on-close;
       // the layout, label and showing below run for every code.
       if( module_code != 0 )
           setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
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
