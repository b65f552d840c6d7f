/*
 * Static player state: current and maximum stats, silver, rank, equipment slots, per-threshold
 * counts and item lists. initArrays must run before slots, counts or items are used; initDefaults
 * sets starting stats with each current value below its maximum.
 */
import java.util.Vector;

public class Settings 
{
    public static int[] statBonus = {0, 0, 0, 0, 0, 0, 0};
    public static int[] counts;
    /**
     * Seven ascending entries, matching the lengths of statBonus and counts.
     */
    public static int[] thresholds= {6, 12, 16, 22, 26, 32, 48};
    
    public static int rank;
    public static int stamina;
    public static int maxStamina;
    public static int charm;
    public static int maxCharm;
    public static int knowledge;
    public static int maxKnowledge;
    public static int silver;
    public static int experience;
    public static int[] slots;

    
    public static String heroineName;
    
    
    public static final void initArrays() 
    {
        slots       = new int[5];
        for (int i = 0; i < slots.length; i++) 
               slots[i] = -1;
        // Seven entries, one per threshold.
        counts      = new int[7];
        items       = new Vector();
    }
    
    
    public static final void initDefaults() 
    {
        heroineName = "祝英台";
        rank = 0;
        stamina       = 35;
        maxStamina   = 40;
        charm  = 20;
        maxCharm    = 30;
        knowledge   = 25;
        maxKnowledge = 35;
        silver = 50;
        experience = 0;
    }
    public static Hero[] records;
    public static Vector items;    
    
}
