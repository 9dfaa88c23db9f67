/*
 * Maps the server's game JSON and the local game table onto one class. Gson fills the plain fields
 * and the prizes list, while ORMLite stores the annotated fields and loads stored prizes into a
 * separate foreign collection. save() hands the game to GameDatabase and then stores each parsed
 * prize linked to it. So getPrizesFromJsonResponse serves a freshly parsed game, and getPrizes
 * serves one read back from the database.
 */
package pt.beware.bewaregameengine.lib.game;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The published game: read from the server's "game" answer and kept as the one stored game.
 */
@DatabaseTable(tableName = "game")
public class Game {

    /**
     * id = true makes the server's game id the row key, so no id is generated locally.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    /**
     * Dates are kept as the strings received; nothing here parses or checks them.
     */
    @DatabaseField
    private String startDate;
    @DatabaseField
    private String endDate;
    @DatabaseField
    private String fileName;
    @DatabaseField
    private String fileNameActiveIcon;
    @DatabaseField
    private String fileNameInactiveIcon;
    @DatabaseField
    private String instructions;
    @DatabaseField
    private int numberCredits;
    @DatabaseField
    private int version;

    /**
     * The prizes stored for this game. Transient, so Gson never tries to build it.
     */
    @ForeignCollectionField(eager = true)
    private transient ForeignCollection<Prize> storedPrizes;

    /**
     * The prizes as the server sent them; they reach the database only through save().
     */
    private ArrayList<Prize> prizes;

    /**
     * Filled by ORMLite when a game is read from the database; on a game only parsed from JSON it
     * is null, so an empty list comes back rather than the server's prizes. Never returns null.
     */
    public Collection<Prize> getPrizes() {
        return storedPrizes != null ? storedPrizes : new ArrayList<Prize>();
    }

    /**
     * The prizes list has no database field, so a game read back from the database gives an empty
     * list here.
     */
    public Collection<Prize> getPrizesFromJsonResponse() {
        return prizes != null ? prizes : new ArrayList<Prize>();
    }

    /**
     * Stores the game in place of the stored one, then the prizes that came with it.
     */
    public void save() {
        // The game is stored before its prizes, which point to it.
        GameDatabase.saveGame(this);
        for (Prize p : getPrizesFromJsonResponse()) {
            // Parsed prizes arrive without a parent, since that field is transient to Gson;
            // setting it gives ORMLite this game's id for the prize row's foreign column.
            p.setParent(this);
            p.savePrize();
        }
    }

    public void delete() {
        GameDatabase.deleteGame(this);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileNameActiveIcon() {
        return fileNameActiveIcon;
    }

    public void setFileNameActiveIcon(String fileNameActiveIcon) {
        this.fileNameActiveIcon = fileNameActiveIcon;
    }

    public String getFileNameInactiveIcon() {
        return fileNameInactiveIcon;
    }

    public void setFileNameInactiveIcon(String fileNameInactiveIcon) {
        this.fileNameInactiveIcon = fileNameInactiveIcon;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public int getNumberCredits() {
        return numberCredits;
    }

    public void setNumberCredits(int numberCredits) {
        this.numberCredits = numberCredits;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
