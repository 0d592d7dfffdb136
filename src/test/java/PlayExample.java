/*
 * An app's part, as an example: plays the sound resources named on the command line one after
 * another, calling processState on a short tick like a game loop while each plays, then stops.
 */
public final class PlayExample {
    public static void main(String[] args) throws InterruptedException {
        SoundPlayer sound = new SoundPlayer();
        for (int i = 0; i < args.length; i++) {
            System.out.println("playing " + args[i]);
            sound.play(args[i], false);
            for (int tick = 0; tick < 60; tick++) {
                sound.processState();
                Thread.sleep(25);
            }
        }
        sound.stop();
        sound.processState();
    }
}
