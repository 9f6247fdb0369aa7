package build_number;

/**
 * Class to hold current build numbers
 */
public class BuildNumber {
    /**  The settings schema version. */
    final static public int settingsSchema = 24;
    /**  The current major number. */
    final static public  int major = 19;
    /**  The current update number. */
    final static public  int update = 0;
    /**  The current minor number. */
    final static public  int minor = 2;
    /**  The build number. */
    final static public int build = 1754;
    /**  The schema version. */
    final static public int schema = 56;
}
