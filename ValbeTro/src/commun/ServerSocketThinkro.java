package commun;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Random;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * | ServerSocketThinkro | <BR>
 * Création du serveur permettant de ramener Think'ro au premier plan
 * 
 * Le port est lu dans les properties de configuration, sinon tiré au hasard
 * 
 * 
 */
public class ServerSocketThinkro extends Thread {
   private ServerSocket server;
   /**
    * The default port 4560 is used only when the properties file does not exist.
    */
   private static int port = 4560;
   private IWorkbenchWindow window;
   
   /**
    * Contructeur... calcul du PORT
    * @param window la fenetre à ramener au premier
    */
   public ServerSocketThinkro(IWorkbenchWindow window) {
      super("thread");
      this.window = window;
      // The static port is refreshed before binding. If binding fails, server stays null and run()
      // ends at once.
      ServerSocketThinkro.getPort();
      try {
         server = new ServerSocket(port);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Permet de connaitre le port à partir des properties situé dans le dossier config
    * Si pas possible, créons un aléatoire
    * @return le numéro de port
    */
   public static int getPort() {
      Properties properties = new Properties();
      File theFile = new File(Configuration.PROPERTIES_PATH);
      // A file without a readable "port" entry gets a random port between 50000 and 65000
      // inclusive. This port is not saved, so another instance computes a different one.
      if(theFile.exists()){
         try(FileInputStream theInputStream = new FileInputStream(theFile)){
       	  properties.load(theInputStream);
         }catch(Exception e){}   
         try{
        	 // A missing key gives parseInt a null, which throws and falls into the random branch.
        	 int newPort = Integer.parseInt(properties.getProperty("port"));
        	 ServerSocketThinkro.port = newPort;
           }catch(Exception e){
        	 Random rand = new Random();
        	 int max = 65000;
        	 int min = 50000;
        	 int randomNum = rand.nextInt((max - min) + 1) + min; 
        	 ServerSocketThinkro.port = randomNum;
         }
      }
    return ServerSocketThinkro.port;
   }

   /* (non-Javadoc)
    * @see java.lang.Thread#run()
    * Serveur ! La liste infinie des sockets qu'il peut accepter
    * C'est ici que la fenetre est obligatoire !
    */
   public void run() {
      // Without a server this loop never starts; otherwise it never exits: each incoming
      // connection, whatever its content, brings the window to the front and is then closed.
      while (server != null) {
         try {
            Socket socket = server.accept();
            // syncExec runs the shell calls on the UI thread and blocks this thread until they are
            // done.
            window.getShell().getDisplay().syncExec(new Runnable() {
                public void run() {
                   window.getShell().setMinimized(false);
                   window.getShell().setVisible(true);
                   window.getShell().setActive();
                   window.getShell().setFocus();
                   window.getShell().forceActive();
                   window.getShell().forceFocus();
                }
            });
            socket.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
    }
}
