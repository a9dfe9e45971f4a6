/*
 * Sets up a police chase and then leaves the road to the left. It checks that the speed drops to
 * at most three quarters in one tick, that message 19 is announced without a takedown being
 * counted, and that the police loses focus within 60 ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PoliceGivesUpTest {
    @Test
    public void offTheRoadThePoliceCostsSpeedAndGivesUpOnTheSlowPlayer() throws Exception {
        Race.start();
        PoliceTest.chasing();
        // leaving the road at once, the car pushes the police past the edge, which beats it
        Race.cruise(6);
        Race.press(Canvas.LEFT);
        while (Math.abs(Game.player.posX) < RoadRenderer.roadEdge) {
            Race.step(1);
        }
        int speed = Game.player.speed;
        Race.step(1);
        // Crossing the road edge cuts the speed to at most 3/4 of the previous tick's speed.
        assertTrue(Game.player.speed <= speed * 3 / 4);
        for (int i = 0; i < 20 && !Race.announced(19); i++) {
            Race.step(1);
        }
        Race.release(Canvas.LEFT);
        assertTrue(Race.announced(19));
        // counters[0] counts police takedowns, so zero means the police gave up rather than being
        // beaten.
        assertEquals(0, Game.counters[0]);
        for (int i = 0; i < 60 && Game.focus != null; i++) {
            Race.step(1);
        }
        assertNull(Game.focus);
    }
}
