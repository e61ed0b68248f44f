package com.belneza.connect;

import android.util.Log;

import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;

/**
 * This class handles all uncaught exceptions. A static method named Install()
 * is used to create and install an instance of this class.
 * 
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * This method creates a new instance of this class and sets it as the
     * uncaught exception handler for the thread that calls this method.
     * If an uncaught exception occurs in the thread then this class's
     * uncaughtException() method is called.
     * <p>
     * If this method is called multiple times then only the first call is
     * successful.
     * 
     */
    public static CrashHandler Install()
    {
        // Only the calling thread gets this handler. Other threads use the default handler set
        // below, which exits without logging.
        final Thread thread = Thread.currentThread();
        
        // get the current uncaught exception handler
        final Thread.UncaughtExceptionHandler currentDefaultHandler =
            thread.getUncaughtExceptionHandler();
        
        // A thread with no handler of its own returned its ThreadGroup above. The ThreadGroup
        // forwards to the default handler, which after this method is the exit(2) one. A repeat
        // call on the same thread returns the existing instance, and a call from another thread
        // installs a second one.
        if (currentDefaultHandler instanceof CrashHandler)
        {
            // the handler has already been set
            return ((CrashHandler)currentDefaultHandler);
        }
        else
        {
            final CrashHandler newDefaultHandler =
                new CrashHandler(currentDefaultHandler);
            
            // set ourselves as the uncaught exception handler of this thread
            thread.setUncaughtExceptionHandler(newDefaultHandler);
            
            // replace the default uncaught exception handler for all threads
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread t, Throwable e)
                {
                    // just exit
                    System.exit(2);
                }
            });
            
            return newDefaultHandler;
        }
    }
    
    /**
     * Constructor.
     * 
     * @param previousHandler
     *            The previous uncaught exception handler for the calling thread
     *            or null if the thread did not have one.
     * 
     */
    public CrashHandler(Thread.UncaughtExceptionHandler previousHandler)
    {
        // save the previous handler if there is one
        this.previousHandler = previousHandler;
    }
    
    /**
     * This method is called by the JVM when this thread throws an uncaught
     * exception.
     * 
     */
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // catch any exceptions
        try
        {
            // log the exception info
            AxUtils.safeLog(
                0,
                1,
                String.format(
                    "CrashHandler.uncaughtException(): Unhandled exception. thread=%s e=%s\n",
                    thread.toString(), ex.toString()));
            
            // log the stack trace
            AxUtils.safeLog(0,
                1,
                String.format(
                    "CrashHandler.uncaughtException(): Stack trace:\n%s\n\n",
                    Log.getStackTraceString(ex)));
            // Logging and flushing come before prepareToExit and the previous handler, since the
            // previous handler may end the process.
            AxUtils.safeLog(0,
                1,
                "RADialer.CrashHandler.uncaughtException(): Thread is exiting.\n");
        }
        catch (Exception ex2)
        {
            // try to log the exception to the Android log
            try
            {
                // Reached only when native logging throws an Exception. An Error is not caught
                // here.
                Log.e("RADialer",
                    String.format(
                        "CrashHandler.uncaughtException(): Unhandled exception. thread=%s e=%s\n",
                        thread.toString(), ex.toString()), ex);
            }
            catch (Exception ex3)
            {
                // ignore any other exceptions
            }
        }
        
        // catch any exceptions
        try
        {
            // flush the log
            AxUtils.safeFlushLog();
        }
        catch (Exception ex3)
        {
            // log the exception to the Android log
            Log.e("RADialer",
                String.format(
                    "CrashHandler.uncaughtException(): Failed to flush the log. ex=%s\n",
                    ex3.toString()));
        }
        
        // if the core was loaded
        if (RADialer.isLibsLoaded())
        {
            // prepare the core to exit
            configMgr.prepareToExit();
        }
        
        // if a handler was specified during the constructor
        if (previousHandler != null)
        {
            // Call the original uncaught exception handler for the thread.
            previousHandler.uncaughtException(thread, ex);
        }
    }
    
    /**
     * The previous handler for uncaught exceptions.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
}
