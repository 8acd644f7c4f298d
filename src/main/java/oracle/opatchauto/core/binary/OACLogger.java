package oracle.opatchauto.core.binary;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the core, kept through java.util.logging under the name "oracle.opatchauto.core",
 * so the program that loads the core chooses where it goes. Console messages are also printed
 * for the user on standard output.
 */
public class OACLogger
{
    private static final Logger LOGGER = Logger.getLogger("oracle.opatchauto.core");

    public static void info(String message)
    {
        LOGGER.info(message);
    }

    public static void debug(String message)
    {
        LOGGER.fine(message);
    }

    public static void severe(String message)
    {
        LOGGER.severe(message);
    }

    public static void console(String message)
    {
        System.out.println(message);
        LOGGER.info(message);
    }

    public static void printStackTrace(Throwable t)
    {
        LOGGER.log(Level.SEVERE, t.toString(), t);
    }
}
