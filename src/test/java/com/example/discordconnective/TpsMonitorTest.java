/*
 * The TPS reading that /tps reports, from samples taken 100 ms apart.
 */
package com.example.discordconnective;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TpsMonitorTest {

    @Test
    void tenTicksASecondReadTen() throws InterruptedException {
        TpsMonitor monitor = new TpsMonitor();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            monitor.run();
        }
        assertEquals(10, monitor.getTPS(), 0.2);
    }
}
