package pt.beware.bewaregameengine.lib.game;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

/**
 * Class that represents data important to load the prize
 * that is going to be displayed.
 */
@DatabaseTable
public class PrizeURL {

    /**
     * This matches the redeemed field name; it is likely used as a column name in queries.
     */
    public static final String REDEEMED = "redeemed";

    /**
     * ORMLite assigns the id on insert, so it is 0 for an unsaved object, and there is no setter.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String url;

    @DatabaseField
    private int prizeID;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    @DatabaseField
    private int userID;

    @DatabaseField
    private String pointID;

    @DatabaseField
    private String prize_image_url;

    @DatabaseField
    private String prize_image_name;

    @DatabaseField
    private boolean redeemed;

    /**
     * Calendar is stored as a serialized blob, so it cannot be compared inside SQL queries.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Calendar expirationDate;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Calendar winDate;

    /**
     * Default empty constructor. Used by ORMLite.
     */
    public PrizeURL() {
        // Only this constructor sets winDate to now; the other constructors leave it null.
        this.winDate = Calendar.getInstance();
        this.expirationDate = null;
    }

    /**
     * Creates a PrizeURL object with an url.
     * Default other parameters.
     *
     * @param url Information.
     */
    public PrizeURL(final String url) {
        // winDate stays null here, unlike the no-argument constructor.
        this.url = url;
    }

    /**
     * Creates a PrizeURL object with url, prize id, redeemed state and user id
     *
     * @param url      URL for the prize information.
     * @param prizeID  Prize ID.
     * @param redeemed Whether the prize was redeemed.
     * @param user     User ID.
     */

    public PrizeURL(final String url, final int prizeID, final boolean redeemed, final int user) {
        this.url = url;
        this.prizeID = prizeID;
        this.redeemed = redeemed;
        this.userID = user;
    }

    /**
     * Getter for PrizeURL url.
     *
     * @return The PrizeURL url.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Setter for PrizeURL url.
     *
     * @param url The PrizeURL url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Getter for PrizeURL id.
     *
     * @return The PrizeURL id.
     */
    public int getId() {
        return this.id;
    }

    /**
     * Deletes the PrizeURL object from the database
     */
    public void delete() {
        GameDatabase.deletePrizeURL(this);
    }

    /**
     * Saves the PrizeURL object to the database
     */
    public void save() {
        // This is an upsert: it checks for an existing row first so that save can be called
        // repeatedly without duplicating rows.
        if (GameDatabase.exists(this)) {
            GameDatabase.updatePrizeURL(this);
        } else {
            GameDatabase.createPrizeURL(this);
        }
    }

    /**
     * Getter for PrizeURL prizeID.
     *
     * @return The PrizeURL prizeID.
     */
    public int getPrizeID() {
        return this.prizeID;
    }

    /**
     * Setter for PrizeURL prizeID.
     *
     * @param prizeid The PrizeURL prizeID.
     */
    public void setPrizeID(int prizeid) {
        this.prizeID = prizeid;
    }

    /**
     * Getter for PrizeURL img name.
     *
     * @return The PrizeURL img name.
     */
    public String getPrizeImageName() {
        return this.prize_image_name;
    }

    /**
     * Setter for PrizeURL img name.
     *
     * @param prizeImageName The PrizeURL img name.
     */
    public void setPrizeImageName(String prizeImageName) {
        this.prize_image_name = prizeImageName;
    }

    /**
     * Getter for PrizeURL img url.
     *
     * @return The PrizeURL img url.
     */
    public String getPrizeImageUrl() {
        return this.prize_image_url;
    }

    /**
     * Setter for PrizeURL img url.
     *
     * @param prizeImageUrl The PrizeURL img url.
     */
    public void setPrizeImageUrl(String prizeImageUrl) {
        this.prize_image_url = prizeImageUrl;
    }

    /**
     * Getter for PrizeURL winDate.
     *
     * @return The PrizeURL winDate.
     */
    public Calendar getWinDate() {
        return winDate;
    }

    /**
     * Setter for PrizeURL winDate.
     *
     * @param winDate The PrizeURL winDate.
     */
    public void setWinDate(Calendar winDate) {
        this.winDate = winDate;
    }

    public boolean isRedeemed() {
        return redeemed;
    }

    public void setRedeemed(boolean redeemed) {
        this.redeemed = redeemed;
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

    public String getPointID() {
        return pointID;
    }

    public void setPointID(String pointID) {
        this.pointID = pointID;
    }

    public Calendar getExpirationDate() {
        // This may be null, which is the no-argument constructor's default, so callers must handle
        // a missing expiry.
        return expirationDate;
    }

    public void setExpirationDate(Calendar expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}
