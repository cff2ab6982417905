/*
 * Checks that LanleRex's Start and Stop each return 0 on the first call and nonzero when repeated,
 * and that GetLocalIp gives a dotted IPv4 string once started.
 */
package com.lanlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanleRexTest {

    @Test
    public void startsReportsAddressAndStops() {
        LanleRex rex = new LanleRex();
        assertEquals(0, rex.Start("{\"app\":\"dzybx\"}"));
        assertNotEquals(0, rex.Start("{\"app\":\"dzybx\"}"));
        assertTrue(rex.GetLocalIp(), rex.GetLocalIp().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertEquals(0, rex.Stop());
        assertNotEquals(0, rex.Stop());
    }
}
