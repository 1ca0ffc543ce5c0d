/*
 * Runs a falling-particle screen effect of one of two kinds. Type 3 is snow drawn in depth layers
 * with horizontal parallax; type 1 is a fixed group of 10 animated cobay particles that fall and
 * drift. Positions are kept in tenths of a pixel. The constructor scatters particles around the
 * camera view, update moves them and respawns those that leave the area, and render draws them
 * relative to the camera. The images are loaded once when the class loads, and the strip
 * animations are built on first use and shared by all instances.
 */
import javax.microedition.lcdui.Image;

public final class FallingEffect extends Screen {

    public FallingEffect(byte effectType, boolean flag, int particleCount) {
        type = effectType;
        count = particleCount;
        // Other type values still create particles, but render and update do nothing for them.
        switch(type) {
        case 3:
            if(snowAnim == null) snowAnim = new ImageStrips(snowImage, 5, 5);
            break;

        case 1:
            // Type 1 always spawns 10 particles, and count follows.
            count = particleCount = 10;
            if(cobayAnim == null) cobayAnim = new ImageStrips(cobayImage, 16, 10);
            break;
        }
        for(int i = 0; i < particleCount; i++) {
            // x is snapped to 5-pixel steps across a band that reaches about 20 pixels beyond each
            // side of the screen, and y is snapped within the screen height. Both are scaled by 10
            // into tenths.
            Particle p = new Particle(((Notifier.cameraX - 20) + MathUtil.randomInt((Config.screenWidth + 40) / 5) * 5) * 10,
                    ((Notifier.cameraY - 20) + MathUtil.randomInt(Config.screenHeight / 5) * 5) * 10);
            // For snow, frameIndex acts as the depth layer and chooses the strip drawn.
            if(type == 3) p.frameIndex = MathUtil.randomInt(3);
            else p.frameIndex = MathUtil.randomInt(4);
            // p.cycleLength is 16 plus a multiple of 4, so p.cycleLength/4 is a whole frame length in render.
            p.cycleLength = 16 + (MathUtil.randomInt(3) << 2);
            p.deltaX = MathUtil.randomRange(-1, 1);
            // Giving each particle a random starting phase keeps them from animating in step.
            p.animationFrame = MathUtil.randomInt(p.cycleLength);
            particles.addElement(p);
        }

    }

    public final void render(Graphics2 g) {
        // Undoing any translation lets the camera-relative positions be drawn in screen space. The
        // clip reaches 200 pixels above the top edge, so particles entering from above stay
        // visible.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, -200, Config.screenWidth, 200 + Config.screenHeight);
        switch(type) {
            case 3:
                if(Stage.instance == null) Stage.instance = new Stage();
                int stageX = Stage.instance.offsetX;
                for(int i = 0; i < count; i++) {
                    Particle p = (Particle)particles.elementAt(i);
                    // Snow in layer 0 is moved but never drawn.
                    if(p.frameIndex > 0) {
                        // The parallax shift is stageX*(2-frameIndex)*20/120. With stageX 120,
                        // layer 1 shifts by 20 pixels and layer 2 by 0.
                        int x = ((stageX * (2 - p.frameIndex) * 20) / 120) - Notifier.cameraX;
                        snowAnim.drawStrip(p.frameIndex, x + p.x / 10, p.y / 10 - Notifier.cameraY, 2, 0, g);
                    }
                }
                break;

            case 1:
                for(int j = 0; j < count; j++) {
                    Particle particle = (Particle)particles.elementAt(j);
                    // With cycleLength 20 the frame length is 5, so animationFrame 0..19 maps to frames
                    // 0..3.
                    cobayAnim.drawStrip(particle.animationFrame / (particle.cycleLength / 4), particle.x / 10 - Notifier.cameraX, particle.y / 10 - Notifier.cameraY, 0, 3, g);
                }

                break;
        }
    }

    public final void update() {
        switch(type) {
            case 1:
                for(int i = 0; i < count; i++) {
                    Particle particle = (Particle)particles.elementAt(i);
                    // Each step moves a particle 1 pixel down and deltaX pixels sideways. Its
                    // animation counter wraps at cycleLength.
                    particle.y += 10;
                    particle.x += particle.deltaX * 10;
                    particle.animationFrame++;
                    if(particle.animationFrame >= particle.cycleLength) particle.animationFrame = 0;
                    // A particle respawns (3-frameIndex)*40 pixels above the bottom edge, so layer
                    // 0 respawns 120 pixels up. It also respawns once it passes marginX beyond
                    // either side.
                    if(particle.y / 10 > (Notifier.cameraY + Config.screenHeight) - (3 - particle.frameIndex) * 40 || particle.x / 10 < Notifier.cameraX - Config.marginX || particle.x / 10 > (Notifier.cameraX + Config.screenWidth) + Config.marginX) resetParticle(particle);
                }

                break;

            case 3:
                for(int i = 0; i < count; i++) {
                    Particle p = (Particle)particles.elementAt(i);
                    // Deeper layers move faster. Layer 0 moves 0.5 pixel down and 0.2 right per
                    // step, and layer 2 moves 1.5 down and 0.6 right.
                    p.y += (p.frameIndex + 1) * 5;
                    p.x += (p.frameIndex + 1) << 1;
                    if(p.y / 10 > (Notifier.cameraY + Config.screenHeight) - (3 - p.frameIndex) * 30) resetParticle(p);
                    int parallax = ((Notifier.cameraX * (2 - p.frameIndex)) * 20) / 120;
                    // Snow wraps sideways by screenWidth+20 pixels instead of respawning, so the
                    // band stays covered as the camera pans.
                    if(p.x / 10 + parallax < Notifier.cameraX - 10) p.x += (Config.screenWidth + 20) * 10;
                    if(p.x / 10 + parallax > (Notifier.cameraX + Config.screenWidth) + 10) p.x -= (Config.screenWidth + 20) * 10;
                }
                break;
        }
    }

    private void resetParticle(Particle p) {
        // A respawned particle starts marginY above the camera top instead of 20. Its animation
        // fields are kept, and only its layer is drawn again.
        p.x = (Notifier.cameraX - 20 + MathUtil.randomInt((Config.screenWidth + 40) / 5) * 5) * 10;
        p.y = (Notifier.cameraY - Config.marginY + MathUtil.randomInt(Config.screenHeight / 5) * 5) * 10;
        if(type == 3) p.frameIndex = MathUtil.randomInt(3);
        else p.frameIndex = MathUtil.randomInt(4);
    }

    private byte type = 0;
    private int count = 0;
    private java.util.Vector particles = new java.util.Vector();
    /**
     * The strips are static, so they are built once and shared by every effect instance.
     */
    private static ImageStrips snowAnim;
    private static ImageStrips cobayAnim;

    private static Image snowImage;
    private static Image cobayImage;
    static  {
        // instance is created and discarded; only its construction is needed
        new Stage();
        snowImage = ImageCache.loadImage("/u/tuyet.png");
        cobayImage = ImageCache.loadImage("/u/cobay.png");
    }
}
