/*
 * MIDlet entry point. The first startApp stores the instance and passes it to GameEngine, then
 * loads properties and starts the engine through Feedback. Pausing goes to GameEngine.pause, and
 * destroying goes to Feedback.stopGame.
 */
package app.midlet;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Feedback;
import unnamed.GameEngine;

public class AppMain extends MIDlet
{
    public static AppMain instance;
    
    
    
    public final void startApp() throws MIDletStateChangeException 
    {
        // startApp runs again after each resume, so this check keeps setup to the first call.
        if(instance == null)
        {
            instance = this;
            
            GameEngine.initialize(this);
            
            initGame();
        }
    }

    
    
    private static void initGame()
    {
        Feedback.loadProps();
        Feedback.startEngine();
    }

    
    public final void pauseApp() 
    {
        GameEngine.pause();
    }

    
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException 
    {
        Feedback.stopGame();
    }

}
