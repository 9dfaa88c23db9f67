package pt.beware.bewaregameengine.lib.game;

/**
 * Class that represents a message of the service
 * when claiming a prize. Contains the success of the
 * claim and number of days to wait for a new
 * claim.
 */
public class PrizeClaimedMessage {

    /**
     * A day count of 0 is the default when the empty constructor is used.
     */
    private boolean success;
    private int nDays;

    /**
     * Constructs an empty message
     */
    public PrizeClaimedMessage() {
    }

    /**
     * Constructs a message.
     *
     * @param success Boolean indicating the success of the claim
     * @param nDays Number of days the user has to wait for a new claim.
     */
    public PrizeClaimedMessage(final boolean success, final int nDays) {
        // Both values are stored as given; nDays is not checked for negative values.
        this.setSuccess(success);
        this.setnDays(nDays);
    }

    /**
     * Check if the prize claim message is a success.
     *
     * @return Boolean indicating the success of the claim.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Sets the success of the prize claim.
     *
     * @param success Boolean indicating the success of the claim.
     */
    public void setSuccess(final boolean success) {
        this.success = success;
    }

    /**
     * Number of days the user has to wait for a new claim.
     *
     * @return Number of days the user has to wait for a new claim.
     */
    public int getnDays() {
        return nDays;
    }

    /**
     * Sets the number of days the user has to wait for a new claim.
     *
     * @param nDays Number of days the user has to wait for a new claim.
     */
    public void setnDays(final int nDays) {
        this.nDays = nDays;
    }
}
