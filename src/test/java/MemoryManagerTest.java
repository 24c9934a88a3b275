import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryManagerTest {
    @Test
    public void estimatesFromTheProbeOrTheSettings() {
        MemoryManager.estimateMemory();
        assertEquals(((B.maxProbeBlocks + 1L) << 13) + 4, B.memorySize);
        try {
            MemoryManager.keepEstimate = true;
            B.memorySize = 77;
            MemoryManager.estimateMemory();
            assertEquals(77, B.memorySize);
            MemoryManager.fixedHeap = true;
            MemoryManager.estimateMemory();
            assertEquals(1000000, B.memorySize);
        } finally {
            MemoryManager.keepEstimate = false;
            MemoryManager.fixedHeap = false;
        }
    }
}
