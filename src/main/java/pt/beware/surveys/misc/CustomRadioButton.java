package pt.beware.surveys.misc;

/**
 * One option of a CustomRadioGroup: an id and a label, and whether it is the checked one.
 */
public class CustomRadioButton {

    private int id;
    private String label;
    /**
     * False for every newly built option; the constructor never checks one.
     */
    private boolean checked;

    public CustomRadioButton(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getId() {
        return id;
    }
}
