/*
 * Starts the race and checks the track length of 460000. After one tick, it checks that the
 * nearest road row is drawn at y 116 from the image its distance selects, offset by rowX[0], that
 * the car's red shows at (64, 104) and that black shows at (2, 10).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class RaceStartTest {
    @Test
    public void theRaceStartsOnTheStageAndPaintsTheRoadAndTheCar() throws Exception {
        Race.start();
        assertEquals(460000, RoadRenderer.segmentDistances[RoadRenderer.segmentDistances.length - 1]);
        Image frame = Race.step(1);
        // the nearest road row is drawn at y 116 from the image that its distance picks
        Image road = Game.track.currentImages[RoadRenderer.rowImage[0]];
        // Samples 8 pixels right of the road image's centre, where the colour is expected to
        // differ from the sky.
        int beside = road.getWidth() / 2 + 8;
        int asphalt = Race.pixel(road, beside, 0);
        assertNotEquals(RoadRenderer.skyColor, asphalt);
        // rowX[0] is the row's left offset in the frame, so this is the same road pixel on screen.
        assertEquals(asphalt, Race.pixel(frame, RoadRenderer.rowX[0] + beside, 116));
        assertEquals(0xD02020, Race.pixel(frame, 64, 104));
        assertEquals(0, Race.pixel(frame, 2, 10));
    }
}
