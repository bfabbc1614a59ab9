package norvivex.modules.player_video.data.sample;

/**
 * Local store of media samples saved on this computer.
 */
public class LocalMediaSampleRepository {
    /** Folder new samples are saved to (the working directory's "voice" folder). */
    private static volatile String defaultSavePath;

    public static void setDefaultSavePath(String path) {
        defaultSavePath = path;
    }
}
