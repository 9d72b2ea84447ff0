import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class PowerUpTest {
    @Test
    public void anEndingPowerUpLeavesTheOthersInOrderAndRestoresWhatItChanged() throws Exception {
        Play.toLevel(0);
        Racer racer = PlayerStats.session;
        Field drag = Racer.class.getDeclaredField("dragCoeff");
        drag.setAccessible(true);
        // The first track has no hazard stretch, so power-up 6 is cancelled at once.
        racer.activatePowerUp(6);
        // Cancelling restores the drag to the track's table value.
        assertEquals(LevelData.table[racer.trackIndex][2], drag.getInt(racer));
        racer.activatePowerUp(3);
        // When power-up 6 ends, 3 stays first in the order and the slot after it is freed.
        racer.activatePowerUp(6);
        assertEquals(3, racer.powerUpOrder[0]);
        assertEquals(-1, racer.powerUpOrder[1]);
        // Mode 2 keeps its far floor once power-up 3 ends.
        GameLoop.netState = 2;
        PlayerStats.recreateSession();
        // netState is static, so it is set back at once for the rest of the run.
        GameLoop.netState = 0;
        racer = PlayerStats.session;
        racer.activatePowerUp(3);
        // Ticking the full duration ends power-up 3.
        racer.tickPowerUps(LevelData.powerUpDurations[3]);
        assertEquals(-10240000, racer.floor);
    }
}
