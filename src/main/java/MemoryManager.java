/*
 * Estimates the available heap into the inherited memorySize field, steered by static switches.
 * The switches are checked in priority order: fixedHeap, then useFreeMemory, then keepEstimate
 * with an earlier positive value. If none of those applies, the estimate comes from probing
 * allocations. The constructor only passes zeros to Host.
 */
import java.util.Vector;

public final class MemoryManager extends Host {
    public static int sampleCount = -1;
    public static int maxSamples = -1;

    public static int profile = -1;

    public static boolean useCache;

    public static boolean useFreeMemory;
    public static boolean keepEstimate;
    public static boolean forceGc;
    public static boolean useMarker;
    public static boolean useSample;
    public static String keyName;
    public static boolean checked;
    public static boolean useGuard;
    public static String labelName;

    public static boolean useTrace;
    public static boolean useProbe;

    public static boolean fixedHeap;
    public static boolean loaded;
    public static boolean verbose;

    public static int mode;

    public MemoryManager() {
        super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public static void estimateMemory() {
        System.gc();

        if( fixedHeap )
        {
            memorySize = 1000000;

            return;
        }

        if( useFreeMemory )
        {
            // Takes 10/8 of free memory, so 800000 free bytes give 1000000.
            memorySize = ( Runtime.getRuntime().freeMemory() * 10 ) >> 3;

            return;
        }

        if( keepEstimate && ( memorySize > 0 ) )
        {
            return;
        }

        Vector v = new Vector( maxProbeBlocks );
        int count = 0;

        // Allocate 8 KB blocks until memory runs out to estimate the heap size
        try {
            System.gc(); 

            // Stops after maxProbeBlocks + 1 blocks or at the first failed allocation. Catching
            // Throwable turns an OutOfMemoryError into the end of probing.
            while (v.size() <= maxProbeBlocks) {
                v.addElement(new byte[8192]);
                count++;
            }
        } catch (Throwable e) { }

        System.gc();

        // Shifting by 13 multiplies by 8192, so 100 blocks give 819200 + 4 = 819204.
        memorySize = ( count << 13 ) + 4;

        // For profile 6, the probed figure is raised to the free memory value when that is larger.
        if( profile == 6 )
        {
            memorySize = Math.max( memorySize, Runtime.getRuntime().freeMemory() );
        }
    }
}
