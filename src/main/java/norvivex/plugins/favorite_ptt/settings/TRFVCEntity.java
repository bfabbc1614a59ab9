/*
 * Immutable holder of the remote file's body; only the tile list has a getter, so author and date
 * are carried but never read in this code.
 */
package norvivex.plugins.favorite_ptt.settings;

import java.util.List;

import norvivex.plugins.favorite_ptt.FavoritePtt;

/**
 * Body of the remote favourite-PTT file (user config "trfvc"): the tiles, who wrote them and when.
 */
public class TRFVCEntity {

    private final List<FavoritePtt> fpttConfig;
    private final String author;
    private final String date;

    public TRFVCEntity(List<FavoritePtt> fpttConfig, String author, String date) {
        this.fpttConfig = fpttConfig;
        this.author = author;
        this.date = date;
    }

    public List<FavoritePtt> getFPTTConfig() {
        return fpttConfig;
    }
}
