package Main;

/**
 * Writes what went wrong to the host's console; the game goes on.
 */
public final class Logger
{
    public static void log(Throwable e)
    {
        System.out.println("Error: " + e);
        e.printStackTrace();
    }
}
