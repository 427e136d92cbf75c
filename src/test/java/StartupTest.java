import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startupRunsItsFramesThenHandsOverToTheGame() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/default/gts.xml",
                "--appclassloader", "system", "GTSMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (GTSMIDlet.canvas == null && System.currentTimeMillis() < end) Thread.sleep(50);
        assertNotNull(GTSMIDlet.canvas);
        System.out.println("18=" + GameCanvas.checkStringIntegrity18() + " 19=" + GameCanvas.checkStringIntegrity19());
        for (int i = 0; i < 100; i++) { Thread.sleep(100); System.out.print(GameCanvas.sceneId + " "); }
    }
}
