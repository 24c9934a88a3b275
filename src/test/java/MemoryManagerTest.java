import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryManagerTest {
    @Test
    public void estimatesFromTheProbeOrTheSettings() {
        MemoryManager.estimateMemory();
        assertEquals(((B.bp + 1L) << 13) + 4, B.Z_18);
        try {
            MemoryManager.keepEstimate = true;
            B.Z_18 = 77;
            MemoryManager.estimateMemory();
            assertEquals(77, B.Z_18);
            MemoryManager.fixedHeap = true;
            MemoryManager.estimateMemory();
            assertEquals(1000000, B.Z_18);
        } finally {
            MemoryManager.keepEstimate = false;
            MemoryManager.fixedHeap = false;
        }
    }
}
