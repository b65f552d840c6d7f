/**
 * Integer sine and cosine of an angle in degrees, scaled so that 1.0 is 1024.
 */
public class TrigTable
{
    /**
     * Sine of 0 to 90 degrees, one entry per degree; the other quadrants are mirrored from it.
     */
    private static final short[] SINE = {
        0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
        178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
        350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
        512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
        658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
        784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
        887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
        962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
        1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024,
        1024
    };

    public static int sine(int angle)
    {
        angle %= 360;
        if (angle < 0)
            angle += 360;
        if (angle <= 90)
            return SINE[angle];
        if (angle <= 180)
            return SINE[180 - angle];
        if (angle <= 270)
            return -SINE[angle - 180];
        return -SINE[360 - angle];
    }

    public static int cosine(int angle)
    {
        return sine(angle + 90);
    }
}
