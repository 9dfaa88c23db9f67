package pt.beware.bewaregameengine.lib.game;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A prize of the game: stored with its game, and also what a found point may win.
 */
@DatabaseTable(tableName = "prize")
public class Prize {

    /**
     * The server's id is the primary key, so saving a prize again overwrites its row.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String fileName;
    @DatabaseField
    private int nDaysToClaim;
    @DatabaseField
    private int quantity;
    @DatabaseField
    private int available;

    /**
     * Transient, so Gson leaves the link to the game alone.
     */
    @DatabaseField(foreign = true)
    private transient Game parent;

    public void savePrize() {
        // Set the parent first, as Game.save does; otherwise the row is stored with no game.
        GameDatabase.savePrize(this);
    }

    public void deletePrize() {
        GameDatabase.deletePrize(this);
    }

    public void setParent(Game parent) {
        this.parent = parent;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getFileName() {
        return fileName;
    }

    public int getnDaysToClaim() {
        return nDaysToClaim;
    }

    /**
     * Changes only this object; the stored row changes after savePrize.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setAvailable(int available) {
        this.available = available;
    }
}
