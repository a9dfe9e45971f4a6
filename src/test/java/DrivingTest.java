/*
 * Drives a race to check the speed cap, braking, steering that moves the road with the car, and
 * slowing plus damage off the road.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DrivingTest {
    @Test
    public void theCarSpeedsUpToItsCapBrakesSteersAndSlowsOffTheRoad() throws Exception {
        Race.start();
        Race.cruise(300);
        Sprite car = Game.player;
        int top = 0;
        for (int i = 0; i < 40; i++) {
            Race.cruise(1);
            top = Math.max(top, car.speed);
        }
        // The highest speed over 40 ticks stays at most topSpeed and within 1024 of it.
        assertTrue(top <= Sprite.topSpeed && top > Sprite.topSpeed - 1024);

        int speed = car.speed;
        Race.press(Canvas.DOWN);
        Race.step(20);
        Race.release(Canvas.DOWN);
        assertTrue(car.speed < speed - Sprite.topSpeed / 10);

        int x = car.posX;
        int roadX = RoadRenderer.rowX[0];
        Race.press(Canvas.LEFT);
        Race.step(3);
        // LEFT raises posX, and the camera offset follows the car.
        assertTrue(car.posX > x);
        assertEquals(car.posX, RoadRenderer.camOffset);
        assertTrue(RoadRenderer.rowX[0] > roadX);

        // Steps until the car passes the road edge, then checks that speed and health fall.
        while (Math.abs(car.posX) < RoadRenderer.roadEdge) {
            Race.step(1);
        }
        speed = car.speed;
        Race.step(5);
        assertTrue(car.speed < speed);
        assertTrue(Sprite.health < Sprite.maxHealth);
    }
}
