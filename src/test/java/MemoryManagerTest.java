/*
 * Checks how MemoryManager.estimateMemory sets Host.memorySize: from the probe by default, kept as
 * set under keepEstimate, and 1000000 once fixedHeap is also on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryManagerTest {
    @Test
    public void estimatesFromTheProbeOrTheSettings() {
        MemoryManager.estimateMemory();
        // With maxProbeBlocks 3, the expected size is (4 << 13) + 4 = 32772.
        assertEquals(((Host.maxProbeBlocks + 1L) << 13) + 4, Host.memorySize);
        try {
            MemoryManager.keepEstimate = true;
            Host.memorySize = 77;
            MemoryManager.estimateMemory();
            assertEquals(77, Host.memorySize);
            MemoryManager.fixedHeap = true;
            MemoryManager.estimateMemory();
            assertEquals(1000000, Host.memorySize);
        } finally {
            MemoryManager.keepEstimate = false;
            MemoryManager.fixedHeap = false;
        }
    }
}
