/*
 * Synchronizes two processes on the local host through a TCP port. wait_signal listens on the
 * port, accepts one connection and writes one byte to it, while send_signal connects to that port
 * and reads the byte. The waiter must already be listening, because send_signal ignores every
 * failure, including a refused connection, and simply returns.
 */
package wait;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

//
// generate/wait signals for process synchronization
//
public class signal
{
   public static void send_signal( int PNUM  )
   { Socket signal_socket = null;
     InputStream Input = null;
     String LocalHostName = null;
     try
     { // get name of local host
       LocalHostName = InetAddress.getLocalHost().getHostName();
     } 
     catch (UnknownHostException e)
     { }
     try
     { signal_socket = new Socket( LocalHostName, PNUM );
       Input = signal_socket.getInputStream(); // open input stream on the new socket
       byte[] InBuff = new byte[1];
       Input.read( InBuff,0,1 );
       signal_socket.close();
     }
     catch( Exception e )
     { }
   }
   public static void wait_signal( int PNUM )
   { ServerSocket signal_socket = null;
     byte[] Signal1 = new byte[1];
     OutputStream Output = null;
     try
     {  signal_socket = new ServerSocket( PNUM );
        Output = signal_socket.accept().getOutputStream();
        Output.write( Signal1 );
        Output.close();
        signal_socket.close();
     }
     catch (IOException ex)
     {  System.out.println( "SSOCK err - "+ex.getMessage() );
        // A waiter that cannot bind or accept ends the whole process with status 1.
        System.exit(1);
     }
   }
}
